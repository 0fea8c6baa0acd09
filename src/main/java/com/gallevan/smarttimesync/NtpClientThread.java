/*
 * Runs an SNTP exchange about once a second until cancel() sets stopRequested, and turns each
 * reply into a clock offset in milliseconds. The server name comes from the NTP_server preference,
 * defaulting to pool.ntp.org. It is resolved once by a HostResolver that gets five seconds.
 * Results go to the SyncCallback when one was given, including the initial on state. Otherwise
 * they go to SmartTimeService as an intent with RequestCode 3, isFixed and Offset. cancel() does
 * not interrupt the thread, so the loop ends only after the current receive or sleep returns.
 */
package com.gallevan.smarttimesync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client thread, stopped by cancel()
 */
final class NtpClientThread extends Thread {
	
	String server;
	SyncCallback listener = null;
	Context context;
	volatile boolean stopRequested = false;

	NtpClientThread(SyncCallback listener, Context context) {
		super();
		this.listener = listener;
		this.context = context;
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		server = sp.getString("NTP_server", "pool.ntp.org");
	}
	
	private void notifyResult(boolean fixed, long offset) {
		Intent i = new Intent(context, SmartTimeService.class);
		i.putExtra("RequestCode", 3);
		i.putExtra("isFixed", fixed);
		i.putExtra("Offset", offset);
		context.startService(i);
	}	

	final void cancel() {
	    stopRequested  = true;
	}
	
	@Override
	public final void run() {
		// resolve host name to address
		if (listener != null) listener.onSyncResult(SyncState.on, 0);
		// the host is resolved on a separate thread
		HostResolver hostResolver = new HostResolver(server);
		hostResolver.start();
		try {
			// Waits at most 5 s. On timeout or interrupt, getAddress() below is still null and the
			// run ends after reporting an error.
			hostResolver.join(5000);
		} catch (InterruptedException e1) {
		}    
	    InetAddress address = hostResolver.getAddress();
	    if(address == null) {
	      if (listener != null) listener.onSyncResult(SyncState.error, -1);
	      else notifyResult(false, -1);
	      hostResolver.interrupt();
	      return;
	    }
		while (!stopRequested) {
			DatagramSocket socket = null;
			try {
		        socket = new DatagramSocket();
		        socket.setSoTimeout(2000);
		        NtpPacket packet = new NtpPacket();
		        byte[] buffer = new byte[48];
		        // Byte 0 packs leap indicator, version and mode as LI<<6 | VN<<3 | Mode. The
		        // request defaults 0, 3 and 3 give 0x1B.
		        buffer[0] = (byte) ((packet.leapIndicator << 6) | (packet.version << 3) | packet.mode);
		        buffer[1] = (byte) packet.stratum;
		        buffer[2] = packet.poll;
		        buffer[3] = packet.precision;
		        // Root delay and dispersion are written as big-endian 16.16 fixed point; both are
		        // 0 in a fresh request.
		        int l = (int) (packet.rootDelay * 65536.0);
		        buffer[4] = (byte) ((l >> 24) & 0xFF);
		        buffer[5] = (byte) ((l >> 16) & 0xFF);
		        buffer[6] = (byte) ((l >> 8) & 0xFF);
		        buffer[7] = (byte) (l & 0xFF);
		        long ul = (long) (packet.rootDispersion * 65536.0);
		        buffer[8] = (byte) ((ul >> 24) & 0xFF);
		        buffer[9] = (byte) ((ul >> 16) & 0xFF);
		        buffer[10] = (byte) ((ul >> 8) & 0xFF);
		        buffer[11] = (byte) (ul & 0xFF);
		        buffer[12] = packet.referenceId[0];
		        buffer[13] = packet.referenceId[1];
		        buffer[14] = packet.referenceId[2];
		        buffer[15] = packet.referenceId[3];
		        NtpPacket.writeTimestamp(buffer, 16, packet.referenceTimestamp);
		        NtpPacket.writeTimestamp(buffer, 24, packet.originateTimestamp);
		        NtpPacket.writeTimestamp(buffer, 32, packet.receiveTimestamp);
		        NtpPacket.writeTimestamp(buffer, 40, packet.transmitTimestamp);
		        DatagramPacket requestPacket = new DatagramPacket(buffer, buffer.length, address, 123);
		        // The transmit timestamp is rewritten just before sending, as NTP seconds since
		        // 1900 (Unix seconds plus 2208988800). The server echoes it back as the originate
		        // timestamp.
		        NtpPacket.writeTimestamp(requestPacket.getData(), 40, (System
		                .currentTimeMillis() / 1000.0) + 2208988800.0);
		        socket.send(requestPacket);
		        // The reply lands in the same buffer and overwrites the request. receive() throws
		        // after the 2 s socket timeout, which takes the error path.
		        DatagramPacket receivedPacket = new DatagramPacket(buffer, buffer.length);
		        socket.receive(receivedPacket);
		        // sent holds the local time at which the reply arrived; it is t3 in the offset
		        // formula.
		        double sent = (System.currentTimeMillis() / 1000.0) + 2208988800.0;
		        if(stopRequested) break;
		        NtpPacket reply = new NtpPacket(receivedPacket.getData());
		        double t0 = reply.originateTimestamp;
		        double t1 = reply.transmitTimestamp;
		        double t2 = reply.receiveTimestamp;
		        double t3 = sent;
		        // The offset is the mean of the two one-way differences, ((receive - originate) +
		        // (transmit - arrival)) / 2. Example: originate 100.000, receive 100.520, transmit
		        // 100.521 and arrival 100.041 give (0.520 + 0.480) / 2 = 0.5 s, rounded to 500 ms.
		        double offset = ((t2 - t0) + (t1 - t3)) / 2.0;
		        long offsetL = Math.round(offset * 1000.0);
		        
		        if (listener != null) listener.onSyncResult(SyncState.fixed, offsetL);
		        else notifyResult(true, offsetL);
				// The next sleep is derived from the offset: 1000 - offset % 1000, raised by 1000
				// when that is 200 or less, so it lies in 201..1999 ms. Example: an offset of 250
				// sleeps 750, 900 gives 100 which is raised to 1100, and -300 gives 1300.
				offsetL = 1000L - (offsetL % 1000L);
				if (offsetL <= 200) offsetL += 1000L;
		        sleep(offsetL);
			}catch(Exception e){
				// A failure after cancel() ends the loop without reporting anything.
				if(stopRequested) break;
		        if(listener != null) listener.onSyncResult(SyncState.error, 0);
		        else notifyResult(false, 0);
				// After an error the thread waits until the next local second boundary. When that
				// boundary is 100 ms or less away, it waits about one second longer.
				long offset = 1000L - (System.currentTimeMillis() % 1000L);
				if (offset <= 100) offset += 950L;
				try {
					sleep(offset);
				} catch (InterruptedException ignore) {}
			} finally {
				// Both break paths also pass through here, so the socket is closed on every pass.
				if (socket != null) socket.close();
			}
		}
	}
}
