/*
 * Sets the system clock to now plus delayMillis by running date -s through su. It then reports
 * through the callback whether su exited with status 0. The su path cached by RootShell.isRooted
 * is used when present, otherwise plain su. The new time goes to su's standard input as one
 * yyyyMMdd.HHmmss line, which the shell's read stores in t.
 */
package com.gallevan.smarttimesync;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

final class TimeSetThread extends Thread {
    ResultCallback callback;
    long delayMillis;

    public TimeSetThread(long delayMillis, ResultCallback callback) {
        this.delayMillis = delayMillis;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(new String[]{
                    RootShell.suPath != null ? RootShell.suPath : "su", "-c", " read t; date -s $t "
            });
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            // The written time has whole-second resolution. So the thread waits for the next
            // second boundary of the target clock and recomputes the time there. Example: a target
            // ending in 300 ms waits 700 ms and then formats a time that has almost no
            // milliseconds to lose. Within 50 ms of the boundary it writes at once.
            long time = System.currentTimeMillis() + this.delayMillis;
            long untilNextSecond = 1000L - time % 1000L;
            if (untilNextSecond > 50L) {
                try {
                    sleep(untilNextSecond);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                time = System.currentTimeMillis() + this.delayMillis;
            }

            writer.write((new SimpleDateFormat("yyyyMMdd.HHmmss")).format(new Date(time)));
            writer.write("\r\n");
            writer.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer output = new StringBuffer();

            try {
                char[] chunk = new char[4096];

                // Reading to end of stream drains su's output until su exits.
                while (true) {
                    int read = reader.read(chunk);
                    if (read <= 0) {
                        break;
                    }

                    output.append(chunk, 0, read);
                }
            } finally {
                try {
                    process.waitFor();
                    // su has exited: this closes its pipes
                    process.destroy();
                } catch (InterruptedException e) {
                    process.destroy();
                    process = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (process != null) {
                process.destroy();
            }
            // su may still be running, so it has no exit code yet: failure
            process = null;
        }

        // process is null after every caught failure above. So success needs a su run that
        // finished with exit status 0.
        if (process != null && process.exitValue() == 0) {
            this.callback.onResult(true);
        } else {
            this.callback.onResult(false);
        }
    }
}
