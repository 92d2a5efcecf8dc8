/*
 * Checks that UsbInputStream built over a RandomAccessFile and its channel returns all of the
 * file's bytes and that closing the stream closes the file.
 */
package adb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbInputStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsARandomAccessFileAndClosesIt() throws Exception {
        File file = tmp.newFile();
        // The trailing 0xFF checks that a byte whose signed value is -1 comes through as data
        // rather than as end of stream.
        byte[] content = {1, 2, 3, 4, 5, (byte) 0xFF};
        Files.write(file.toPath(), content);
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        UsbInputStream in = new UsbInputStream(1, randomAccessFile, randomAccessFile.getChannel());
        assertArrayEquals(content, in.readAllBytes());
        in.close();
        assertFalse(randomAccessFile.getChannel().isOpen());
        // Reading throws because closing the stream closed the file as well as its channel.
        assertThrows(IOException.class, randomAccessFile::read);
    }
}
