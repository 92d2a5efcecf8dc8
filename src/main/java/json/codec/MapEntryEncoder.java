/*
 * Encodes an object by kind: kind 1 passes the entry's key and value as two fields to the context's
 * add method, and every other kind throws EncodingException naming the object's class.
 */
package json.codec;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;
import java.util.Map;

// Kind 0 rejects any type it is asked to encode; kind 1 writes a Map.Entry as its key and value fields.
public final class MapEntryEncoder implements ObjectEncoder<Object> {
    // The field names that kind 1 writes a Map.Entry under.
    public static final FieldDescriptor KEY_FIELD = FieldDescriptor.of("key");
    public static final FieldDescriptor VALUE_FIELD = FieldDescriptor.of("value");

    public final int kind;

    public MapEntryEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public final void encode(Object obj, ObjectEncoderContext context) throws IOException {
        switch (this.kind) {
            case 0:
                throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
            case 1: {
                // Kind 1 requires obj to be a Map.Entry; any other object fails this cast with
                // ClassCastException.
                Map.Entry entry = (Map.Entry) obj;
                context.add(KEY_FIELD, entry.getKey());
                context.add(VALUE_FIELD, entry.getValue());
                return;
            }
            default:
                throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
        }
    }
}
