/*
 * The field names that MapEntryEncoder writes a Map.Entry under.
 */
package W2;

import com.google.firebase.encoders.FieldDescriptor;

public final class g_2 {
    public static final FieldDescriptor g = FieldDescriptor.of("key");
    public static final FieldDescriptor h = FieldDescriptor.of("value");

    private g_2() {
    }
}
