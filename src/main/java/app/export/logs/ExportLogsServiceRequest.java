/*
 * Wire protobuf message holding a single repeated field, resource_logs, plus any unknown fields
 * carried through from decoding. Equality, the cached hash and the readable text form are all
 * built from those two values.
 */
package app.export.logs;

import java.util.List;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.Syntax;
import com.squareup.wire.internal.Internal;

import okio.ByteString;

public final class ExportLogsServiceRequest extends Message {

    /**
     * Shared adapter for length-delimited proto3 encoding, also handed to the superclass by every
     * instance.
     */
    public static final ExportLogsServiceRequestAdapter ADAPTER = new ExportLogsServiceRequestAdapter(FieldEncoding.LENGTH_DELIMITED, ExportLogsServiceRequest.class, Syntax.PROTO_3);

    public final List resourceLogs;

    public ExportLogsServiceRequest(List resourceLogs, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.resourceLogs = Internal.immutableCopyOf("resource_logs", resourceLogs);
    }

    // This message has no builder.
    @Override
    public Message.Builder newBuilder() {
        throw new AssertionError("ExportLogsServiceRequest has no builder");
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ExportLogsServiceRequest)) {
            return false;
        }
        ExportLogsServiceRequest other = (ExportLogsServiceRequest) obj;
        // Two requests are equal only when both their unknown fields and their resource_logs lists
        // match.
        return unknownFields().equals(other.unknownFields()) && this.resourceLogs.equals(other.resourceLogs);
    }

    @Override
    public final int hashCode() {
        // The inherited hashCode field caches the result, and 0 means not yet computed. A hash
        // that really is 0 is therefore recomputed on every call.
        int cached = this.hashCode;
        if (cached != 0) {
            return cached;
        }
        int hashCode = this.resourceLogs.hashCode() + (unknownFields().hashCode() * 37);
        this.hashCode = hashCode;
        return hashCode;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        if (!this.resourceLogs.isEmpty()) {
            sb.append(", resource_logs=");
            sb.append(this.resourceLogs);
        }
        // Swaps the leading ", " for the class prefix, so a non-empty list gives
        // "ExportLogsServiceRequest{resource_logs=[...]}". An empty list gives
        // "ExportLogsServiceRequest{}".
        return sb.replace(0, 2, "ExportLogsServiceRequest{").append('}').toString();
    }
}
