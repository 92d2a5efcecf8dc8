/*
 * Encodes and decodes ExportLogsServiceRequest: field 1, repeated resource_logs, plus unknown
 * fields. Each ResourceLogs element is carried as its encoded bytes, which keeps the wire format.
 */
package app.export.logs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.Syntax;

import okio.ByteString;

/**
 * Each ResourceLogs element stays opaque bytes, so the adapter never parses it, and decode then
 * encode gives back the same element bytes.
 */
public final class ExportLogsServiceRequestAdapter extends ProtoAdapter<ExportLogsServiceRequest> {
    public static final String TYPE_URL = "type.googleapis.com/opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest";

    /**
     * Wire's repeated form of BYTES writes each element as its own field-1 entry, with tag and
     * length in front, so on the wire it looks the same as a repeated nested message.
     */
    private static final ProtoAdapter<List<ByteString>> RESOURCE_LOGS = ProtoAdapter.BYTES.asRepeated();

    public ExportLogsServiceRequestAdapter(FieldEncoding fieldEncoding, Class<?> type, Syntax syntax) {
        super(fieldEncoding, type, TYPE_URL, syntax);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int encodedSize(ExportLogsServiceRequest value) {
        // Must count exactly what encode writes: for each element one tag byte, its length as a
        // varint and its bytes, then the unknown fields as they are; the element "a" alone gives 1
        // + 1 + 1 = 3 bytes.
        return RESOURCE_LOGS.encodedSizeWithTag(1, value.resourceLogs) + value.unknownFields().size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void encode(ProtoWriter writer, ExportLogsServiceRequest value) throws IOException {
        RESOURCE_LOGS.encodeWithTag(writer, 1, value.resourceLogs);
        // Unknown fields always go out after all field-1 entries, so a message that had them
        // before field 1 re-encodes in a different order.
        writer.writeBytes(value.unknownFields());
    }

    @Override
    public ExportLogsServiceRequest decode(ProtoReader reader) throws IOException {
        List<ByteString> resourceLogs = new ArrayList<>();
        // The token from beginMessage must reach endMessageAndGetUnknownFields, which returns
        // whatever readUnknownField kept for tags other than 1.
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1; ) {
            if (tag == 1) {
                // Each field-1 entry appends one element, so the list keeps wire order and stays
                // empty when no entry is present.
                resourceLogs.add(ProtoAdapter.BYTES.decode(reader));
            } else {
                reader.readUnknownField(tag);
            }
        }
        ByteString unknownFields = reader.endMessageAndGetUnknownFields(token);
        return new ExportLogsServiceRequest(resourceLogs, unknownFields);
    }

    // The elements are opaque bytes, so only the unknown fields can be dropped.
    @Override
    public ExportLogsServiceRequest redact(ExportLogsServiceRequest value) {
        return new ExportLogsServiceRequest(value.resourceLogs, ByteString.EMPTY);
    }
}
