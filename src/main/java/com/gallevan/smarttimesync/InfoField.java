/*
 * Enumerates five information fields: status, local time, source, last sync and time drift.
 */
package com.gallevan.smarttimesync;

enum InfoField {
	status, local, source, last_sync, time_drift;
}
