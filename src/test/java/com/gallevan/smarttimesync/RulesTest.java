/*
 * Plain JUnit tests of pure helpers: parsing and formatting offsets, the moving average, and
 * reading NTP timestamps from a packet buffer.
 */
package com.gallevan.smarttimesync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that the jobs rest on: offsets typed and shown, averaging, NTP timestamps. */
public class RulesTest {
    @Test
    public void parseOffsetReadsMinutesSecondsAndSign() {
        // Blank text gives 0; a bare number is minutes, m:ss adds seconds, and a leading minus
        // negates the whole value; seconds over 59 or non-numbers give 0.
        assertEquals(0, TimeUtils.parseOffset("  ", null));
        assertEquals(300000, TimeUtils.parseOffset("5", null));
        assertEquals(125000, TimeUtils.parseOffset("2:05", null));
        assertEquals(-330000, TimeUtils.parseOffset("-5:30", null));
        assertEquals(-30000, TimeUtils.parseOffset("-0:30", null));
        assertEquals(0, TimeUtils.parseOffset("5:75", null));
        assertEquals(0, TimeUtils.parseOffset("five", null));
    }

    @Test
    public void formatOffsetUsesMillisecondsSecondsOrMinutes() {
        // Without ms, 1234 keeps two decimals as +1.23 s; ms mode prints whole milliseconds;
        // -125000 rounds to -2 min.
        assertEquals("+1.23 s", TimeUtils.formatOffset(1234, false));
        assertEquals("-1234 ms", TimeUtils.formatOffset(-1234, true));
        assertEquals("+45 s", TimeUtils.formatOffset(45000, true));
        assertEquals("-2 min", TimeUtils.formatOffset(-125000, false));
    }

    @Test
    public void movingAverageAveragesTheSamplesItHasBeforeAndAfterWrapping() {
        // With capacity 3 the average divides by the samples present, so 10 and 20 give 15; after
        // the index wraps to 0, 40 overwrites 10, leaving 20, 30, 40 with average 30.
        MovingAverage average = new MovingAverage(3);
        assertEquals(0, average.average());
        average.add(10);
        average.add(20);
        assertEquals(15, average.average());
        average.add(30);
        assertEquals(0, average.index);
        average.add(40);
        assertEquals(30, average.average());
    }

    @Test
    public void ntpTimestampsAreReadFromTheirOwnFields() {
        byte[] buffer = new byte[48];
        double timestamp = 3.9e9 + 0.625;
        // The four timestamps at offsets 16, 24, 32 and 40 differ by whole seconds, so a field
        // read from the wrong offset fails by at least 1 s.
        for (int field = 0; field < 4; field++) NtpPacket.writeTimestamp(buffer, 16 + 8 * field, timestamp + field);
        NtpPacket packet = new NtpPacket(buffer);
        assertEquals(timestamp, packet.referenceTimestamp, 1e-6);
        assertEquals(timestamp + 1, packet.originateTimestamp, 1e-6);
        assertEquals(timestamp + 2, packet.receiveTimestamp, 1e-6);
        assertEquals(timestamp + 3, packet.transmitTimestamp, 1e-6);
    }
}
