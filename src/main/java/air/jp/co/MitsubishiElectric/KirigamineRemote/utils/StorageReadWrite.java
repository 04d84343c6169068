/*
 * Keeps a line-based text file in app-private storage, with an optional cap that rewrites the file
 * without its oldest lines. Every instance shares one static single-thread executor, so writes to
 * all files are queued together. A call made on that thread runs inline instead of queueing; this
 * lets the capped write read, trim and rewrite inside one queued task without waiting on itself.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores text in <filesDir>/<filename>.csv. Every write runs on one writer thread, in the order of
 * the calls, so write calls return before the data is on disk; readFile waits for the writes asked
 * for before it. mLock serialises access to the file.
 */
public class StorageReadWrite {
    static final String BR = System.getProperty("line.separator");
    /**
     * Recorded by the thread factory so inOrder and readFile can tell they are already on the
     * writer; without that check, a queued task calling readFile would submit to its own thread
     * and block forever.
     */
    private static Thread writerThread;
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> writerThread = new Thread(r));
    private File file;
    /**
     * One lock per instance, so two instances on the same filename do not exclude each other
     * through it; they are ordered only because they share the writer thread.
     */
    private Object mLock = new Object();

    public StorageReadWrite(final Context context, final String filename) {
        File root = context.getFilesDir();
        // Example: filename "log" gives <filesDir>/log.csv.
        file = new File(root, filename + ".csv");
    }

    /** Runs task after the writes already asked for; on the writer thread itself, at once. */
    private static void inOrder(Runnable task) {
        if (Thread.currentThread() == writerThread) {
            task.run();
        } else {
            WRITER.execute(task);
        }
    }

    public void clearFile() {
        synchronized (mLock) {
            // Writing an empty string in overwrite mode truncates the file to zero bytes.
            writeFile("", false);
        }
    }

    public void writeFile(final String str, final boolean append) {
        inOrder(() -> {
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
                    // Failures are printed and swallowed; the caller has already returned and
                    // never learns of them.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each element is followed by BR, so ["a","b"] is written as "a"+BR+"b"+BR; the inner
     * writeFile runs inline because this task is already on the writer thread.
     */
    public void writeFile(final ArrayList<String> array, final boolean append) {
        inOrder(() -> {
            StringBuilder builder = new StringBuilder();
            for (String str : array) {
                synchronized (mLock) {
                    builder.append(str);
                    builder.append(BR);
                }
            }
            writeFile(builder.toString(), append);
        });
    }

    public void writeFile(final String str, final int maxLine) {
        inOrder(() -> {
            // An empty or missing file still yields one empty element, so it counts as one line
            // here.
            ArrayList<String> array = csvFileArray();
            String[] beforeLines = str.split(BR);
    
            synchronized (mLock) {
                int totalLine = array.size() + beforeLines.length;
                // Example: 3 existing lines, str "d"+BR+"e" (2 lines), maxLine 4 gives total 5 and
                // removes 1, so the first line is dropped and 4 lines are rewritten.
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
        });
    }

    public String readFile() {
        if (Thread.currentThread() != writerThread) {
            try {
                // Queues the read behind all earlier writes and blocks until it finishes, so
                // callers see their own writes; any failure, including a missing file, gives "".
                return WRITER.submit(this::readFile).get();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            // Reads the whole file into one buffer sized from file.length(). Returns "" when
            // reading fails.
            byte[] buffer = new byte[(int) file.length()];
            bis.read(buffer);
            return new String(buffer, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public ArrayList<String> csvFileArray() {
        // String.split drops trailing empty strings, so a final separator adds no empty element.
        return new ArrayList<>(Arrays.asList(readFile().split(BR)));
    }
}
