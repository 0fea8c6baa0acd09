/*
 * Three-valued check result: not yet checked, or checked with a yes or no answer.
 */
package com.gallevan.smarttimesync;

enum CheckState {
	not_checked, yes, no;
}
