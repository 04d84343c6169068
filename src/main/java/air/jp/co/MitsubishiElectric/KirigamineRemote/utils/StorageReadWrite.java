package air.jp.co.MitsubishiElectric.KirigamineRemote.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stores text in <filesDir>/<filename>.csv. Every write starts a new thread, so write calls return
 * before the data is on disk. mLock serialises access to the file.
 */
public class StorageReadWrite {
    static final String BR = System.getProperty("line.separator");
    private File file;
    private Object mLock = new Object();

    /**
     * file is assigned on a background thread under mLock.
     */
    public StorageReadWrite(final Context context, final String filename) {
        new Thread(() -> {
            synchronized (mLock) {
                File root = context.getFilesDir();
                file = new File(root, filename + ".csv");
            }
        }).start();
    }

    public void clearFile() {
        synchronized (mLock) {
            // Overwrites the file with an empty string.
            writeFile("", false);
        }
    }

    public void writeFile(final String str, final boolean append) {
        new Thread(() -> {
            // Nothing is written unless the external storage state is MEDIA_MOUNTED.
            if (isExternalStorageWritable()) {
                synchronized (mLock) {
                    // BufferedWriterおよびOutputStreamWriterはFileOutputStream のラッパーです。
                    // そのため、処理終了に連動して、同時にcloseされます。
                    try (FileOutputStream fos = new FileOutputStream(file, append);
                        OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                        BufferedWriter writer = new BufferedWriter(osw)) {
                            // writerに文字列を渡して書き込みを行う
                            writer.write(str);

                            // writerのbufferに書き込まれるストリームをflush
                            writer.flush();    
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Joins the entries with the line separator, one separator after each entry, then writes the
     * joined text.
     */
    public void writeFile(final ArrayList<String> array, final boolean append) {
        new Thread(() -> {
            StringBuilder builder = new StringBuilder();
            for (String str : array) {
                synchronized (mLock) {
                    builder.append(str);
                    builder.append(BR);
                }
            }
            writeFile(builder.toString(), append);
        }).start();
    }

    /**
     * Keeps at most maxLine lines by dropping the oldest. Example: 8 existing lines, str with 3
     * lines and maxLine 10 give removeLine 1, so the first line is dropped and 10 lines are
     * rewritten. With 7 existing lines, str is appended unchanged.
     */
    public void writeFile(final String str, final int maxLine) {
        new Thread(() -> {
            // An empty file still yields one empty element, so it counts as one line.
            ArrayList<String> array = csvFileArray();
            String[] beforeLines = str.split(BR);
    
            synchronized (mLock) {
                int totalLine = array.size() + beforeLines.length;
                int removeLine = totalLine - maxLine;
    
                if (removeLine > 0) {
                    // 上書きする
                    array.addAll(Arrays.asList(beforeLines));
                    array.subList(0, removeLine).clear();
                    writeFile(array, false);
                } else {
                    // 追記する
                    writeFile(str, true);
                }
            }
        }).start();
    }

    public String readFile() {
        if (isExternalStorageReadable()) {
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                // Reads the whole file into one buffer sized from file.length(). Returns "" when
                // storage is not readable or reading fails.
                byte[] buffer = new byte[(int) file.length()];
                bis.read(buffer);
                return new String(buffer, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public ArrayList<String> csvFileArray() {
        // split drops trailing empty strings, so a final line separator adds no element.
        return new ArrayList<>(Arrays.asList(readFile().split(BR)));
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    
    /* Checks if external storage is available to at least read */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
