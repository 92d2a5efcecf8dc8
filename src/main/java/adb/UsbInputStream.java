/*
 * Presents either a USB bulk IN endpoint or a RandomAccessFile as an InputStream, chosen by kind
 * and fixed at construction. USB reads are split into bulk transfers of at most 16 KiB, each with
 * a 10-second timeout. File reads pass straight to the RandomAccessFile.
 */
package adb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public final class UsbInputStream extends InputStream {
    private static final int USB_KIND = 0;
    private static final int RANDOM_FILE_KIND = 1;

    public final int kind;
    public final Object source;
    public final Object channel;

    // USB_KIND: source is a UsbDeviceConnection, channel its IN UsbEndpoint.
    // RANDOM_FILE_KIND: source is a RandomAccessFile, channel its FileChannel.
    public UsbInputStream(int kind, Object source, Object channel) {
        this.kind = kind;
        this.source = source;
        this.channel = channel;
    }

    @Override
    public int read() throws IOException {
        switch (kind) {
            case USB_KIND:
                byte[] b = new byte[1];
                int r = read(b, 0, 1);
                // A result of 0 or less is reported as end of stream. Otherwise the byte is
                // widened to 0..255 so it is never confused with -1.
                return (r <= 0) ? -1 : (b[0] & 0xFF);
            default:
                // Every kind other than USB_KIND is treated as a file here.
                return ((RandomAccessFile) source).read();
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        switch (kind) {
            case RANDOM_FILE_KIND:
                return ((RandomAccessFile) source).read(b);
            default:
                // InputStream.read(byte[]) calls read(b, 0, b.length), so USB reads go through the
                // chunked path below.
                return super.read(b);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        switch (kind) {
            case USB_KIND:
                if (buffer == null) {
                    throw new NullPointerException("buffer");
                }
                if (offset < 0 || length < 0 || offset + length > buffer.length) {
                    throw new IndexOutOfBoundsException();
                }
                if (length == 0) {
                    return 0;
                }
                int total = 0, read = 0, chunk = 0, maxBulkChunk = 16 * 1024;
                byte[] tmp;
                // Example: length 40000 asks for 16384, 16384, then 7232. If the second transfer
                // returns only 1000, fewer than requested, the loop stops and returns 17384.
                while (total < length) {
                    chunk = Math.min(maxBulkChunk, length - total);
                    // The transfer fills tmp from index 0, and then the bytes are copied to offset
                    // + total in the caller's buffer.
                    tmp = new byte[chunk];
                    read = ((UsbDeviceConnection) source).bulkTransfer((UsbEndpoint) channel, tmp, chunk, 10000);
                    // A failed transfer throws only when nothing has been read yet; otherwise the
                    // bytes already read are returned.
                    if (read <= 0) {
                        if (total > 0) {
                            break;
                        }
                        throw new IOException("USB bulk IN failed. transferred=" + read);
                    }
                    System.arraycopy(tmp, 0, buffer, offset + total, read);
                    total += read;
                    if (read < chunk) {
                        break;
                    }
                }
                return total;
            default:
                return ((RandomAccessFile) source).read(buffer, offset, length);
        }
    }

    @Override
    public void close() throws IOException {
        switch (kind) {
            // The channel is closed before the file. A USB stream releases nothing of its own
            // here.
            case RANDOM_FILE_KIND:
                ((FileChannel) channel).close();
                ((RandomAccessFile) source).close();
                break;
            default:
                super.close();
                break;
        }
    }
}
