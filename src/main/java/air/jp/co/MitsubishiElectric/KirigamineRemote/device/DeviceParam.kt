package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/**
 * Matching is exact, so only "ON" and "OFF" pass; lowercase, empty or anything else throws
 * IllegalStateException.
 */
fun String.OnOfftoBoolean(): Boolean {
    return when (this) {
        "ON" -> true
        "OFF" -> false
        else -> {
            throw IllegalStateException("ON,OFF以外の値：${this}")
        }
    }
}
