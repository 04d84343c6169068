/*
 * Power states, each paired with the two-character code found in the status replies.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/**
 * 電源状況の種別
 */
enum class OnOffStatus(var status: String) {
    OFF("00"),              // 電源OFF
    ON("01"),               // 電源ON
    TESTRUN("02")           // 試験運転
}
