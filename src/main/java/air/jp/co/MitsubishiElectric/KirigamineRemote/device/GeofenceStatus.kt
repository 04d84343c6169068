/*
 * Looks up geofence states from their status strings, and pairs each state with an OnOffStatus
 * request through a map keyed by that string.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/********************************************
 * Geofenceの状態
 ********************************************/
enum class GeofenceStatus(val status:String,val req:OnOffStatus) {
	BOOT("BOOT",OnOffStatus.TESTRUN),			// 起動
	SUSPEND("SUSPEND",OnOffStatus.TESTRUN),		// 一時停止中
	DWELL("DWELL",OnOffStatus.ON),				// 自宅にいる
	OUT("OUT",OnOffStatus.OFF);					// 自宅にいない
	companion object {
		private val map = values().associateBy(GeofenceStatus::status)
		/**
		 * An unknown or differently cased string throws IllegalStateException rather than
		 * returning null.
		 */
		fun findByValue(status: String) = map[status] ?: throw IllegalStateException("異常")
	}
}
