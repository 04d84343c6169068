/*
 * Five mutable boolean flags with no defaults, so each construction must supply all five.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

data class Decode08ValueFlag (
    var dehum: Boolean,
    var powerSaving: Boolean,
    var buzzer: Boolean,
    var windAndWindBreak: Boolean,
    var notificationForRemoteControlNavigation: Boolean
)
