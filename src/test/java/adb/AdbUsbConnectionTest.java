package adb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import device.AdbDeviceStandIn;
import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdbUsbConnectionTest {
    private static final int DEVICE_MAX_PAYLOAD = 262144;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final UsbInterface usbInterface = new UsbInterface(0, 0, "adb", 255, 66, 1);
    private final UsbEndpoint inEndpoint = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    private final UsbEndpoint outEndpoint = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    private AdbDeviceStandIn device;
    private File keyDir;

    @Before
    public void setUp() throws IOException {
        device = new AdbDeviceStandIn(tmp.newFolder("storage"), DEVICE_MAX_PAYLOAD);
        keyDir = new File(tmp.getRoot(), "keys");
    }

    private AdbUsbConnection connection(UsbDeviceConnection usb) {
        return new AdbUsbConnection(keyDir, usb, usbInterface, inEndpoint, outEndpoint);
    }

    private AdbUsbConnection connected() throws Exception {
        AdbUsbConnection connection = connection(device);
        connection.connect();
        return connection;
    }

    // A connection whose IN endpoint yields these bytes, then fails as a timed-out transfer does.
    private AdbUsbConnection reading(byte[] bytes) {
        ByteBuffer incoming = ByteBuffer.wrap(bytes);
        return connection(new UsbDeviceConnection(null) {
            @Override
            public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
                int count = Math.min(length, incoming.remaining());
                incoming.get(buffer, 0, count);
                return count == 0 ? -1 : count;
            }
        });
    }

    private String corrupt(byte[] bytes) {
        return assertThrows(StreamCorruptedException.class, () -> reading(bytes).readMessage()).getMessage();
    }

    @Test
    public void connectMakesKeysOnceThenConnectsOnItsSignature() throws Exception {
        AdbUsbConnection first = connected();
        assertTrue(first.connected);
        assertEquals(0x01000001, first.remoteVersion);
        assertEquals(DEVICE_MAX_PAYLOAD, first.maxData);
        // The unknown key's signature is refused, so the public key goes out in a second round.
        assertEquals(2, first.authAttempts);
        byte[] storedKey = Files.readAllBytes(new File(keyDir, "adbkey.pk8").toPath());

        AdbUsbConnection second = connected();
        assertTrue(second.connected);
        assertEquals(1, second.authAttempts);
        assertArrayEquals(storedKey, Files.readAllBytes(new File(keyDir, "adbkey.pk8").toPath()));
        assertEquals(first.publicKey, second.publicKey);
    }

    @Test
    public void connectReplacesUnusableKeysAndRefusesAnEmptyToken() throws Exception {
        keyDir.mkdirs();
        Files.write(new File(keyDir, "adbkey.pk8").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(keyDir, "adbkey.pub").toPath(), new byte[] {4, 5, 6});
        AdbUsbConnection connection = connected();
        assertTrue(connection.connected);
        assertTrue(new File(keyDir, "adbkey.pk8").length() > 3);

        AdbMessage emptyChallenge = new AdbMessage(ByteBuffer.wrap(PacketBuilder.buildPacket(1213486401, 1, 0, null)).order(ByteOrder.LITTLE_ENDIAN));
        IOException e = assertThrows(IOException.class, () -> connection.handleAuth(emptyChallenge));
        assertEquals("ADB AUTH token is empty", e.getMessage());
    }

    @Test
    public void shellReturnsOutputSpreadOverSeveralMessages() throws Exception {
        AdbUsbConnection connection = connected();
        // 1 + 2 * 200000 bytes: three WRTE messages, with a two-byte character split between two.
        String output = connection.shell("printf x; yes é | head -n 200000 | tr -d '\\n'");
        assertEquals("x" + "é".repeat(200000), output);
    }

    @Test
    public void shellRejectsEmptyAndTooLongCommands() throws Exception {
        AdbUsbConnection connection = connected();
        assertThrows(IllegalArgumentException.class, () -> connection.shell("  "));
        IOException e = assertThrows(IOException.class, () -> connection.shell("a".repeat(DEVICE_MAX_PAYLOAD - 6)));
        assertTrue(e.getMessage().startsWith("ADB shell command is too long."));
    }

    @Test
    public void pushCopiesAFileByteForByte() throws Exception {
        byte[] content = new byte[150000];
        new Random(7).nextBytes(content);
        File local = tmp.newFile("data.bin");
        Files.write(local.toPath(), content);
        connected().push(local, "/sdcard/Download/data.bin");
        assertArrayEquals(content, Files.readAllBytes(new File(device.storage, "sdcard/Download/data.bin").toPath()));
        // A device that takes 4096-byte payloads gets records that fit them.
        device = new AdbDeviceStandIn(device.storage, 4096);
        connected().push(local, "/sdcard/Download/small.bin");
        assertArrayEquals(content, Files.readAllBytes(new File(device.storage, "sdcard/Download/small.bin").toPath()));
    }

    @Test
    public void pushReportsFailures() throws Exception {
        AdbUsbConnection connection = connected();
        File local = tmp.newFile("a.txt");
        new File(device.storage, "sdcard/folder").mkdirs();
        IOException fail = assertThrows(IOException.class, () -> connection.push(local, "/sdcard/folder"));
        assertTrue(fail.getMessage(), fail.getMessage().startsWith("ADB push failed: ") && fail.getMessage().contains("Is a directory"));

        File missing = new File(tmp.getRoot(), "missing.txt");
        assertEquals("Local file does not exist: " + missing.getAbsolutePath(),
            assertThrows(IOException.class, () -> connection.push(missing, "/sdcard/x")).getMessage());
        assertEquals("Local path is not a file: " + tmp.getRoot().getAbsolutePath(),
            assertThrows(IOException.class, () -> connection.push(tmp.getRoot(), "/sdcard/x")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> connection.push(local, " "));
    }

    @Test
    public void closeReleasesTheDeviceAndEndsTheConnection() throws Exception {
        AdbUsbConnection connection = connected();
        connection.close();
        assertTrue(device.released);
        assertTrue(device.closed);
        assertFalse(connection.connected);
        assertNull(connection.privateKey);
        IOException e = assertThrows(IOException.class, () -> connection.shell("ls"));
        assertEquals("ADB USB connection is not established", e.getMessage());
    }

    @Test
    public void readMessageChecksMagicCommandLengthAndChecksum() throws Exception {
        byte[] payload = "hi".getBytes(StandardCharsets.UTF_8);
        byte[] badMagic = PacketBuilder.buildPacket(1163154007, 1, 2, payload);
        ByteBuffer.wrap(badMagic).order(ByteOrder.LITTLE_ENDIAN).putInt(20, 0);
        assertEquals("Invalid header: Invalid magic 0x0.", corrupt(badMagic));
        assertEquals("Invalid header: Invalid command 0x12345678.", corrupt(PacketBuilder.buildPacket(0x12345678, 1, 2, null)));
        assertEquals("Invalid header: Invalid data length 4097", corrupt(PacketBuilder.buildPacket(1163154007, 1, 2, new byte[4097])));

        byte[] badChecksum = PacketBuilder.buildPacket(1163154007, 1, 2, payload);
        ByteBuffer.wrap(badChecksum).order(ByteOrder.LITTLE_ENDIAN).putInt(16, 0);
        // The checksum is checked only for peers up to version 0x01000000.
        assertArrayEquals(payload, reading(badChecksum).readMessage().data);
        AdbUsbConnection oldPeer = reading(badChecksum);
        oldPeer.remoteVersion = 0x01000000;
        assertEquals("Invalid header: Checksum mismatched.", assertThrows(StreamCorruptedException.class, oldPeer::readMessage).getMessage());
    }

    @Test
    public void decodeSyncErrorReadsTheMessageOrFallsBack() {
        assertEquals("Unknown error", AdbUsbConnection.decodeSyncError("FAIL\0\0\0\0".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Unknown ADB sync error", AdbUsbConnection.decodeSyncError("FAIL\u0009\0\0\0oops".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("oops", AdbUsbConnection.decodeSyncError("FAIL\u0004\0\0\0oops".getBytes(StandardCharsets.US_ASCII)));
    }
}
