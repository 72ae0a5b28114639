/*
 * Tests the launcher screen from start to game. The screen asks for storage and loads the served
 * client setting into SdkParams. It can show a forced or optional update prompt or a back-press
 * quit prompt. Android1 selects the start: 3 starts the game at once, 4 first unpacks the bundled
 * game, and 2 goes through an IP filter before any update. Dialogs and started activities are read
 * through the Robolectric shadows.
 */
package com.qualevel.game

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.view.WindowManager
import com.sanwu.sott.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import welrenia.residenttrade.residenttrade.canadianhardilyacceptable.SdkParams
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.ObbManager
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.UpdateState
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gameUrl = "$SERVER/game/index.html"

    @Test
    fun start_asksForStorage_andLoadsTheConfigEvenWhenRefused() {
        // A setting with Android1 0 and no url ends in the check_network alert.
        serve("""{"Android1":0}""")
        // The activity is built directly, not through launch(), so the storage permission is not
        // granted beforehand and the activity asks for it.
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(ShadowLog.getLogsForTag("SdkConfig").any { it.msg == "BS" })
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The permission is refused, yet the config is still loaded and the alert still appears.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.check_network), await { alerts().firstOrNull() })
    }

    @Test
    fun clientConfig_copiesTheSettingForThisVersion_andAnUndecodableOneShowsUnknownError() {
        // Each key lands on a field: Android1 3 becomes mode 3, url becomes serverUrl(), wpei
        // stays true and nativeRender 1 stays 1.
        serve("""{"Android1":3,"testMode":0,"url":"$gameUrl","wpei":true,"nativeRender":1}""")
        val activity = launch()
        await { gameStarted(activity) }
        val params = SdkParams.getInstance()
        assertEquals(3, params.mode)
        assertEquals(gameUrl, params.serverUrl())
        assertTrue(params.wpei)
        assertEquals(1, params.nativeRender)

        // This setting lacks its closing brace, so decoding it fails and the launcher shows
        // unknown_error.
        serve("""{"testMode":0,"url":"$gameUrl""")
        // No game screen opens to wait for, so the test joins the config thread instead and then
        // runs what that thread posted.
        launchAndJoin()
        assertEquals(listOf(app.getString(R.string.unknown_error)), alerts())
    }

    private fun dialog(message: Int): AlertDialog =
        ShadowAlertDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { shadowOf(it).message == app.getString(message) }

    @Test
    fun updatePrompt_forcedHasNoWayPast_optionalCanBeCancelled() {
        // When forceBuild and noForceBuild are both 2, the forced prompt is shown and the game
        // does not start.
        serve("""{"Android1":3,"url":"$gameUrl","forceBuild":"2","noForceBuild":"2","forceUrl":"$SERVER/app.apk"}""")
        val activity = launchAndJoin()
        val forced = dialog(R.string.update_force)
        assertNull(gameStarted(activity))
        assertFalse(shadowOf(forced).isCancelable)
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens forceUrl but the dialog stays up, and it cannot be cancelled,
        // so the forced prompt gives no way past.
        assertTrue(forced.isShowing)
        assertEquals("$SERVER/app.apk", shadowOf(activity).nextStartedActivity.dataString)

        // With only noForceBuild set, the optional prompt appears, and its negative button
        // dismisses it.
        serve("""{"noForceBuild":"2","forceUrl":"$SERVER/app.apk"}""")
        launchAndJoin()
        val optional = dialog(R.string.update_optional)
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(optional.isShowing)
    }

    @Test
    fun startMain_readsTheBundledInfoAndVersionConfigIntoUpdateState() {
        serve("""{"Android1":3,"url":"$gameUrl"}""")
        val activity = launch()
        await { gameStarted(activity) }
        // The name follows the OBB pattern main.<version>.<package>.obb, which here is version 1
        // of com.sanwu.sott.
        assertEquals("main.1.com.sanwu.sott.obb", ObbManager.getInstance().obbName)
        assertEquals("1", UpdateState.versionConfig!!.getString("resource"))
        // A first run has no older version config.
        assertNull(UpdateState.oldVersionConfig)
        // preloadPath is the app's external files folder plus "/game/", trailing slash included.
        assertEquals(app.getExternalFilesDir("")!!.absolutePath + "/game/", UpdateState.preloadPath)
    }

    @Test
    fun mode_threeStartsAtOnce_fourUnpacksTheLocalGameFirst() {
        serve("""{"Android1":3,"url":"$gameUrl"}""")
        val atOnce = launch()
        await { gameStarted(atOnce) }
        // Mode 3 starts the game, finishes the launcher and unpacks nothing under the preload
        // path.
        assertTrue(atOnce.isFinishing)
        assertFalse(File(UpdateState.preloadPath, "http/127.0.0.1#0A18480/game/index.html").exists())

        serve("""{"Android1":4,"url":"$gameUrl"}""")
        launchUntilGame()
        // Mode 4 unpacks the bundled game before starting and makes no request under /update.
        assertEquals("<html><body>local game</body></html>", File(UpdateState.preloadPath, "http/127.0.0.1#0A18480/game/index.html").readText())
        assertFalse(server.requests.any { it.startsWith("/update") })
    }

    @Test
    fun ipFilter_anEqualIpOrAMatchingSegmentUnpacksTheLocalGame() {
        // The first filter is an exact IP. The second lists segments split by "|", one of which,
        // "127.0.", matches the loopback address that /ip returns.
        for (filter in listOf(""""blackWhiteL":"127.0.0.1"""", """"blackWhiteLNetSegment":"10.1.|127.0."""")) {
            serve("""{"Android1":2,"url":"$gameUrl","update":"$SERVER/update","currentNetIpUrl":"$SERVER/ip",$filter}""")
            launchUntilGame()
            // /ip is asked, and although Android1 is 2 with an update URL, no update request
            // follows once the filter matches.
            assertTrue(server.requests.contains("/ip"))
            assertFalse(server.requests.any { it.startsWith("/update") })
        }
    }

    @Test
    fun quit_backAsksFirst_andTheQuitButtonClosesTheApp() {
        // Android1 0 leaves the launcher on an alert, and the back presses happen over that alert.
        serve("""{"Android1":0}""")
        val activity = launch()
        await { alerts().firstOrNull() }
        activity.onBackPressed()
        idle()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.quit_game_confirm), shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button of the quit prompt keeps the app open, and the negative button is
        // the one that finishes it.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
