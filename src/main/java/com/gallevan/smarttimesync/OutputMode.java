/*
 * Chooses which su output stream RootShell.runCommand keeps; BOTH keeps none and drains both.
 */
package com.gallevan.smarttimesync;

enum OutputMode {
    STDOUT, STDERR, BOTH
}
