/*
 * One short example of each part, run under Robolectric with `mvn -B -q test -Dtest=Example`:
 * ADB over USB against the device stand-in in stubs/, JSON through firebase-encoders, a Wire
 * message, and a Lifecycle hand-over inside a coroutine.
 */
package example;

import adb.AdbUsbConnection;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import app.export.logs.ExportLogsServiceRequest;
import com.google.firebase.encoders.ValueEncoder;
import device.AdbDeviceStandIn;
import handler.Handler2;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import json.codec.JsonValueWriter;
import json.codec.MapEntryEncoder;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import lifecycle.Lifecycle;
import okio.ByteString;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import state.State;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        File work = Files.createTempDirectory("example").toFile();
        // 1048576 is the largest payload the device side takes; its shell output is cut into
        // chunks of the smaller of this and the host's maxData.
        AdbDeviceStandIn device = new AdbDeviceStandIn(new File(work, "device"), 1048576);
        // try-with-resources closes the connection at the end, which, as AdbUsbConnectionTest
        // shows, releases the interface and closes the device.
        try (AdbUsbConnection adb = new AdbUsbConnection(new File(work, "keys"), device,
                new UsbInterface(0, 0, "adb", 255, 66, 1),
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0))) {
            // connect must come before push and shell; with a new keys folder it first creates a
            // key and needs two AUTH rounds.
            adb.connect();
            System.out.printf("adb: connected, version 0x%x, maxData %d%n", adb.remoteVersion, adb.maxData);
            File hello = new File(work, "hello.txt");
            Files.writeString(hello.toPath(), "hello over USB\n");
            // The device side writes a pushed file at its path under its own folder, so this lands
            // at device/sdcard/hello.txt.
            adb.push(hello, "/sdcard/hello.txt");
            // The shell runs in the device folder, so the relative path finds the pushed file; the
            // output keeps the file's newline, hence print rather than println.
            System.out.print("adb: pushed, shell cat says: " + adb.shell("cat sdcard/hello.txt"));
        }

        HashMap<Class<?>, Object> valueEncoders = new HashMap<>();
        // Only String needs a value encoder here; the map and the list are written by
        // JsonValueWriter itself, and true drops null fields.
        valueEncoders.put(String.class, (ValueEncoder<String>) (text, context) -> context.add(text));
        StringWriter json = new StringWriter();
        new JsonValueWriter(json, new HashMap<>(), valueEncoders, new MapEntryEncoder(0), true)
            .encodeValue(Map.of("parts", List.of("adb", "json", "logs", "lifecycle")));
        System.out.println("json: " + json);

        ExportLogsServiceRequest request = new ExportLogsServiceRequest(List.of(ByteString.encodeUtf8("log")), ByteString.EMPTY);
        // The request encodes to 0a 03 6c 6f 67: key 0x0a for field 1 length-delimited, length 3,
        // then the three bytes of "log".
        byte[] encoded = ExportLogsServiceRequest.ADAPTER.encode(request);
        System.out.println("logs: " + ByteString.of(encoded).hex() + " -> " + ExportLogsServiceRequest.ADAPTER.decode(encoded));

        Handler2 handler = new Handler2();
        State state = new State();
        // The first start finds no earlier step, so it finishes without suspending and its result
        // can be dropped; the second stops "first" before starting "second", so the lines print in
        // the order first started, first stopped, second started.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            handler.start(state, step("first"), continuation);
            return handler.start(state, step("second"), continuation);
        });
        // state.started holds the last Lifecycle started, and its toString gives its name, so this
        // prints second.
        System.out.println("lifecycle: state names " + state.started);
    }

    private static Lifecycle step(String name) {
        return new Lifecycle() {
            @Override
            public void start() {
                System.out.println("lifecycle: " + name + " started");
            }

            @Override
            public void stop() {
                System.out.println("lifecycle: " + name + " stopped");
            }

            @Override
            public String toString() {
                // The name is what the state line prints for the Lifecycle.
                return name;
            }
        };
    }
}
