/*
 * Holds the fields of a 48-byte SNTP packet and converts them to and from the wire layout drawn
 * above. The no-argument constructor builds a client request (version 3, mode 3) stamped with the
 * current time. The byte-array constructor parses a reply. Timestamps are doubles counting seconds
 * since 1900. On the wire they are 32-bit whole seconds followed by a 32-bit fraction, both
 * big-endian.
 */
package com.gallevan.smarttimesync;

/**
 * 	0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |LI | VN  |Mode |    Stratum    |     Poll      |   Precision    
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                             Root Delay
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                         Root Dispersion
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                          Reference Identifier
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                    Reference Timestamp (64) 
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                    Originate Timestamp (64) 
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                     Receive Timestamp (64)
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                     Transmit Timestamp (64)
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 */

/**
 * SNTP Packet.
 *
 */
public final class NtpPacket {
    public byte leapIndicator = 0;
    public byte version = 3;
    public byte mode = 0;
    public short stratum = 0;
    public byte poll = 0;
    public byte precision = 0;
    
    public double rootDelay = 0;
    public double rootDispersion = 0;
    public byte[] referenceId = new byte[4];
    public double originateTimestamp = 0;
    public double receiveTimestamp = 0;
    public double referenceTimestamp = 0;
    public double transmitTimestamp = 0;
    
    public NtpPacket() {
        this.mode = 3;
        // Unix milliseconds become NTP seconds: divide by 1000, then add the 2208988800 seconds
        // between 1900 and 1970.
        this.transmitTimestamp = (System.currentTimeMillis() / 1000.0) + 2208988800.0;
    }
    public NtpPacket(byte[] buffer) {
        // LI, VN and Mode are the top 2 bits, the next 3 bits and the low 3 bits of byte 0.
        // Example: 0x1C gives 0, 3 and 4.
        this.leapIndicator = (byte) ((buffer[0] >> 6) & 0x3);
        this.version = (byte) ((buffer[0] >> 3) & 0x7);
        this.mode = (byte) (buffer[0] & 0x7);
        this.stratum = unsignedByteToShort(buffer[1]);
        this.poll = buffer[2];
        this.precision = buffer[3];
        // Root delay is 16.16 fixed point with its first byte taken as signed, so a top byte of
        // 0x80 or above yields a negative value. Root dispersion below treats every byte as
        // unsigned.
        this.rootDelay = (256.0 * buffer[4]) + unsignedByteToShort(buffer[5]) + (unsignedByteToShort(buffer[6]) / 256.0)
                + (unsignedByteToShort(buffer[7]) / 65536.0);
        this.rootDispersion = (256.0 * (unsignedByteToShort(buffer[8]))) + unsignedByteToShort(buffer[9]) + (unsignedByteToShort(buffer[10]) / 256.0)
                + (unsignedByteToShort(buffer[11]) / 65536.0);
        this.referenceId[0] = buffer[12];
        this.referenceId[1] = buffer[13];
        this.referenceId[2] = buffer[14];
        this.referenceId[3] = buffer[15];
        this.referenceTimestamp = readTimestamp(buffer, 16);
        this.originateTimestamp = readTimestamp(buffer, 24);
        this.receiveTimestamp = readTimestamp(buffer, 32);
        this.transmitTimestamp = readTimestamp(buffer, 40);
        
    }

    /**
     * Reads 8 big-endian bytes and weights byte i by 2^(8*(3-i)). Bytes 0..3 are whole seconds and
     * bytes 4..7 are fractions down to 2^-32. Example: 00 00 00 01 80 00 00 00 reads as 1.5.
     */
    private static double readTimestamp(byte[] buffer, int pointer) {
        double seconds = 0.0;
        for (int i = 0; i < 8; i++) {
            seconds += unsignedByteToShort(buffer[pointer + i]) * Math.pow(2.0, (3 - i) * 8);
        }
        return seconds;
    }

    /**
     * Returns the byte as an unsigned value in 0..255. Example: 0xF0 (-16) gives 128 + 112 = 240.
     */
    private static short unsignedByteToShort(byte b) {
        if ((b & 0x80) == 0x80) {
            return (short) (128 + (b & 0x7f));
        } else {
            return (short) b;
        }
    }

    /**
     * Inverse of readTimestamp. Each byte takes the whole part of the remainder divided by its
     * weight, and that amount is subtracted before the next byte. Example: 1.5 writes 00 00 00 01
     * 80 00 00 and then a last byte. That last byte, worth 2^-32 s, is afterwards replaced by a
     * random value.
     */
    public static void writeTimestamp(byte[] buffer, int pointer, double timestamp) {
        double tempTimestamp = timestamp;
        for (int i = 0; i < 8; i++) {
            double factor = Math.pow(2.0, (3 - i) * 8);
            buffer[pointer + i] = (byte) (int) (tempTimestamp / factor);
            tempTimestamp -= (factor * unsignedByteToShort(buffer[pointer + i]));
        }
        buffer[pointer + 7] = (byte) (int) (Math.random() * 255.0);
    }
}
