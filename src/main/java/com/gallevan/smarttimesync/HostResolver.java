/*
 * Resolves one host name on its own thread so the caller can bound the wait with join(). The
 * address stays null when the lookup throws or has not finished yet.
 */
package com.gallevan.smarttimesync;

import java.net.InetAddress;

/**
 * host-to-address resolver thread
 */
public final class HostResolver extends Thread {
	
	private String host;
	private InetAddress address = null;
	
	public HostResolver(String host) {
		super();
		this.host = host;
	}
	
	private synchronized void setAddress(InetAddress address) {
		this.address = address; 
	}

	public synchronized InetAddress getAddress() {
		return address; // null for error
	}
	
	@Override
	public final void run() {
	    try {
	    	setAddress(InetAddress.getByName(host));
	    } catch (Exception ignore) {
	    }
	}

}
