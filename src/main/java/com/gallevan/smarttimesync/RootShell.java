/*
 * Runs shell commands through a su binary and uses root to set the clock through /dev/alarm.
 * isRooted() probes su candidates and caches, in the static suPath, the first one whose id output
 * shows uid 0. runCommand and TimeSetThread then use that path. runCommand starts su, feeds it the
 * command followed by exit, drains both output streams on StreamGobbler threads, and may return
 * one of them as a string.
 */
package com.gallevan.smarttimesync;

import android.os.SystemClock;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RootShell {
    static String suPath;
    /**
     * Matched against the whole id output, which StreamGobbler joins into one line; uid 0 in group
     * 1 means root.
     */
    private static final Pattern uidPattern = Pattern.compile("^uid=(\\d+).*?");
    
    /**
     * Returns the kept output of the command, or null when running it failed.
     */
    private static String runForError(String command) {
        try {
            return runCommand(command, OutputMode.STDERR);
        } catch (IOException ignore) {
        }        
        return null;
    }
    
    /**
     * Any failure, including a null suPath, surfaces as an IOException carrying the original
     * message. The finally block closes su's input and destroys the process whether or not the
     * command succeeded.
     */
    private static String runCommand(String command, OutputMode outputMode) throws IOException {
        Process process = null;
        DataOutputStream os = null;
        String output = null;
        StreamGobbler outputGobbler = null;
        try {
            process = Runtime.getRuntime().exec(suPath);
            os = new DataOutputStream(process.getOutputStream());

            // Every stream gets a gobbler thread, so neither pipe can fill up and stall su. With
            // BOTH, no output is kept and null is returned.
            switch (outputMode) {
            case STDOUT:
                outputGobbler = new StreamGobbler(process.getErrorStream(), false);
                new StreamGobbler(process.getInputStream(), true);
                break;
            // With STDERR the kept stream is the process's standard output, and its error stream
            // is drained.
            case STDERR:
                outputGobbler = new StreamGobbler(process.getInputStream(), false);
                new StreamGobbler(process.getErrorStream(), true);
                break;
            case BOTH:
                new StreamGobbler(process.getInputStream(), true);
                new StreamGobbler(process.getErrorStream(), true);
                break;
            }

            // Sending exit after the command makes su end, so waitFor() returns.
            os.writeBytes(command + '\n');
            os.flush();
            os.writeBytes("exit\n");
            os.flush();

            process.waitFor();
            if (outputGobbler != null) {
                output = outputGobbler.getOutput();
                Log.d("RootShell", command + " out: " + output);
            }            
        } catch (Exception e) {
        	String msg = e.getMessage();
        	Log.e("RootShell", "_runCommand err: " + msg);
            throw new IOException(msg);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
            }
        }
        return output;
    }
    
    private static final String[] suPaths = new String[] { "su", "/system/xbin/su", "/system/bin/su" };
    private static final String[] idPaths = new String[] { "id", "/system/xbin/id", "/system/bin/id" };

    /**
     * Synchronized because it writes the shared suPath. After one success the cached path is
     * returned without probing again. On failure suPath stays null, so every later call probes
     * again.
     */
    public synchronized static boolean isRooted() {
    	// suPath is set before probing because runCommand executes whatever path it holds.
    	if (suPath == null) for (String su : suPaths) {
	    	suPath = su;
	        String results = null;
	        // only the first non-empty answer of an id binary counts
	        for (String id : idPaths) {
	            results = runForError(id);
	            if (results != null && results.length() > 0) {
	                break;
	            }
	        }
	        boolean isRoot = false;
	        if (results != null && results.length() > 0) {
	            Matcher matcher = uidPattern.matcher(results);
	            // Example: the output uid=0(root) gid=0(root) matches with group 1 = 0, so this su
	            // is kept. The output uid=2000(shell) resets suPath and the next candidate is
	            // tried.
	            isRoot = matcher.matches() && "0".equals(matcher.group(1));
	        }
	        if (isRoot) break;
	        suPath = null;
    	}
        return suPath != null;
    }
    
    /**
     * Sets the clock to now + offset ms through SystemClock when /dev/alarm is writable. When it
     * is not, root is used to chmod it to 0666, and 0664 is restored afterwards. Returns false
     * without calling rc when the device is absent, root is unavailable, or the check below fails.
     */
    static boolean setTimeViaAlarm(long offset, ResultCallback rc) {
		File devAlarm = new File("/dev/alarm");
		if (devAlarm.exists()) {
	        boolean notWritable = !devAlarm.canWrite(); 
	        if (notWritable) {
	        	if (!isRooted()) return false;
	        	runCommandQuietly("chmod 0666 /dev/alarm");
	        }
			long then = System.currentTimeMillis();
			boolean result = SystemClock.setCurrentTimeMillis(then + offset);
			// then becomes the change in System.currentTimeMillis() across the call, and this
			// change includes the jump itself. Example: an offset of 5000 and a 20 ms call give
			// 5020, which is below 6000, so the set counts as done.
			then = System.currentTimeMillis() - then;
	        if (notWritable) {
	        	runCommandQuietly("chmod 0664 /dev/alarm");
	        }
			if (then < offset + 1000L && result) {
				rc.onResult(true);
				return true;
			}
		}
		return false;
    }
    
    private static boolean runCommandQuietly(String cmd) {
        try {
            runCommand(cmd, OutputMode.BOTH);
            return true;
        } catch (IOException e) {
            return false;
        }    	
    }
    
}
