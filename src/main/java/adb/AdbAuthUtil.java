/*
 * What the ADB auth exchange needs besides the key pair: the padding that turns raw RSA over a
 * token into a PKCS#1 v1.5 SHA-1 signature, and the public key in the form adbd accepts.
 */
package adb;

import android.os.Build;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

public final class AdbAuthUtil {
    private static final int KEY_BYTES = 256;
    private static final byte[] SHA1_DIGEST_INFO = {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
    };

    /**
     * 0x00 0x01, 218 bytes of 0xFF, 0x00 and the SHA-1 DigestInfo prefix: 236 bytes, which with
     * the 20-byte token fill one 2048-bit RSA block.
     */
    public static final byte[] SIGNATURE_PADDING = new byte[KEY_BYTES - 20];

    static {
        Arrays.fill(SIGNATURE_PADDING, (byte) 0xFF);
        SIGNATURE_PADDING[0] = 0x00;
        SIGNATURE_PADDING[1] = 0x01;
        int prefixStart = SIGNATURE_PADDING.length - SHA1_DIGEST_INFO.length;
        SIGNATURE_PADDING[prefixStart - 1] = 0x00;
        System.arraycopy(SHA1_DIGEST_INFO, 0, SIGNATURE_PADDING, prefixStart, SHA1_DIGEST_INFO.length);
    }

    private AdbAuthUtil() {
    }

    /**
     * Base64 of the little-endian struct {modulus length in words, n0inv, modulus, rr, exponent},
     * then " user@host" and a terminating zero byte.
     */
    public static byte[] encodePublicKey(RSAPublicKey key) {
        BigInteger modulus = key.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = r32.subtract(modulus.mod(r32).modInverse(r32)).mod(r32);
        BigInteger rr = BigInteger.ONE.shiftLeft(KEY_BYTES * 8 * 2).mod(modulus);
        ByteBuffer struct = ByteBuffer.allocate(4 + 4 + KEY_BYTES + KEY_BYTES + 4).order(ByteOrder.LITTLE_ENDIAN);
        struct.putInt(KEY_BYTES / 4);
        struct.putInt(n0inv.intValue());
        struct.put(toLittleEndian(modulus));
        struct.put(toLittleEndian(rr));
        struct.putInt(key.getPublicExponent().intValue());
        byte[] encoded = Base64.getEncoder().encode(struct.array());
        byte[] name = (" unknown@" + Build.MODEL).getBytes(StandardCharsets.UTF_8);
        byte[] result = Arrays.copyOf(encoded, encoded.length + name.length + 1);
        System.arraycopy(name, 0, result, encoded.length, name.length);
        return result;
    }

    // The value as KEY_BYTES little-endian bytes.
    private static byte[] toLittleEndian(BigInteger value) {
        byte[] bigEndian = value.toByteArray();
        byte[] little = new byte[KEY_BYTES];
        for (int i = 0; i < KEY_BYTES && i < bigEndian.length; i++) {
            little[i] = bigEndian[bigEndian.length - 1 - i];
        }
        return little;
    }
}
