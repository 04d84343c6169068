/*
 * Keeps a private text log in the app's files directory. writeLog appends one line per call.
 * readLog streams the file back line by line to a Cordova callback from a background thread. The
 * file can also be deleted, or copied under a timestamped name into the app's external Documents
 * directory. readLog and its worker thread share the isReading flag: while it is set, a second
 * read is turned away, and clearing it during a read stops any further lines from being posted.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

import android.app.Activity
import android.content.Context
import android.os.Environment
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult

private const val LOG_FILE_NAME = "log.txt"

object CustomLoggerPluginFunc {
    /*
    *　log書き込み
    */
    fun writeLog(message: String, activity: Activity) {
        // MODE_APPEND keeps earlier entries and creates the file on first use, so readLog and
        // copyLogFile find nothing until writeLog has run once.
        val fos = activity.openFileOutput(LOG_FILE_NAME, Context.MODE_APPEND)
        val writer = BufferedWriter(OutputStreamWriter(fos))
        writer.write(message)
        writer.newLine()
        // Closing the writer flushes the buffered text; without it the message could stay in
        // memory and never reach the file.
        writer.close()
        fos.close()
    }

    /**
     * Set on the caller's thread before the worker starts and cleared by the worker once every
     * line has been handed to the UI thread.
     */
    private var isReading = false

    /*
    *　log読み込み
    */
    fun readLog(activity: Activity, callbackContext: CallbackContext) {
        // read中で再read要求の場合、無視して抜ける
        if (isReading) return

        // read中に再呼び出ししないようフラグを立てておく
        isReading = true

        // ログ取得
        val filesDir = activity.filesDir
        val file = File(filesDir, LOG_FILE_NAME)

        // 読み込めるファイルがない場合、フラグを倒して処理をしないで抜ける
        if (!file.exists()) {
            isReading = false
            return
        }
        val runnable = object : Runnable {
            override fun run() {
                // forEachLine hands over each line without its line terminator, so each log entry
                // becomes one OK result.
                file.forEachLine {
                    // 中断要求があったら送信しない
                    if (!isReading) return@forEachLine

                    // ログ送信
                    activity.runOnUiThread(
                        Runnable {
                            // Results are built and sent on the UI thread, and they are posted in
                            // file order.
                            val pluginResult = PluginResult(PluginResult.Status.OK, it)

                            // 再度pluginResultを返すため、 setKeepCallback(boolean keepCallback) を true にする
                            pluginResult.setKeepCallback(true)
                            callbackContext.sendPluginResult(pluginResult);
                        }
                    )
                }

                // read 完了。read中フラグを倒して終了
                isReading = false
            }
        }
        // 非同期処理開始
        val thread = Thread(runnable)
        thread.start()
    }

    /*
    *　log file 削除
    */
    fun deleteLog(activity: Activity) {
        val filesDir = activity.filesDir
        val file = File(filesDir, LOG_FILE_NAME)

        // 削除するファイルない -> 何もしないで終わり
        if (!file.exists()) return
        file.delete()
    }

    /*
    *　log ファイルコピー
    */
    fun copyLogFile(activity: Activity) {
        // ログ取得
        val filesDir = activity.filesDir
        val file = File(filesDir, LOG_FILE_NAME)

        // 読み込めるファイルがない場合、処理をしないで抜ける
        if (!file.exists()) return

        try {
            val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss.SSS")
            val calendar         = Calendar.getInstance()
            val timeStamp        = simpleDateFormat.format(calendar.time)
            // The timestamp runs down to milliseconds, so each copy gets its own name; copyTo does
            // not overwrite by default, so a name clash throws and the empty catch leaves no copy.
            file.copyTo(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "log_${timeStamp}.txt"))
        }catch (e: Exception) {
        }
    }

}
