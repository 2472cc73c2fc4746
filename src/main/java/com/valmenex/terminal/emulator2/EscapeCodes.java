/*
 * Fixed byte sequences; the factory hands one of the two device-attribute arrays to each new
 * emulator, depending on terminal type.
 */
package com.valmenex.terminal.emulator2;

public class EscapeCodes {
    public static final byte DEVICE_STATUS_REPLY[] = new byte[]{0x1b, 0x5b, 0x30, 0x6e};
    protected final static byte DEVICE_ATTRIBUTES_VT100[] = new byte[]{0x1b, 0x5b, 0x3f, 0x31, 0x3b, 0x30, 0x63};
    protected final static byte DEVICE_ATTRIBUTES_VT102[] = new byte[]{0x1b, 0x5b, 0x3f, 0x31, 0x3b, 0x32, 0x63};
}
