/*
 * Adapts SmartTimeActivity.tick() to a Runnable, so each run makes exactly one tick() call.
 */
package com.gallevan.smarttimesync;

final class ActivityRunnable implements Runnable {
    final SmartTimeActivity activity;

    ActivityRunnable(SmartTimeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    final public void run() {
        this.activity.tick();
    }
}
