/*
 * Checks FileUtil against real files in the app's external Record folder: writes to one name
 * append, ranged reads stop at the end of the file, and a missing file gives null and size -1.
 */
package cn.zenmerel.networkdebug.Utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writesAppendAndReadsReturnTheRangeOrTheShortTail() {
        FileUtil.writeDataToFile(0, "f.txt", "0123456789".getBytes(StandardCharsets.US_ASCII), context);
        // The second write appends: 10 + 2 bytes give size 12 and content "0123456789AB".
        FileUtil.writeDataToFile(0, "f.txt", "AB".getBytes(StandardCharsets.US_ASCII), context);
        String path = new File(context.getExternalFilesDir("Record"), "f.txt").getPath();

        assertEquals(12, FileUtil.getFileSize(path, context));
        assertArrayEquals("456".getBytes(StandardCharsets.US_ASCII), FileUtil.readDataFromFile(path, 4, 3, context));
        // Asking for 100 bytes from offset 10 returns only the 2 bytes left, "AB".
        assertArrayEquals("AB".getBytes(StandardCharsets.US_ASCII), FileUtil.readDataFromFile(path, 10, 100, context));
        // Offset 12 equals the size, so no byte remains and the result is null rather than an
        // empty array.
        assertNull(FileUtil.readDataFromFile(path, 12, 5, context));
    }

    @Test
    public void aMissingFileReadsNothingAndHasNoSize() {
        String path = new File(context.getExternalFilesDir("Record"), "missing.txt").getPath();
        assertNull(FileUtil.readDataFromFile(path, 0, 10, context));
        assertEquals(-1, FileUtil.getFileSize(path, context));
    }
}
