/*
 * Wraps Android OS services for the plugin layer: a full wake lock that keeps the screen on,
 * runtime permission checks and requests, the battery-optimization exemption prompt, and the
 * Firebase instance token. The permission and battery checks cast the given Activity to
 * MainActivity and use its permissionList, flags and request codes. Both request paths clear a
 * flag on that activity, spin on the calling thread until its getter reports true, and only then
 * read the result the activity stored. startKeepScreen must run before endKeepScreen, because the
 * lock field is set only there.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

object CustomOSSettingPluginFunc {
    /**
     * Set only by startKeepScreen. Each call releases the lock it replaces, so endKeepScreen
     * releases the only one held.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * A lock still held from an earlier call is released first, so repeated calls never stack
     * locks. FULL_WAKE_LOCK keeps the screen and keyboard backlight on at full brightness while it
     * is held.
     */
    fun startKeepScreen(context: Context) {
        val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (::wakeLock.isInitialized && wakeLock.isHeld) wakeLock.release()
        wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK,
            "MyApp::MyWakelockTag"
        )
        wakeLock.acquire()
    }

    fun endKeepScreen() {
        // Throws if startKeepScreen was never called, because the lateinit field is still unset.
        wakeLock.release()
    }

    fun shouldShowRequestPermissionRationale(mActivity: Activity, permission: String): Boolean {
        // Android versions below 6 have no runtime permissions, so no rationale is needed there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivity.shouldShowRequestPermissionRationale(permission)
        } else {
            false
        }
    }

    /**
     * Returns true only if every listed permission that appears in permissionList is granted or
     * becomes granted; listed permissions missing from permissionList are passed over. For
     * example, with ACCESS_FINE_LOCATION ungranted on Android 10, it requests fine and background
     * location together under that entry's requestCode, waits, and returns false if the entry's
     * permission flag is then false.
     */
    fun checkPermission(mActivity: Activity, list: ArrayList<String>): Boolean {
        //Android6未満は常にtrue
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }

        for (permission in list) {
            //MainActivityのpermissionListから該当するパーミッションを探す
            for (permissionItem in (mActivity as MainActivity).permissionList) {
                //配列のpermissionListの中で許可状態が要求されたパーミッションが許可状態か否かをチェック
                if (permission == permissionItem.manifest) {
                    //未許可の場合のみ許可を要求する
                    if (ContextCompat.checkSelfPermission(
                            mActivity, permissionItem.manifest
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        //Android10で位置情報の場合はバックグラウンド位置情報も併せて要求する
                        val p: Array<String> =
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                                arrayOf(
                                    permissionItem.manifest, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                )
                            } else {
                                arrayOf(permissionItem.manifest)
                            }
                        //ダイアログにて許可されなかった場合、許可ダイアログを表示
                        ActivityCompat.requestPermissions(
                            mActivity, p, permissionItem.requestCode
                        )
                        //チェックし終わったフラグを速攻で折る
                        mActivity.isCheckPermission = false

                        //ダイアログ表示にて選択待ち状態
                        while (true) {
                            // Blocks until the activity sets the flag back to true. Clearing the
                            // flag just above keeps an earlier answer from ending this wait.
                            val isLoop = mActivity.getIsCheckPermission()
                            if (isLoop) {
                                break
                            }
                        }

                        //許可されなかった場合はfalseを返す
                        if (!permissionItem.permission) {
                            return false
                        }
                    }
                    // Stops at the first matching entry, so later duplicates in permissionList are
                    // never checked.
                    break
                }
            }
        }
        return true
    }

    /**
     * Uses the same matching as checkPermission but never shows a dialog. It returns false at the
     * first listed permission that is denied, and true for an empty list or for permissions
     * missing from permissionList.
     */
    fun checkPermissionWithoutRequestPermission(mActivity: Activity, list: ArrayList<String>): Boolean {
        //Android6未満は全部に許可を与える
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }

        for (permission in list) {
            for (permissionItem in (mActivity as MainActivity).permissionList) {
                if (permission == permissionItem.manifest) {
                    if (ContextCompat.checkSelfPermission(
                            mActivity, permissionItem.manifest
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        //未許可のものがあればfalse
                        return false
                    }
                    break
                }
            }
        }
        return true
    }

    /**
     * Returns true when the app is already exempt from battery optimization. Otherwise it opens
     * the system dialog for this package, waits for isCheckDozeMode, and returns the activity's
     * isDozeMode.
     */
    fun checkDozeMode(mContext: Context, mActivity: Activity): Boolean {
        //ms以前なら常にtrue
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        //現在のバッテリー最適化状態を取得
        val powerManager = mContext.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        //このアプリがバッテリー最適化の例外になっているか
        val isIgnoringBatteryOptimizations =
                powerManager.isIgnoringBatteryOptimizations(mContext.packageName)

        //現在適用されているならfalse.適用されていないならtrue.取り合えず強制的に問い合わせる。
        if (!isIgnoringBatteryOptimizations) {
            //表示するダイアログを設定
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(
                    Uri.parse("package:${mContext.packageName}")
            )

            //ダイアログ表示
            (mActivity as MainActivity).startActivityForResult(
                    intent, mActivity.MY_IGNORE_OPTIMIZATION_REQUEST, null
            )

            //フラグが立つまで待機
            mActivity.isCheckDozeMode = false
            // Spins until the activity reports the dialog result. Clearing the flag first keeps a
            // result from an earlier prompt from ending the wait.
            while (true) {
                val isLoop = mActivity.getIsCheckDozeMode()
                if (isLoop) {
                    break
                }
            }
            if (!mActivity.isDozeMode) {
                return false
            }
        }
        return true
    }

    //デバイストークンを取得
    fun getDeviceToken(onResult: (deviceToken: String) -> Unit, onError: (message: String) -> Unit) {
        // Returns at once; a callback runs later, when the task completes, and onResult receives
        // the token on success.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                OnSuccessListener<InstanceIdResult> {
                    onResult(it.getToken())
                }).addOnFailureListener {
            Log.d("GET_TOKEN", it.message ?: "")
            // The failure detail goes only to the log; callers always receive the fixed code
            // GET_TOKEN_FAIL.
            onError("GET_TOKEN_FAIL")
        }
    }
}
