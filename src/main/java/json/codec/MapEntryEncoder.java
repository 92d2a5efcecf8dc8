/*
 * Encodes an object by kind: kind 1 passes the entry's key and value as two fields to obj2's add
 * method, and every other kind throws EncodingException naming the object's class.
 */
package json.codec;

import W2.g_2;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;
import java.util.Map;

// Kind 0 rejects any type it is asked to encode; kind 1 writes a Map.Entry as its key and value fields.
public final class MapEntryEncoder implements ObjectEncoder {
    public final int kind;

    public MapEntryEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        switch (this.kind) {
            case 0:
                throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
            case 1: {
                // Kind 1 requires obj to be a Map.Entry; any other object fails this cast with
                // ClassCastException.
                Map.Entry entry = (Map.Entry) obj;
                ((ObjectEncoderContext) obj2).add(g_2.g, entry.getKey());
                ((ObjectEncoderContext) obj2).add(g_2.h, entry.getValue());
                return;
            }
            default:
                throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
        }
    }
}
