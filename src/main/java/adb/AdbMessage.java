/*
 * One ADB message as readMessage reads it: the six header fields, in the order PacketBuilder
 * writes them, and the payload, which stays null until readMessage fills it.
 */
package adb;

import java.nio.ByteBuffer;

public final class AdbMessage {
    public final int command;
    public final int arg0;
    public final int arg1;
    public final int dataLength;
    public final int checksum;
    public final int magic;
    public byte[] data;

    // header holds the 24 little-endian header bytes, read from its current position.
    public AdbMessage(ByteBuffer header) {
        this.command = header.getInt();
        this.arg0 = header.getInt();
        this.arg1 = header.getInt();
        this.dataLength = header.getInt();
        this.checksum = header.getInt();
        this.magic = header.getInt();
    }
}
