package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/********************************************
 * GPS機能のパラメータ
 ********************************************/
data class GPSParam(
	var areaRadius:Int = 500,						// エリア半径
	var returnHomeSet:Boolean = false,				// お帰りモード設定
	var returnHomeAction:GPSONOFFActionStatus = GPSONOFFActionStatus.NotifyOnly,	// 動作設定
	var returnHomeOnMode:ModeType = ModeType.COOL,	// 入モード
	var returnHomeCoolTemperature:Int = 300,		// 入冷房設定温度
	var returnHomeWarmTemperature:Int = 200,		// 入暖房設定温度
	var returnHomeCoolTemperatureConditional:Boolean = true,  // 屋内外判別設定-入冷房設定温度
	var returnHomeWarmTemperatureConditional:Boolean = true,  // 屋内外判別設定-入暖房設定温度
	var goOutSet:Boolean = false,					// お出かけ検知設定
	var goOutAction:GPSONOFFActionStatus = GPSONOFFActionStatus.NotifyOnly		// 動作設定
)
