/*
 * Sends UDP datagrams on the local network in two ways. One is a one-shot probe of given addresses
 * that reports whether any reply matches a known serial. The other broadcasts a discovery message
 * through MainActivity's socket. The broadcast target is derived from the Wi-Fi DHCP address and
 * the IPv4 prefix length of the interface holding it, both kept in DhcpInfo's little-endian int
 * layout, with the first octet in the low byte.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity
import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import org.json.JSONException

/**
 * Each receive waits at most this long, so a probe of n addresses can take up to n × 2 s when no
 * matching reply arrives.
 */
private const val RECEIVE_TIMEOUT_MILLIS = 2000
/**
 * Replies are read into a buffer of this many bytes and compared whole, so a serial matches only
 * when its bytes fill all 10. A shorter reply leaves trailing zero characters in the string.
 */
private const val RECEIVE_SIZE = 10
/**
 * Message broadcast by doStartDiscoverNetworkByUDP; it must be set before that call.
 */
var mMessage: String = ""

object CustomUdpPluginFunc {

    // 外部操作の応答確認
    fun detectOutsideOperation(serialArray: Array<String>, addressArray: Array<String>, port: Int): String {
        // Returns "true" or "false" as text. All probes are sent before any reply is read, and
        // then up to one reply per address is awaited; a timeout or other receive failure uses up
        // one of those turns. Only a JSONException maps to "false" here; an error while creating
        // the socket reaches the caller.
        return try {
            // 受信結果
            var isSuccess = false
            // ソケット生成
            val socket = DatagramSocket()
            socket.soTimeout = RECEIVE_TIMEOUT_MILLIS

            try {
                for (address in addressArray) {
                    // An address that cannot be resolved or sent to is skipped, and the rest are
                    // still queried.
                    try {
                        // ソケット送信
                        val buf = "MAC888".toByteArray()
                        val sendPacket = DatagramPacket(
                                buf, buf.size, (InetAddress.getByName(address)), port
                        )
                        socket.send(sendPacket)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                for (i in addressArray.indices) {
                    // 受信データ数
                    val recBuf = ByteBuffer.allocate(RECEIVE_SIZE).array()
                    // ソケット受信
                    val receivePacket = DatagramPacket(recBuf, recBuf.size)
                    try {
                        // 受信確認
                        socket.receive(receivePacket)

                        val s = String(recBuf)
                        // The sender is not checked: any reply whose text equals one of the
                        // serials ends the wait with a match.
                        if (serialArray.contains(s)) {
                            // 外部操作有り
                            isSuccess = true
                            break
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                }
            } catch (e: Exception) {
            } finally {
                // Runs on every path out of the loops, including errors swallowed by the catch
                // above.
                socket.close()
            }
            // 返
            isSuccess.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            "false"
        }
    }

    /**
     * Broadcasts whatever mMessage holds at the moment of the call.
     */
    fun doStartDiscoverNetworkByUDP(activity: Activity, context: Context) {
        startDiscoverNetworkByUDP(mMessage, activity, context)
    }

    // UDPによるエリアディスカバリー
    fun startDiscoverNetworkByUDP(message: String, activity: Activity, mContext: Context) {
        // Sends the message bytes to the Wi-Fi broadcast address on MainActivity.UDP_PORT through
        // the activity's shared rsSocket. If that socket is null, nothing is sent and no error is
        // raised.
        try {
            val data = message.toByteArray()
            val dp: DatagramPacket = DatagramPacket(
                    data, data.size, (Inet4Address.getByAddress(getWifiBroadcastIP(mContext))), MainActivity.UDP_PORT
            )
            (activity as MainActivity).rsSocket?.send(dp)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    //UDP送信先のアドレス取得(ブロードキャスト)
    private fun getWifiBroadcastIP(mContext: Context): ByteArray {
        //返すアドレスを格納する配列(255で初期化する)
        var broadcastAddress: ByteArray = byteArrayOf(-0x1, -0x1, -0x1, -0x1)
        val wifiMng = mContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        //ネットワークアドレスを取得
        val dhcpInfo = wifiMng.dhcpInfo
        if (dhcpInfo != null) {
            //subnetMaskを取得
            val subnetMask = getSubnetMask(wifiMng)

            //IPアドレスとサブネットマスクからブロードキャストアドレスを取得(IPアドレスの2進数)
            val broadcastIP = dhcpInfo.ipAddress and subnetMask or subnetMask.inv()

            for (k in 0..3) {
                broadcastAddress[k] = (broadcastIP shr k * 8).toByte()
            }
            Log.d("CustomUdpPluginFunc", "dhcpInfo.ipAddress: " + dhcpInfo.ipAddress.toString())
            Log.d("CustomUdpPluginFunc", "dhcpInfo.netmask: " + dhcpInfo.netmask.toString())
            Log.d("CustomUdpPluginFunc", "dhcpInfo.subnetMask: $subnetMask")
        } else {
            Log.d("CustomUdpPluginFunc", "getWifiBroadcastIP() error")
        }
        // Kotlin bytes are signed, so octets above 127 print as negative numbers here; for
        // example, 255 prints as -1.
        Log.d(
                "CustomUdpPluginFunc", "broadcastAddress: " + broadcastAddress[0] + "." + broadcastAddress[1] + "." + broadcastAddress[2] + "." + broadcastAddress[3]
        )
        return broadcastAddress
    }

    //サブネットマスクを2進数に変換したものを取得
    private fun getSubnetMask(wifiMng: WifiManager): Int {
        // Stays 0 if no IPv4 interface address is found, which makes the mask 0 and the broadcast
        // address 255.255.255.255.
        var netPrefixLength = 0
        val dhcpInfo = wifiMng.dhcpInfo
        try {
            val ip = dhcpInfo.ipAddress
            val ipAddress = ByteArray(4)
            for (k in 0..3) {
                // Rebuilds the address bytes from the little-endian int so the interface holding
                // the address can be looked up.
                ipAddress[k] = (ip shr k * 8).toByte()
            }
            val inetAddress = Inet4Address.getByAddress(ipAddress)
            // No interface holds the address while Wi-Fi is not connected; the prefix then stays 0.
            val networkInterface = NetworkInterface.getByInetAddress(inetAddress)
            for (interfaceAddress in networkInterface?.interfaceAddresses ?: emptyList()) {
                // Only the IPv4 address's prefix makes the mask.
                if (interfaceAddress.address !is Inet4Address) continue
                // If the interface has several IPv4 addresses, the last one's prefix is kept.
                netPrefixLength = interfaceAddress.networkPrefixLength.toInt()
            }
        } catch (e: IOException) {
            Log.d("CustomUdpPluginFunc", "getNetPrefixLength() error")
        }
        // A prefix of 32 or more yields all ones, and 4294967295 truncates to -1 as an Int.
        return when {
            // Whole bytes of the prefix become 0xFF in the low bytes, and the leftover bits fill
            // the top of the next byte. Example for /20: shift8 is 16 and shift is 4, so 0xF shl
            // 20 or 0xFFFF gives 0x00F0FFFF, which reads low byte first as 255.255.240.0.
            netPrefixLength < 32 -> {
                // IPアドレスと同じバイト順(リトルエンディアン)でマスクを組み立てる
                val shift8 = netPrefixLength and 0xf8
                val shift = netPrefixLength and 7
                ((1L shl shift) - 1L shl shift8 + 8 - shift) or ((1L shl shift8) - 1L)
            }
            else -> 4294967295L
        }.toInt()
    }
}
