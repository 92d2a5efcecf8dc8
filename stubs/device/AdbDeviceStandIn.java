/*
 * Stand-in for an Android device's adbd at the end of a USB cable: no device is attached here.
 * It takes what the host writes to the OUT bulk endpoint and answers on the IN endpoint as adbd
 * would, computing every answer from what it was sent: the CNXN and AUTH rounds against the
 * public keys it has accepted, "shell:" commands run with /bin/sh -c in a folder that stands for
 * the device's storage, and "sync:" pushes written under that folder.
 */
package device;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class AdbDeviceStandIn extends UsbDeviceConnection {
    private static final int CNXN = 1314410051, AUTH = 1213486401, OPEN = 1313165391, OKAY = 1497451343,
        WRTE = 1163154007, CLSE = 1163086915;
    private static final byte[] SHA1_DIGEST_INFO = {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
    };

    public final File storage;
    public final int maxPayload;
    public final List<RSAPublicKey> acceptedKeys = new ArrayList<>();
    public boolean released;
    public boolean closed;

    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    private final Map<Integer, Stream> streams = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int headOffset;
    private int nextId = 1;
    private int hostMaxData;
    private byte[] token;

    // One open stream: shell output still to send, or the sync records received so far.
    private static final class Stream {
        final int hostId;
        final ArrayDeque<byte[]> output;
        final ByteArrayOutputStream records = new ByteArrayOutputStream();
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        String path;

        Stream(int hostId, ArrayDeque<byte[]> output) {
            this.hostId = hostId;
            this.output = output;
        }
    }

    public AdbDeviceStandIn(File storage, int maxPayload) {
        super(null);
        this.storage = storage;
        this.maxPayload = maxPayload;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] head = toHost.peek();
            if (head == null) {
                return -1;
            }
            int count = Math.min(length, head.length - headOffset);
            System.arraycopy(head, headOffset, buffer, 0, count);
            headOffset += count;
            if (headOffset == head.length) {
                toHost.poll();
                headOffset = 0;
            }
            return count;
        }
        fromHost.write(buffer, 0, length);
        byte[] pending = fromHost.toByteArray();
        int offset = 0;
        while (pending.length - offset >= 24) {
            ByteBuffer header = ByteBuffer.wrap(pending, offset, 24).order(ByteOrder.LITTLE_ENDIAN);
            // The checksum and magic words of host headers are never read, whereas adbd rejects a
            // header whose magic is not the complement of its command.
            int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt(), dataLength = header.getInt();
            if (dataLength > maxPayload) {
                // adbd drops the link on a message above the payload limit it advertised.
                return -1;
            }
            if (pending.length - offset - 24 < dataLength) {
                break;
            }
            handle(command, arg0, arg1, Arrays.copyOfRange(pending, offset + 24, offset + 24 + dataLength));
            offset += 24 + dataLength;
        }
        fromHost.reset();
        fromHost.write(pending, offset, pending.length - offset);
        return length;
    }

    @Override
    public boolean releaseInterface(UsbInterface usbInterface) {
        // Only sets released and returns true; no interface is touched, whereas Android's
        // releaseInterface gives up a claimed interface and can return false.
        released = true;
        return true;
    }

    @Override
    public void close() {
        // Only sets closed and keeps answering transfers afterwards, unlike Android's close, which
        // frees the device connection.
        closed = true;
    }

    private void handle(int command, int arg0, int arg1, byte[] data) {
        switch (command) {
            case CNXN:
                hostMaxData = arg1;
                challenge();
                break;
            case AUTH:
                if (arg0 == 2 && signedByAcceptedKey(data)) {
                    connected();
                } else if (arg0 == 3) {
                    // Accepted as a person tapping "allow" would.
                    acceptedKeys.add(decodePublicKey(data));
                    connected();
                } else {
                    challenge();
                }
                break;
            case OPEN:
                open(arg0, new String(data, StandardCharsets.UTF_8).replace("\0", ""));
                break;
            case WRTE:
                send(OKAY, arg1, arg0, null);
                Stream syncStream = streams.get(arg1);
                if (syncStream != null && syncStream.output == null) {
                    syncStream.records.write(data, 0, data.length);
                    readSyncRecords(arg1, syncStream);
                }
                break;
            case OKAY:
                Stream shellStream = streams.get(arg1);
                if (shellStream != null && shellStream.output != null) {
                    sendShellOutput(arg1, shellStream);
                }
                break;
            case CLSE:
                streams.remove(arg1);
                break;
        }
    }

    private void challenge() {
        token = new byte[20];
        random.nextBytes(token);
        send(AUTH, 1, 0, token);
    }

    private void connected() {
        send(CNXN, 0x01000001, maxPayload, "device::".getBytes(StandardCharsets.UTF_8));
    }

    // A PKCS#1 v1.5 signature over the SHA-1 DigestInfo and the token, by any accepted key.
    private boolean signedByAcceptedKey(byte[] signature) {
        byte[] expected = new byte[SHA1_DIGEST_INFO.length + token.length];
        System.arraycopy(SHA1_DIGEST_INFO, 0, expected, 0, SHA1_DIGEST_INFO.length);
        System.arraycopy(token, 0, expected, SHA1_DIGEST_INFO.length, token.length);
        for (RSAPublicKey key : acceptedKeys) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                if (Arrays.equals(expected, cipher.doFinal(signature))) {
                    return true;
                }
            } catch (GeneralSecurityException notThisKey) {
                // Try the next key.
            }
        }
        return false;
    }

    // Base64 of {words, n0inv, modulus, rr, exponent}, little-endian, then " name" and a zero.
    private static RSAPublicKey decodePublicKey(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8).replace("\0", "");
        ByteBuffer struct = ByteBuffer.wrap(Base64.getDecoder().decode(text.split(" ")[0])).order(ByteOrder.LITTLE_ENDIAN);
        int words = struct.getInt();
        int n0inv = struct.getInt();
        BigInteger modulus = littleEndian(struct, words * 4);
        BigInteger rr = littleEndian(struct, words * 4);
        BigInteger exponent = BigInteger.valueOf(struct.getInt());
        // adbd's verification works with n0inv and rr, so a key whose values don't fit fails.
        if (n0inv * modulus.intValue() != -1 || !rr.equals(BigInteger.ONE.shiftLeft(words * 64).mod(modulus))) {
            throw new IllegalArgumentException("Public key's n0inv or rr does not fit its modulus");
        }
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static BigInteger littleEndian(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = buffer.get();
        }
        return new BigInteger(1, bytes);
    }

    private void open(int hostId, String service) {
        int id = nextId++;
        send(OKAY, id, hostId, null);
        if (service.startsWith("shell:")) {
            byte[] output = run(service.substring("shell:".length()));
            ArrayDeque<byte[]> chunks = new ArrayDeque<>();
            int chunkSize = Math.min(maxPayload, hostMaxData);
            for (int start = 0; start < output.length; start += chunkSize) {
                chunks.add(Arrays.copyOfRange(output, start, Math.min(output.length, start + chunkSize)));
            }
            Stream stream = new Stream(hostId, chunks);
            streams.put(id, stream);
            sendShellOutput(id, stream);
        } else if (service.equals("sync:")) {
            streams.put(id, new Stream(hostId, null));
        } else {
            send(CLSE, id, hostId, null);
        }
    }

    private byte[] run(String command) {
        try {
            storage.mkdirs();
            Process process = new ProcessBuilder("/bin/sh", "-c", command).directory(storage).redirectErrorStream(true).start();
            byte[] output = process.getInputStream().readAllBytes();
            process.waitFor();
            return output;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Shell command failed to run: " + command, e);
        }
    }

    // Sends the next chunk of output, or CLSE once all of it has been acknowledged.
    private void sendShellOutput(int id, Stream stream) {
        byte[] chunk = stream.output.poll();
        if (chunk != null) {
            send(WRTE, id, stream.hostId, chunk);
        } else {
            send(CLSE, id, stream.hostId, null);
        }
    }

    // SEND (path,mode), DATA (bytes) and DONE records; DONE writes the file and answers its status.
    private void readSyncRecords(int id, Stream stream) {
        ByteBuffer records = ByteBuffer.wrap(stream.records.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        while (records.remaining() >= 8) {
            records.mark();
            String type = new String(records.array(), records.position(), 4, StandardCharsets.US_ASCII);
            records.position(records.position() + 4);
            int length = records.getInt();
            if (type.equals("DONE")) {
                send(WRTE, id, stream.hostId, writeFile(stream));
                continue;
            }
            if (records.remaining() < length) {
                records.reset();
                break;
            }
            byte[] payload = new byte[length];
            records.get(payload);
            if (type.equals("SEND")) {
                String pathWithMode = new String(payload, StandardCharsets.UTF_8);
                stream.path = pathWithMode.substring(0, pathWithMode.lastIndexOf(','));
                stream.file.reset();
            } else if (type.equals("DATA")) {
                stream.file.write(payload, 0, length);
            }
        }
        stream.records.reset();
        stream.records.write(records.array(), records.position(), records.remaining());
    }

    private byte[] writeFile(Stream stream) {
        File target = new File(storage, stream.path);
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            stream.file.writeTo(out);
            return "OKAY\0\0\0\0".getBytes(StandardCharsets.US_ASCII);
        } catch (IOException e) {
            byte[] message = e.getMessage().getBytes(StandardCharsets.UTF_8);
            ByteBuffer fail = ByteBuffer.allocate(8 + message.length).order(ByteOrder.LITTLE_ENDIAN);
            fail.put("FAIL".getBytes(StandardCharsets.US_ASCII)).putInt(message.length).put(message);
            return fail.array();
        }
    }

    // A header of six little-endian ints, then the payload, as two transfers as adbd sends them.
    private void send(int command, int arg0, int arg1, byte[] data) {
        int length = data == null ? 0 : data.length;
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum += data[i] & 0xFF;
        }
        toHost.add(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum).putInt(~command).array());
        if (length > 0) {
            toHost.add(data);
        }
    }
}
