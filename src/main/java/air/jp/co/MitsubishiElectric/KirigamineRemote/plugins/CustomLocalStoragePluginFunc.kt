/*
 * Saves single strings to, and reads groups of keys from, the "KirigamineRemote" SharedPreferences
 * file, which the geofence storage also uses.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

import android.content.Context

import org.json.JSONObject

object CustomLocalStoragePluginFunc {

    private var PREFS_NAME : String = "KirigamineRemote"

    /**
     * Saves are serialised on the object's monitor.
     */
    @Synchronized
    fun saveStringToLocalStorage(key: String, data: String, mContext: Context) {
        val settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, data)
        editor.commit()
    }

    fun getStringFromLocalStorage(keyArray: Array<out String>, mContext: Context):String
    {
        val settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var returnJson = JSONObject()
        // A missing key maps to "". For keys ["a","b"] with only "a" saved as "1", the result is
        // {"a":"1","b":""}.
        keyArray.map { it -> returnJson.put(it, settings.getString(it,"")) }
        return returnJson.toString()
    }
}
