/*
 * Holds the outcome of one HTTP call: an error kind, which starts as NoError, and the raw response
 * body, with helpers that read XML tag values from that body through Utils.getXmlData.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.utils

import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

class HttpResultObj {

    enum class Kind {
        NoError, NetWorkError, AuthenticationError, EtcError
    }

    var error: Kind = Kind.NoError
    var body: String = ""

    fun isSuccess(): Boolean {
        return error == Kind.NoError
    }

    fun isUnAuth(): Boolean {
        return error == Kind.AuthenticationError
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun getXmlData(tag: String): Array<String> {
        return Utils.getXmlData(body, tag)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun getXmlDataFirst(tag: String): String {
        // Returns an empty string when the tag has no match.
        return getXmlData(tag).getOrNull(0) ?: ""
    }
}
