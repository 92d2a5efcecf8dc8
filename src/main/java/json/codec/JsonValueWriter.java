/*
 * Streams Java values as JSON through an android.util.JsonWriter. It also passes itself to
 * per-class encoders, which call back into it, so nested objects land in one stream. encodeValue
 * dispatches on runtime type in this order: null, Number, byte arrays, other arrays, Collection,
 * Map, registered encoders, Enum, and finally the fallback encoder. encodeField writes a name
 * before its value and applies skipNulls. Any failure escapes unchecked through sneakyThrow.
 */
package json.codec;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonValueWriter implements ObjectEncoderContext, ValueEncoderContext {
    /**
     * Keyed by exact runtime class. An encoder found here is wrapped in beginObject/endObject, so
     * it only needs to write fields.
     */
    public final HashMap objectEncoders;
    public final MapEntryEncoder fallbackEncoder;
    /**
     * When true, a null field is left out entirely, name included. Null array, collection and
     * Number[] elements are still written as JSON null.
     */
    public final boolean skipNulls;
    /**
     * Also keyed by exact class, and consulted only when objectEncoders has no entry. These
     * encoders write the whole value themselves, with no surrounding object.
     */
    public final HashMap valueEncoders;
    public final JsonWriter writer;
    public final boolean open;

    public JsonValueWriter(
            Writer out,
            HashMap objectEncoders,
            HashMap valueEncoders,
            MapEntryEncoder fallbackEncoder,
            boolean skipNulls) {
        this.open = true;
        this.writer = new JsonWriter(out);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.skipNulls = skipNulls;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        // The key comes from the field's name, and the value goes through encodeField, so
        // skipNulls applies.
        return encodeField(value, field.getName());
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        ensureOpen();
        writer.name(field.getName());
        ensureOpen();
        writer.value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        ensureOpen();
        writer.name(field.getName());
        ensureOpen();
        writer.value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, float value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(String name, Object value) throws IOException {
        return encodeField(value, name);
    }

    @Override
    public ObjectEncoderContext add(String name, double value) throws IOException {
        named(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, int value) throws IOException {
        named(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, long value) throws IOException {
        named(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, boolean value) throws IOException {
        named(name).value(value);
        return this;
    }

    // Writes the value's fields into the object being written, without an object of its own.
    @Override
    public ObjectEncoderContext inline(Object value) throws IOException {
        ObjectEncoder objectEncoder = (ObjectEncoder) this.objectEncoders.get(value.getClass());
        (objectEncoder != null ? objectEncoder : this.fallbackEncoder).encode(value, this);
        return this;
    }

    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        throw new EncodingException("nested() is not supported by this JSON writer: " + name);
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor field) throws IOException {
        return nested(field.getName());
    }

    @Override
    public ValueEncoderContext add(String str) throws IOException {
        ensureOpen();
        writer.value(str);
        return this;
    }

    @Override
    public ValueEncoderContext add(float value) throws IOException {
        ensureOpen();
        writer.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(double value) throws IOException {
        ensureOpen();
        writer.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(int value) throws IOException {
        ensureOpen();
        writer.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(long value) throws IOException {
        ensureOpen();
        writer.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(boolean bool) throws IOException {
        ensureOpen();
        writer.value(bool);
        return this;
    }

    // Written as encodeValue writes byte arrays: one Base64 string, or null.
    @Override
    public ValueEncoderContext add(byte[] bytes) throws IOException {
        return encodeValue(bytes);
    }

    /**
     * Example: encodeField(null, "tag") writes nothing when skipNulls is true and "tag": null when
     * it is false. encodeField(5, "tag") writes "tag": 5 either way.
     */
    public JsonValueWriter encodeField(Object obj, String key) throws IOException {
        if (skipNulls) {
            if (obj != null) {
                ensureOpen();
                writer.name(key);
                encodeValue(obj);
            }
            return this;
        } else {
            ensureOpen();
            writer.name(key);
            if (obj == null) {
                writer.nullValue();
                return this;
            }
            return encodeValue(obj);
        }
    }

    public JsonValueWriter encodeValue(Object obj) {
        try {
            if (obj == null) {
                this.writer.nullValue();
                return this;
            } else if (obj instanceof Number) {
                this.writer.value((Number) obj);
                return this;
            } else if (obj.getClass().isArray()) {
                // byte[] is checked before the generic array branch, so it becomes one Base64
                // string rather than a JSON array of numbers.
                if (obj instanceof byte[]) {
                    ensureOpen();
                    this.writer.value(Base64.encodeToString((byte[]) obj, Base64.NO_WRAP));
                    return this;
                }
                this.writer.beginArray();
                int i = 0;
                if (obj instanceof int[]) {
                    int[] ints = (int[]) obj;
                    while (i < ints.length) {
                        this.writer.value(ints[i]);
                        i++;
                    }
                } else if (obj instanceof long[]) {
                    long[] longs = (long[]) obj;
                    while (i < longs.length) {
                        ensureOpen();
                        this.writer.value(longs[i]);
                        i++;
                    }
                } else if (obj instanceof double[]) {
                    double[] doubles = (double[]) obj;
                    while (i < doubles.length) {
                        this.writer.value(doubles[i]);
                        i++;
                    }
                } else if (obj instanceof boolean[]) {
                    boolean[] booleans = (boolean[]) obj;
                    while (i < booleans.length) {
                        this.writer.value(booleans[i]);
                        i++;
                    }
                } else if (obj instanceof Number[]) {
                    Number[] numbers = (Number[]) obj;
                    while (i < numbers.length) {
                        // Elements go back through encodeValue, so a null element becomes JSON
                        // null.
                        encodeValue(numbers[i]);
                        i++;
                    }
                } else {
                    // Any other reference array, nested arrays included, is walked as Object[],
                    // with each element encoded recursively.
                    Object[] objects = (Object[]) obj;
                    while (i < objects.length) {
                        encodeValue(objects[i]);
                        i++;
                    }
                }
                this.writer.endArray();
                return this;
            } else if (obj instanceof Collection) {
                this.writer.beginArray();
                Iterator it = ((Collection) obj).iterator();
                while (it.hasNext()) {
                    // Elements are written in the collection iterator's order.
                    encodeValue(it.next());
                }
                this.writer.endArray();
                return this;
            } else if (obj instanceof Map) {
                this.writer.beginObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                    try {
                        // Map values go through encodeField, so skipNulls drops null entries.
                        // Example: {"id": 5, "tag": null} with skipNulls true becomes {"id": 5}.
                        encodeField(entry.getValue(), (String) entry.getKey());
                    } catch (ClassCastException e) {
                        Object key = entry.getKey();
                        // The ClassCastException raised by the String cast on the key is rethrown
                        // as EncodingException, reporting the key and its class.
                        throw new EncodingException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass()), e);
                    }
                }
                this.writer.endObject();
                return this;
            } else {
                // Lookup uses exact getClass(), so a subclass does not match an encoder registered
                // for its parent. Maps, collections, numbers and arrays never reach this point.
                ObjectEncoder objectEncoder = (ObjectEncoder) this.objectEncoders.get(obj.getClass());
                if (objectEncoder != null) {
                    this.writer.beginObject();
                    objectEncoder.encode(obj, this);
                    this.writer.endObject();
                    return this;
                }
                ValueEncoder valueEncoder = (ValueEncoder) this.valueEncoders.get(obj.getClass());
                if (valueEncoder != null) {
                    valueEncoder.encode(obj, this);
                    return this;
                } else if (obj instanceof Enum) {
                    add(((Enum) obj).name());
                    return this;
                } else {
                    this.writer.beginObject();
                    this.fallbackEncoder.encode(obj, this);
                    throw null;
                }
            }
        } catch (Throwable t) {
            // Checked exceptions such as IOException from the JsonWriter leave unchanged, even
            // though encodeValue declares none.
            throw sneakyThrow(t);
        }
    }

    // Writes the name, checking that this context is open, and returns the writer for the value.
    private JsonWriter named(String name) throws IOException {
        ensureOpen();
        writer.name(name);
        ensureOpen();
        return writer;
    }

    public void ensureOpen() {
        if (!this.open) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
