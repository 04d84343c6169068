/*
 * Stores GPS settings in the app's "KirigamineRemote" SharedPreferences, the same file
 * CustomLocalStoragePluginFunc uses, so keys are shared. saveGpsDataToLocalStorage AES-encrypts
 * and Base64-encodes before saving, and getHomeCoordinateFromLocalStorage decrypts the stored home
 * coordinates on the way out. encrypt and decrypt use one fixed key, so only values written
 * through encrypt can be read back.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

import air.jp.co.MitsubishiElectric.KirigamineRemote.Const

import android.content.Context
import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object CustomGeofencePluginFunc {
    private var PREFS_NAME : String = "KirigamineRemote"
    /**
     * A fixed key built from the bytes of a constant string, shared by encrypt and decrypt.
     */
    private val key = SecretKeySpec("PLACEHOLDER_KEY!".toByteArray(), "AES")
    fun saveStringToLocalStorage(key: String, data: String, context: Context): Boolean
    {
        val settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, data)
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit()
    }
    fun getGPSDataFromLocalStorage(key: String, context: Context):String
    {
        val settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as "". Putting the value into a JSONObject and reading it back
        // returns the stored string unchanged.
        var returnJson = JSONObject().put(key, settings.getString(key,""))
        return returnJson.getString(key)
    }
    fun getHomeCoordinateFromLocalStorage(context: Context):JSONObject
    {
        val settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Each coordinate goes through decrypt, so a value that cannot be decrypted appears as "".
        return JSONObject()
            .put("homeLatitude", decrypt(settings.getString(Const.HOME_LOCATION_LAT_KEY,"")))
            .put("homeLongitude",decrypt(settings.getString(Const.HOME_LOCATION_LNG_KEY,"")))
    }
    fun saveGpsDataToLocalStorage(allGpsSettingInfo: String, context: Context)
    {
        val encryptedAllGpsSettingInfo = encrypt(allGpsSettingInfo)
        saveStringToLocalStorage(Const.GPS_DATA_KEY,encryptedAllGpsSettingInfo,context)
    }

    fun encrypt(message: String): String {
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        var encryptedBytes: ByteArray = byteArrayOf(0)
        try {
            encryptedBytes = cipher.doFinal(message.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Both encrypt and decrypt use Base64.DEFAULT, which may add line breaks, so the stored
        // text decodes back to the same bytes.
        return String(Base64.encode(encryptedBytes, Base64.DEFAULT))
    }
    fun decrypt(message: String?): String {
        // A null message skips decryption. Null input and a failed doFinal both end at the ""
        // return.
        if (message is String) {
            val cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.DECRYPT_MODE, key)
            var encryptedMessage = Base64.decode(message.toByteArray(), Base64.DEFAULT)
            try {
                return String(cipher.doFinal(encryptedMessage))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return ""
    }

}
