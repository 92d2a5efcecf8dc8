package adb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public abstract class PacketBuilder {
    public static final byte[] HOST_PREFIX = "host::\u0000".getBytes(Charset.forName("UTF-8"));

    // Little-endian 24-byte header (command, arg0, arg1, data length, data checksum, inverted command) followed by the data.
    public static byte[] buildPacket(int command, int arg0, int arg1, byte[] data) {
        ByteBuffer buffer;
        int dataLength = data == null ? 0 : data.length;
        if (data != null) {
            buffer = ByteBuffer.allocate(dataLength + 24).order(ByteOrder.LITTLE_ENDIAN);
        } else {
            buffer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        }

        buffer.putInt(command);
        buffer.putInt(arg0);
        buffer.putInt(arg1);

        if (data != null) {
            buffer.putInt(dataLength);

            int checksum = 0;
            for (byte b : data) {
                checksum += b & 0xFF;
            }
            buffer.putInt(checksum);
        } else {
            buffer.putInt(0);
            buffer.putInt(0);
        }

        buffer.putInt(command ^ 0xFFFFFFFF);

        if (data != null) {
            buffer.put(data, 0, dataLength);
        }

        return buffer.array();
    }
}
