/*
 * Receives whether an attempt to set the system clock succeeded.
 */
package com.gallevan.smarttimesync;

interface ResultCallback {
    void onResult(boolean success);
}
