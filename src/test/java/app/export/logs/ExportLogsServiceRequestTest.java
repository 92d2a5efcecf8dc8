/*
 * Round-trips ExportLogsServiceRequest through its ADAPTER, checks that unknown fields survive
 * decoding and re-encoding, and checks that equals, hashCode and toString follow both the element
 * list and the unknown fields.
 */
package app.export.logs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.List;
import okio.ByteString;
import org.junit.Test;

public class ExportLogsServiceRequestTest {
    /**
     * One element is text and one is not, so toString shows both forms, [text=a] and [hex=0102].
     */
    private static final List<ByteString> LOGS = List.of(ByteString.encodeUtf8("a"), ByteString.of((byte) 1, (byte) 2));

    @Test
    public void encodesAndDecodesKeepingUnknownFields() throws Exception {
        ExportLogsServiceRequest request = new ExportLogsServiceRequest(LOGS, ByteString.EMPTY);
        byte[] encoded = ExportLogsServiceRequest.ADAPTER.encode(request);
        ExportLogsServiceRequest decoded = ExportLogsServiceRequest.ADAPTER.decode(encoded);
        assertEquals(request, decoded);
        assertEquals(request.hashCode(), decoded.hashCode());
        assertEquals(request.toString(), decoded.toString());

        // Field 2, varint 5, is unknown to this message.
        byte[] withUnknown = Arrays.copyOf(encoded, encoded.length + 2);
        // 0x10 is the field key 2 << 3 with wire type 0.
        withUnknown[encoded.length] = 0x10;
        withUnknown[encoded.length + 1] = 5;
        ExportLogsServiceRequest kept = ExportLogsServiceRequest.ADAPTER.decode(withUnknown);
        assertEquals(ByteString.of((byte) 0x10, (byte) 5), kept.unknownFields());
        // The unknown bytes were appended at the end, and encode writes unknown fields after field
        // 1, so the re-encoded bytes match the input exactly.
        assertArrayEquals(withUnknown, ExportLogsServiceRequest.ADAPTER.encode(kept));
    }

    @Test
    public void equalsHashCodeAndToStringFollowBothFields() {
        ExportLogsServiceRequest request = new ExportLogsServiceRequest(LOGS, ByteString.EMPTY);
        // Same elements but different unknown fields must not compare equal.
        assertNotEquals(request, new ExportLogsServiceRequest(LOGS, ByteString.of((byte) 0x10, (byte) 5)));
        assertNotEquals(request, new ExportLogsServiceRequest(List.of(), ByteString.EMPTY));
        // A String holding the class name must not be equal to the request.
        assertNotEquals(request, "ExportLogsServiceRequest");
        assertNotEquals(request.hashCode(), new ExportLogsServiceRequest(List.of(), ByteString.EMPTY).hashCode());
        assertEquals("ExportLogsServiceRequest{resource_logs=[[text=a], [hex=0102]]}", request.toString());
        // An empty list with no unknown fields prints only the braces, so toString leaves out
        // empty fields.
        assertEquals("ExportLogsServiceRequest{}", new ExportLogsServiceRequest(List.of(), ByteString.EMPTY).toString());
    }
}
