/*
 * Converts between bytes and text for display and sending, using an integer type code from Global
 * to pick hex with a space between bytes or text in GBK, UTF-8 or ASCII. getArrayData turns user
 * input into bytes, checking hex input and showing a toast on a mismatch. getStringData and
 * getStringDataLen turn received bytes back into text, the latter capped at 1024 bytes.
 * getSpeedStr formats a byte rate with a unit.
 */
package cn.zenmerel.networkdebug.Utils;

import android.content.Context;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public class FormatUtil {
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * bytesToHexString()将bytes数组转换为16进制字符串，如bytes数组{48,49} -> 字符串"30 31"
     */
    public static String bytesToHexString(byte[] bytes){
        if(bytes == null || bytes.length == 0) return "";

        //高速拼装字符串
        StringBuilder stringBuilder = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masking first keeps the high-nibble index in 0..15: byte -1 becomes 255 and prints
            // as FF.
            int v = bytes[i] & 0xFF; //byte数据存储时为二进制补码，将负数正确转换为int数据
            stringBuilder.append(HEX_CHARS[v >> 4]);
            stringBuilder.append(HEX_CHARS[v & 0xF]);
            if (i < bytes.length - 1) stringBuilder.append(" "); //数值间加空格
        }

        return stringBuilder.toString();
    }

    /**
     * hexStringToBytes()将16进制字符串转换为bytes数组，如字符串"3031"->bytes数组{48,49}
     */
    public static byte[] hexStringToBytes(String s){
        if(s == null || s.equals("")) return null;

        s = s.toLowerCase();//大写字符转换为小写

        byte[] data = new byte[s.length() >> 1];
        int index = 0;
        for(int i = 0; i < s.length(); i++){
            // Each pass consumes two characters, and the loop stops once fewer than two remain, so
            // an odd trailing digit is dropped: "303" gives {0x30}.
            if(index >= s.length() - 1){
                return data;
            }

            int h_val = Character.digit(s.charAt(index), 16);
            int l_val = Character.digit(s.charAt(index + 1), 16);
            byte val = (byte) ((h_val & 0xFFF) << 4 | (l_val & 0xFFF));
            data[i] = val;
            index += 2;
        }
        return data;
    }

    /**
     * getArrayData()将字符串数据转换为 Hex、GBK、UTF-8等字节数据
     */
    public static byte[] getArrayData(String value, int type, Context context) throws UnsupportedEncodingException {
        byte[] data = null;

        if(type == Global.HEX){ //Hex
            if(!value.matches(Global.HEX_RULE)){
                ToastUtil.show(context, context.getResources().getString(R.string.not_match_hex));
                // Hex input that fails the rule yields null after the toast, and a type code
                // matching no branch also returns null.
                return null;
            }
            data = FormatUtil.hexStringToBytes(value);

        }else if(type == Global.GBK){ //GBK
            data = value.getBytes("GBK");

        }else if(type == Global.UTF){ //UTF-8
            data = value.getBytes("UTF-8");

        }else if(type == Global.ASCII){ //ASCII
            data = value.getBytes("ASCII");
        }

        return data;
    }

    /**
     * getStringData()将字节数据转换为 Hex、GBK、UTF-8等编码字符串数据
     */
    public static String getStringData(byte[] data, int type) throws UnsupportedEncodingException {
        String value = null;
        if(type == Global.HEX){ //Hex
            value = bytesToHexString(data);

        }else if(type == Global.GBK){ //GBK
            value = new String(data, "GBK");

        }else if(type == Global.UTF){ //UTF-8
            value = new String(data, "UTF-8");

        }else if(type == Global.ASCII){ //ASCII
            value = new String(data, "ASCII");
        }
        return value;
    }

    /**
     * getStringDataLen()将字节数据转换为 Hex、GBK、UTF-8等编码字符串数据
     */
    public static String getStringDataLen(byte[] data, int off, int len, int type) throws UnsupportedEncodingException {
        if (data == null || len < 0 || off < 0 || off >= data.length) return null;

        // Clamps len to the bytes after off: length 10, off 4 and len 100 give len 6. An off
        // outside the array or a negative len has already returned null above.
        if (len > data.length - off)
            len = data.length - off;

        // Only the first 1024 bytes are converted, with a Chinese notice in front saying the data
        // is too long.
        if(len > 1024){ //数据过长，显示前1024字节数据
            byte[] tmp_data = new byte[1024];
            System.arraycopy(data, off, tmp_data, 0, 1024);
            return " 数据过长，显示前1024字节数据：" + getStringData(tmp_data, type);
        }else{
            byte[] tmp_data = new byte[len];
            System.arraycopy(data, off, tmp_data, 0, len);
            return getStringData(tmp_data, type);
        }
    }

    /**
     * 获取网络流速字符串
     */
    public static String getSpeedStr(long speed){
        // Integer division picks the largest unit whose value is at least one, then float division
        // keeps the fraction: 1536 gives "1.50KB/S". Below 1024, the raw count prints with "B/s".
        if(speed / 1024 / 1024 / 1024 >= 1)
            return decimalFormat.format((float)speed / 1024 / 1024 / 1024) + "GB/S";

        if(speed / 1024 / 1024 >= 1)
            return decimalFormat.format((float)speed / 1024 / 1024) + "MB/S";

        if(speed / 1024 >= 1)
            return decimalFormat.format((float)speed / 1024) + "KB/S";

        return speed + "B/s";
    }
}
