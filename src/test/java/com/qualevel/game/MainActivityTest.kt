/*
 * Tests the game screen that the launcher opens. The screen hands the preload path to the engine,
 * loads the game URL and registers named bridge actions. The game's script calls these actions,
 * and each one either answers the game, opens a view intent, logs, changes settings or reloads.
 * Each test opens the screen with the same intent the launcher started, built after a mode 4
 * launch unpacks the bundled game.
 */
package com.qualevel.game

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import welrenia.residenttrade.residenttrade.canadianhardilyacceptable.SdkParams
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.UpdateState

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val gameUrl = "$SERVER/game/index.html"

    /** The game screen as the launcher opens it, after the local game is unpacked. */
    private fun openGame(): MainActivity {
        // Mode 4 skips the update server. wpei is true, so payment goes to wpeiurl, not peiUrl.
        serve("""{"Android1":4,"url":"$gameUrl","tsUrl":"$SERVER/ts/index.html","peiUrl":"$SERVER/pay?o=","wpeiurl":"$SERVER/wpay?o=","wpei":true}""")
        val intent = launchUntilGame()
        // The launcher's own intent is reused, so the game screen gets whatever extras the
        // launcher put on it.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun gameScreen_hostsTheEngineWithThePreloadPathAndLoadsTheGameUrl() {
        val engine = openGame().nativeAndroid
        assertEquals(listOf(gameUrl), engine.loadedUrls)
        assertEquals(UpdateState.preloadPath, engine.config.preloadPath)
        assertEquals(14, engine.externalInterfaces.size)
    }

    @Test
    fun bridge_eachActionByNameGivesItsResult() {
        val activity = openGame()
        val engine = activity.nativeAndroid
        fun deliver(name: String, message: String) {
            engine.deliver(name, message)
            idle()
        }
        fun opened() = shadowOf(activity).nextStartedActivity!!.let { "${it.action} ${it.dataString}" }

        deliver("checkNativeVer", "")
        assertEquals("1.1", engine.sentToGame["checkNativeVer"])
        deliver("startGame", "")
        val preload = JSONObject(engine.sentToGame["startGame"]!!)
        // startGame's answer is JSON whose config_json and en_json fields are themselves strings
        // of JSON from the bundled game.
        assertEquals(1, JSONObject(preload.getString("config_json")).getInt("stage"))
        assertEquals("""{"start":"Start"}""", preload.getString("en_json"))

        for (name in listOf("userCenter", "contact", "openURL")) {
            deliver(name, "$SERVER/$name")
            assertEquals("${Intent.ACTION_VIEW} $SERVER/$name", opened())
        }
        deliver("pei", "42")
        // With wpei true, the message "42" is appended to wpeiurl, giving "wpay?o=42".
        assertEquals("${Intent.ACTION_VIEW} $SERVER/wpay?o=42", opened())
        deliver("giveLike", "")
        assertEquals("${Intent.ACTION_VIEW} market://details?id=com.sanwu.sott", opened())

        deliver("sendLog", "log line")
        deliver("report2Third", "event")
        assertTrue(ShadowLog.getLogsForTag("SdkConfig").map { it.msg }.containsAll(listOf("log line", "event")))

        deliver("refresh", "")
        deliver("changeView", "")
        assertTrue(engine.config.useNativeRender)
        deliver("changeLanguage", "en")
        assertEquals("en", SdkParams.getInstance().gameLanguage)
        deliver("startTsGame", "")
        // The first load plus refresh, changeView and changeLanguage each load gameUrl, four in
        // all, and then startTsGame loads tsUrl.
        assertEquals(listOf(gameUrl, gameUrl, gameUrl, gameUrl, "$SERVER/ts/index.html"), engine.loadedUrls)

        deliver("switchAccount", "")
        // switchAccount starts the launcher again and finishes the game screen.
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
