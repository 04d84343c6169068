/*
 * Sends POST requests with CSV or XML bodies through one shared client that keeps cookies, and
 * maps each HTTP status to an HttpResultObj kind. Each request carries the stored id token as its
 * Authorization header. XML posts run on the IO dispatcher and retry up to MaxRetry times. On a
 * 401, they first renew the tokens through the OAuth refresh grant. CSV posts make a single
 * blocking attempt and return the body, or null when the post fails.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.utils

import air.jp.co.MitsubishiElectric.KirigamineRemote.Config
import air.jp.co.MitsubishiElectric.KirigamineRemote.Const

import android.content.Context
import android.util.Log

import com.eclipsesource.json.Json
import com.eclipsesource.json.JsonValue

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.JavaNetCookieJar

class HttpUtils() {

    /**
     * CSVリクエスト生成
     */
    private fun requestBuilderCsv(url: String, body: String): Request = run {
        Log.v(Const.HTTP_UTIL_LOG, "body:" + body)
        val MEDIA_TYPE = "text/csv; charset=utf-8".toMediaType()
        val b = body.toRequestBody(MEDIA_TYPE)
        // The token is read from storage each time a request is built, so a request built after
        // doTryRefreshToken carries the newly saved token.
        val idToken = Utils.getIdToken(Utils.getContext())

        Request.Builder().url(url)
            .addHeader("Content-Type", "text/csv")
            .addHeader("Accept", "text/csv")
            .addHeader("Authorization", idToken)
            .post(b)
            .build()
    }

    /**
     * XMLリクエスト生成
     */
    private fun requestBuilderXml(url: String, body: String): Request = run {
        Log.v(Const.HTTP_UTIL_LOG, "body:" + body)
        val MEDIA_TYPE = "application/xml; charset=utf-8".toMediaType()
        val b = body.toRequestBody(MEDIA_TYPE)
        // The token is looked up per build, as in the CSV builder.
        val idToken = Utils.getIdToken(Utils.getContext())

        Request.Builder().url(url)
            .addHeader("Content-Type", "application/xml")
            .addHeader("Accept", "application/xml")
            .addHeader("Authorization", idToken)
            .post(b)
            .build()
    }

    /**
     * HTTP通信共通処理
     */
    private fun httpCommon(request: Request): HttpResultObj {
        val res = HttpResultObj()
        try {
            val response = HttpClient.instance.newCall(request).execute()
            val code = response.code
            // Codes from 200 through 300 inclusive count as success. For example, 401 becomes
            // AuthenticationError and 500 becomes EtcError.
            res.error = if (200 > code || 300 < code) {
                // 失敗
                when (code) {
                    401 -> HttpResultObj.Kind.AuthenticationError
                    else -> HttpResultObj.Kind.EtcError
                }
            } else {
                // 成功
                HttpResultObj.Kind.NoError
            }
            // The body is kept even for failure codes. A missing body becomes an empty string.
            res.body = response.body?.string() ?: ""
        } catch (e: Exception) {
            // Any exception from executing the call or reading the body sets the kind to
            // NetWorkError. This includes an exception thrown after a status kind was already set.
            res.error = HttpResultObj.Kind.NetWorkError
        }
        Log.v(Const.HTTP_UTIL_LOG, "${res.error}")
        return res
    }

    /**
     * リフレッシュトークン更新処理
     */
    private fun refreshToken(context: Context = Utils.getContext()): HttpResultObj {
        // The values go through addEncoded, so they are sent as given, without further
        // URL-encoding.
        val refreshToken = Utils.getRefreshToken(context)

        // RequestBody
        val body: RequestBody = FormBody.Builder()
            .addEncoded("grant_type", "refresh_token")
            .addEncoded("client_id", Config.appClientId)
            .addEncoded("refresh_token", refreshToken)
            .build()

        // リクエストビルド
        val request:Request = Request.Builder().url("${Config.cognitoDomain}/oauth2/token")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("Accept", "application/json")
            .post(body)
            .build()

        // This request uses the same shared client and status mapping but has no Authorization
        // header.
        return httpCommon(request)
    }

    /**
     * HTTP/XML
     * POST処理
     */
    suspend fun httpPostXml(url: String, body: String, context: Context = Utils.getContext()): HttpResultObj {

        // The blocking calls run on the IO dispatcher, and the caller suspends until the result is
        // ready.
        return CoroutineScope(Dispatchers.IO).async {
            // リクエストビルド
            val request = requestBuilderXml(url, body)
            var res = httpCommon(request)
            // With MaxRetry = 1 there are at most two attempts. A 401 first triggers a token
            // refresh and then one rebuilt request. Any other failure, including NetWorkError, is
            // retried without a refresh.
            for (i in 0 until HttpClient.MaxRetry) {
                if (res.isSuccess()) {
                    // 正常終了 リトライ不要
                    break
                } else if (res.isUnAuth()) {
                    // 認証エラー トークン更新
                    doTryRefreshToken(context)
                }
                Log.v(Const.HTTP_UTIL_LOG, "リトライ実行：${i+1}")
                // リトライ
                res = httpCommon(requestBuilderXml(url, body))
            }
            // This is the result of the last attempt, which may still be a failure.
            res
        }.await()
    }

    /**
     * トークン更新・保存処理
     */
    private fun doTryRefreshToken(context: Context = Utils.getContext()) {
        // A failed refresh leaves the stored tokens untouched, and the retry goes ahead with the
        // old id token.
        val refreshResult = refreshToken(context)
        if (refreshResult.isSuccess()) {
           // トークン更新成功
            val json: JsonValue = Json.parse(refreshResult.body)
            if (json.isObject()) {
                // トークン保存
                val idToken = json.asObject().getString("id_token", "")
                val accessToken = json.asObject().getString("access_token", "")
                Utils.saveIdToken(idToken, context)
                Utils.saveAccessToken(accessToken, context)
            }
        }
    }

    /**
     * HTTP/CSV
     * POST処理
     */
    fun httpPostCsv(url: String, body: String): String? {
        // リクエストビルド
        val request = requestBuilderCsv(url, body)
        // This makes a single attempt with no token refresh or retry, and it blocks the calling
        // thread.
        val res = httpCommon(request)
        Log.v(Const.HTTP_UTIL_LOG, res.body)
        if (res.isSuccess()) {
            // Null stands for both HTTP errors and network failures.
            return res.body
        } else return null
    }

    /**
     * Cookie対応のOkHttpClient保持
     */
    object HttpClient {
        /**
         * This is the number of extra attempts httpPostXml makes after the first one.
         */
        const val MaxRetry = 1
        /**
         * The client is built once, on first access to HttpClient, and every HttpUtils instance
         * shares it, so cookies persist across requests.
         */
        val instance: OkHttpClient = createOkHttpClient()
        private fun createOkHttpClient(): OkHttpClient {
            val cookieManager = CookieManager()
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            // This also installs the manager as the process-wide default CookieHandler, so other
            // java.net users share the same cookie store.
            CookieHandler.setDefault(cookieManager)
            val cookieJar = JavaNetCookieJar(cookieManager)
            return OkHttpClient().newBuilder().cookieJar(cookieJar).build()
        }
    }
}
