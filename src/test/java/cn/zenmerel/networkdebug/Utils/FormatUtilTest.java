/*
 * Checks FormatUtil's conversions between bytes and text for the HEX, GBK, UTF and ASCII formats,
 * its length-limited display and its speed strings. Hex input must be whole pairs of hex digits
 * with nothing else; anything refused returns null and shows a toast.
 */
package cn.zenmerel.networkdebug.Utils;

import android.content.Context;
import android.os.Looper;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hexTakesWholeDigitPairsAndRefusesAnythingElseWithAToast() throws Exception {
        // "aB" parses to 0xAB, so digits are read in either case, while output is upper case with
        // single spaces between bytes.
        assertArrayEquals(new byte[]{0x30, 0x31, (byte) 0xAB, (byte) 0xFF}, FormatUtil.getArrayData("3031aBFF", Global.HEX, context));
        assertEquals("30 31 AB FF", FormatUtil.getStringData(new byte[]{0x30, 0x31, (byte) 0xAB, (byte) 0xFF}, Global.HEX));

        String message = context.getString(R.string.not_match_hex);
        // Refused in turn: an odd digit count, a non-hex letter, a space (although output uses
        // spaces), and a non-digit sign.
        for (String refused : new String[]{"303", "3G", "30 31", "3|"}) {
            // Resetting before each input means the toast checked belongs to that input alone; the
            // looper is then run so the posted toast is shown.
            ShadowToast.reset();
            assertNull(refused, FormatUtil.getArrayData(refused, Global.HEX, context));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(refused, message, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void textFormatsRoundTrip() throws Exception {
        byte[] gbk = {(byte) 0xD6, (byte) 0xD0, (byte) 0xCE, (byte) 0xC4};
        assertArrayEquals(gbk, FormatUtil.getArrayData("中文", Global.GBK, context));
        assertEquals("中文", FormatUtil.getStringData(gbk, Global.GBK));

        byte[] utf = {(byte) 0xE4, (byte) 0xB8, (byte) 0xAD, (byte) 0xE6, (byte) 0x96, (byte) 0x87};
        assertArrayEquals(utf, FormatUtil.getArrayData("中文", Global.UTF, context));
        assertEquals("中文", FormatUtil.getStringData(utf, Global.UTF));

        // A character ASCII cannot hold becomes '?' when encoded.
        assertArrayEquals(new byte[]{'A', 'z', '?'}, FormatUtil.getArrayData("Az中", Global.ASCII, context));
        assertEquals("Az", FormatUtil.getStringData(new byte[]{'A', 'z'}, Global.ASCII));
    }

    @Test
    public void lengthLimitedTextClipsToTheDataAndCutsAtThe1024thByte() throws Exception {
        byte[] ten = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Offset 4 with length 20 on 10 bytes clips to the 6 bytes left, 04 to 09.
        assertEquals("04 05 06 07 08 09", FormatUtil.getStringDataLen(ten, 4, 20, Global.HEX));
        // Offset 10 equals the array length, so nothing remains and the result is null.
        assertNull(FormatUtil.getStringDataLen(ten, 10, 1, Global.HEX));

        byte[] big = new byte[1025];
        Arrays.fill(big, (byte) 'a');
        String first1024 = new String(big, 0, 1024, "ASCII");
        assertEquals(first1024, FormatUtil.getStringDataLen(big, 0, 1024, Global.ASCII));
        // Exactly 1024 bytes are shown as they are; 1025 get a notice in front and are cut to the
        // first 1024.
        assertEquals(" 数据过长，显示前1024字节数据：" + first1024, FormatUtil.getStringDataLen(big, 0, 1025, Global.ASCII));
    }

    @Test
    public void speedTakesTheLargestUnitReachingOne() {
        assertEquals("1023B/s", FormatUtil.getSpeedStr(1023));
        // 1536 / 1024 = 1.5 gives "1.50KB/S"; 1023 stays below one KB and so is shown in bytes.
        assertEquals("1.50KB/S", FormatUtil.getSpeedStr(1536));
        // 5 × 512 × 1024 = 2621440 bytes, which is 2.5 × 1024², so MB is the largest unit reaching
        // one.
        assertEquals("2.50MB/S", FormatUtil.getSpeedStr(5L * 512 * 1024));
        assertEquals("3.00GB/S", FormatUtil.getSpeedStr(3L * 1024 * 1024 * 1024));
    }
}
