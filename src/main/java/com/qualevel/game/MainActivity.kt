/*
 * Hosts the Egret native runtime as the game screen and answers the game's calls into native code.
 * onCreate registers every name in actionNames as an external interface, each with a
 * NativeCallback built from its position and this activity. It then starts the game at the server
 * URL and shows the runtime's root layout. handleAction takes an action number with its name and
 * message and, on the UI thread, reloads the game, opens a link, logs, or replies through
 * callExternalInterface under the same name. gameUrl keeps the last loaded URL, so refresh, view
 * and language changes reload the same game.
 */
package com.qualevel.game

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import org.egret.egretnativeandroid.EgretNativeAndroid
import org.json.JSONObject

import unnamed.NativeCallback
import welrenia.residenttrade.residenttrade.canadianhardilyacceptable.SdkConfig
import welrenia.residenttrade.residenttrade.canadianhardilyacceptable.SdkParams
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.UpdateState
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.BridgeActions.*
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.readPreloadJson
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.readVersionString

/** The game screen: hosts the game engine and handles the game's bridge actions. */
class MainActivity : AppCompatActivity() {
    private val tag = "MainActivity"
    // registered in NativeCallback's index order
    private val actionNames = arrayOf(
        "switchAccount", "userCenter", "startTsGame", "sendLog", "checkNativeVer", "changeView",
        "changeLanguage", "refresh", "startGame", "pei", "giveLike", "contact", "report2Third", "openURL"
    )
    lateinit var nativeAndroid: EgretNativeAndroid
    private var gameUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nativeAndroid = EgretNativeAndroid(this)
        // The order of actionNames matches the BridgeActions numbers; for example "refresh" sits
        // at 7 and REFRESH is 7.
        for (i in actionNames.indices) {
            nativeAndroid.setExternalInterface(actionNames[i], NativeCallback(i, this))
        }
        loadGame(SdkParams.getInstance().serverUrl())
        setContentView(nativeAndroid.rootFrameLayout)
    }

    private fun loadGame(url: String) {
        gameUrl = url
        // Both settings are read again on every load, so a reload picks up a toggled nativeRender
        // or a new preload path.
        nativeAndroid.config.preloadPath = UpdateState.preloadPath
        nativeAndroid.config.useNativeRender = SdkParams.getInstance().nativeRender == 1
        nativeAndroid.initialize(url)
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun handleAction(what: Int, name: String, message: String) {
        Log.v(tag, "bridge action: $name")
        runOnUiThread {
            val params = SdkParams.getInstance()
            when (what) {
                SWITCH_ACCOUNT -> {
                    startActivity(Intent(this, LaunchActivity::class.java))
                    finish()
                }
                USER_CENTER, CONTACT, OPEN_URL -> openUrl(message)
                START_TS_GAME -> loadGame(params.tsUrl ?: "")
                SEND_LOG, REPORT_TO_THIRD -> SdkConfig.log(message)
                START_GAME_CHECK_VER ->
                    nativeAndroid.callExternalInterface(name, readVersionString(this, UpdateState.preloadPath, gameUrl))
                CHANGE_VIEW -> {
                    // Any value other than 1 becomes 1, so a view change flips between the two
                    // render modes before the reload.
                    params.nativeRender = if (params.nativeRender == 1) 0 else 1
                    loadGame(gameUrl)
                }
                CHANGE_LANGUAGE -> {
                    params.gameLanguage = message
                    loadGame(gameUrl)
                }
                REFRESH -> loadGame(gameUrl)
                // The preload files go back as one JSON object with keys such as "en_json".
                START_GAME -> nativeAndroid.callExternalInterface(
                    name, JSONObject(readPreloadJson(UpdateState.preloadPath, gameUrl) as Map<*, *>).toString()
                )
                PEI -> openUrl((if (params.wpei) params.webPeiUrl else params.peiUrl) + message)
                GIVE_LIKE -> openUrl("market://details?id=$packageName")
            }
        }
    }
}
