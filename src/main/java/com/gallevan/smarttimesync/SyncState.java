package com.gallevan.smarttimesync;

//internal state enumeration
enum SyncState {
	off,		// not started
	on,			// running but not fixed
	fixed,		// fixed with the last reported offset
	error		// sync failed
}
