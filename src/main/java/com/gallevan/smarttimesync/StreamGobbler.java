/*
 * Thread that starts itself on construction and reads one stream to its end, either keeping the
 * text or discarding it. Kept lines are concatenated without separators, so multi-line output
 * becomes a single line.
 */
package com.gallevan.smarttimesync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class StreamGobbler extends Thread {
    StringBuffer output;
    private final boolean drainOnly;
    private final InputStream stream;

    StreamGobbler(InputStream stream, boolean drainOnly) {
        this.drainOnly = drainOnly;
        this.stream = stream;
        start();
    }

    /**
     * output is only created when drainOnly is false.
     */
    public final String getOutput() {
        return output.toString();
    }

    @Override
    public final void run() {
        try {
            // false keeps the lines, true only drains the stream
            if (!drainOnly) {
                output = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }
                return;
            }
            // Draining byte by byte until end of stream keeps the writing process from blocking on
            // a full pipe.
            while (stream.read() != -1) {}
        } catch (IOException ignore) {
        }
    }
}
