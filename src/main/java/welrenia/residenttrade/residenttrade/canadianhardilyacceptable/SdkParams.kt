/*
 * Holds the server's settings in one shared mutable instance from getInstance, so every reader
 * sees the same values. Numbers start at 0, flags at false and the rest at null. MainActivity
 * reads some of them and rewrites others at run time, such as nativeRender and gameLanguage.
 * Updater uses serverUrl to choose its unpack folder.
 */
package welrenia.residenttrade.residenttrade.canadianhardilyacceptable

import org.json.JSONObject

/** The server's settings, as LaunchActivity copies them in. */
class SdkParams {
    var mode = 0
    var webVer = 0
    /**
     * MainActivity treats only 1 as native rendering.
     */
    var nativeRender = 0
    var url: String? = null
    var webUrl: String? = null
    var tsUrl: String? = null
    var tsWebUrl: String? = null
    var updateUrl: String? = null
    var forceBuild: String? = null
    var noForceBuild: String? = null
    var forceUrl: String? = null
    var checkTime = 0
    var tsLoginServer: String? = null
    var loginServer: String? = null
    var loginKey: String? = null
    var loginPort = 0
    var loginWebPort = 0
    var productPrefix: String? = null
    var productIdMap: JSONObject? = null
    var gameIcon: String? = null
    var extra: JSONObject? = null
    var clientParams: JSONObject? = null
    var peiUrl: String? = null
    var wpei = false
    var webPeiUrl: String? = null
    var blackWhiteList: String? = null
    var blackWhiteNetSegment: String? = null
    var currentNetIpUrl: String? = null
    var unityGameSdkLogin = false
    var checkGoogleTicketUrl: String? = null
    var gameLanguage: String? = null
    var nativeUnzipJson = false

    /** The game's URL, "" while there is none. */
    fun serverUrl(): String = url ?: ""

    companion object {
        private val instance = SdkParams()

        fun getInstance() = instance
    }
}
