/*
 * Runs JsonValueWriter over maps, entries, arrays, collections, enums and byte arrays with a few
 * registered encoders, and checks the output, the handling of nulls with and without skipNulls,
 * and the errors for non-String map keys and types without an encoder.
 */
package json.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ValueEncoder;
import java.io.StringWriter;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonValueWriterTest {
    /**
     * SimpleEntry goes through a MapEntryEncoder as an object encoder, and String and Boolean
     * through value encoders; numbers, arrays, collections, enums and byte arrays have none
     * registered, so the expected outputs show the writer handling them itself.
     */
    private static String json(Object value, boolean skipNulls) {
        HashMap<Class<?>, Object> objectEncoders = new HashMap<>();
        objectEncoders.put(SimpleEntry.class, new MapEntryEncoder(1));
        HashMap<Class<?>, Object> valueEncoders = new HashMap<>();
        valueEncoders.put(String.class, (ValueEncoder<String>) (text, context) -> context.add(text));
        valueEncoders.put(Boolean.class, (ValueEncoder<Boolean>) (flag, context) -> context.add((boolean) flag));
        StringWriter out = new StringWriter();
        new JsonValueWriter(out, objectEncoders, valueEncoders, new MapEntryEncoder(0), skipNulls).encodeValue(value);
        return out.toString();
    }

    @Test
    public void writesValuesThroughRegisteredEncoders() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("name", "adb");
        value.put("entry", new SimpleEntry<>("port", 5037));
        value.put("flags", List.of(true, false));
        value.put("missing", null);
        // The null "missing" field is dropped because skipNulls is true, and fields come out in
        // LinkedHashMap insertion order.
        assertEquals("{\"name\":\"adb\",\"entry\":{\"key\":\"port\",\"value\":5037},\"flags\":[true,false]}", json(value, true));
    }

    @Test
    public void skipNullsDropsOnlyNullFields() {
        // With skipNulls the entry's null value field is left out and only the key is kept.
        assertEquals("{\"key\":\"k\"}", json(new SimpleEntry<>("k", null), true));
        assertEquals("{\"a\":null}", json(Collections.singletonMap("a", null), false));
        // Nulls inside an array are kept even with skipNulls, which drops only null object fields.
        assertEquals("[null,1]", json(Arrays.asList(null, 1), true));
    }

    @Test
    public void writesBytesArraysCollectionsAndEnums() {
        // android.util.JsonWriter takes only an array or an object at the top.
        assertEquals("[\"AQID\",\"SECONDS\",[[1,2],[3],[null,2.5],[true]]]", json(Arrays.asList(new byte[] {1, 2, 3}, TimeUnit.SECONDS,
            new Object[] {new int[] {1, 2}, List.of(3L), new Number[] {null, 2.5}, new boolean[] {true}}), true));
    }

    @Test
    public void rejectsNonStringKeysAndTypesWithoutEncoder() {
        EncodingException key = assertThrows(EncodingException.class, () -> json(Map.of(1, "x"), true));
        // Map.of(1, "x") has an Integer key, which the writer refuses with this message.
        assertEquals("Only String keys are currently supported in maps, got 1 of type class java.lang.Integer instead.", key.getMessage());
        EncodingException none = assertThrows(EncodingException.class, () -> json(new Object(), true));
        // A plain Object matches no registered or built-in encoder.
        assertEquals("Couldn't find encoder for type java.lang.Object", none.getMessage());
    }
}
