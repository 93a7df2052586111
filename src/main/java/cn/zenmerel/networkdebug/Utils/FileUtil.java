/*
 * Stores and reads raw bytes in files for the app. Writes append under one of two folders in the
 * app's external files area, chosen by a type code, while reads and size queries open their path
 * exactly as given. Each call opens and closes its own stream, so no state is kept between calls.
 */
package cn.zenmerel.networkdebug.Utils;

import android.content.Context;

import cn.zenmerel.networkdebug.Global.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static final String FolderRecord = "Record";
    private static final String FolderLog = "Log";

    /**
     * type: 类型，0：文件夹Record，1：文件夹Log
     * writeDataToFile() 将数据写入到文件
     */
    public static void writeDataToFile(int type, String path, byte[] data, Context context){
        // Null inputs make the call a silent no-op, and I/O failures below are only printed, so
        // the caller gets no signal that nothing was written.
        if (path == null || context == null || data == null) return;
        File folder = null;

        if(type == Global.RECORD)
            folder = context.getExternalFilesDir(FolderRecord);//获取私有目录 外部存储器
        else if(type == Global.LOG)
            folder = context.getExternalFilesDir(FolderLog);

        if(!folder.exists()) folder.mkdirs();

        // path is resolved inside the chosen folder, so here it is a file name or sub-path, unlike
        // readDataFromFile, which opens its path as given.
        File file = new File(folder, path);

        try {
            if(!file.exists())
                file.createNewFile();

            // Append mode, so repeated calls extend the same file instead of replacing it. The
            // stream is closed even when a write fails.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(data);
                fos.flush();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * readDataFromFile() 读取文件中data_len个字节数据，从offset开始
     */
    public static byte[] readDataFromFile(String path, long offset, int data_len, Context context){
        if (path == null || context == null)
            return null;

        File file = new File(path);
        if (!file.exists())
            return null;

        byte[] data = new byte[data_len];

        // The stream is closed on every return and on an I/O error.
        try (FileInputStream fis = new FileInputStream(file)) {

            long skipByte = fis.skip(offset);
            if (skipByte != offset)
                return null;

            // A single read may return fewer than data_len bytes. -1 at end of file gives null,
            // and a short count is trimmed below: asking for 100 bytes with 40 left returns a
            // 40-byte array.
            int readLen = fis.read(data,0,data_len);
            fis.close();

            if(readLen < 0)
                return null;

            if(readLen < data_len){ //读到的数据长度不足data_len
                byte[] _data = new byte[readLen];
                System.arraycopy(data, 0, _data, 0, readLen);
                return _data;
            } else return data;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long getFileSize(String path, Context context){
        if (path == null || context == null)
            return -1;

        File file = new File(path);

        if (!file.exists())
            return -1;

        return file.length();
    }
}
