package com.gallevan.smarttimesync;

/**
 *	NTP sync results callback interface.
 */

interface SyncCallback {
	
	/**
	 * offset is in ms. On error it is 0, or -1 when the host couldn't be resolved. Called on the
	 * NTP thread.
	 */
	void onSyncResult(SyncState state, long offset);
	
}
