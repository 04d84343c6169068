/*
 * Opens a link in one of three ways: a plain ACTION_VIEW intent, a Custom Tab that prefers Chrome,
 * or an app deep link that falls back to openUrl when nothing can handle it. The object keeps no
 * state, so the calls are independent.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsIntent

object CustomBrowserPluginFunc {
    fun openUrl(urlLink: String, mActivity: Activity) {
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse(urlLink))
        mActivity.startActivity(browser)
    }
    fun openInAppUrl(urlLink: String, mActivity: Activity) {
        val uri = Uri.parse(urlLink)

        val builder = CustomTabsIntent.Builder()
        val customtab = builder.build()
        // Pins the tab to Chrome. If Chrome is missing, launchUrl throws ActivityNotFoundException
        // and the catch clears the package so another handler can open the link.
        customtab.intent.setPackage("com.android.chrome")
        try {
            customtab.launchUrl(mActivity, uri)
        } catch (ex: ActivityNotFoundException) {
            customtab.intent.setPackage(null)
            customtab.launchUrl(mActivity, uri)
        }
    }
    fun openApp(urlLink: String, mActivity: Activity) {
        val open =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(urlLink)
            )

        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // いずれかの‘action_view’インテントで処理可能なアクティビティがあるか確認
        val pm =
            mActivity.getPackageManager()
        // queryIntentActivities lists every activity able to handle the intent. An empty list
        // means no installed app claims the link.
        val activities =
            pm.queryIntentActivities(open, 0)
        val isIntentSafe = activities.size > 0
        if (!isIntentSafe) {
            openUrl(urlLink, mActivity)
        } else {
            mActivity.startActivity(open)
        }
    }
}
