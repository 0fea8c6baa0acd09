/*
 * Time source choice: none, GPS or NTP.
 */
package com.gallevan.smarttimesync;

enum SyncSource {
	off, GPS, NTP 
}
