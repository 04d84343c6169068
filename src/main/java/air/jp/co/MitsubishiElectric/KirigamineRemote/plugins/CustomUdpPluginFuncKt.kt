@file:JvmName("CustomUdpPluginFuncKt")

package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

private const val time = 2000
private const val receives_size = 10
/**
 * Discovery payload read by doStartDiscoverNetworkByUDP; other classes set it.
 */
var mMessage: String = ""
