/*
 * Tests the launcher's hot update. Each test serves an update folder and launches until the game
 * screen opens. It then checks the files unpacked under the preload path and the zip paths the
 * server was asked for. Files unpacked by a launch stay in place, so a later launch in the same
 * test starts from the versions the earlier one left.
 */
package com.qualevel.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.UpdateState
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HotUpdateTest {
    /**
     * With Android1 at 2 and an update URL, these tests see the launcher read the update folder
     * before it starts the game.
     */
    private val setting = """{"Android1":2,"url":"$SERVER/game/index.html","update":"$SERVER/update"}"""
    private val baseZip = zip("base.version" to "2", "index.html" to "new base")
    private val allZip = zip("resource.version" to "3", "all.txt" to "all")
    private val incrementalZip = zip("resource.version" to "3", "inc.txt" to "1 to 3")

    /**
     * size.json keys each zip's byte length as "base", "all" and "1", where "1" is the key for the
     * incremental zip.
     */
    private fun serveUpdate(base: String, resource: String, upgrade: String) = serve(
        setting, "update/base.version" to base, "update/resource.version" to resource,
        "update/upgrade.json" to upgrade, "update/base.zip" to baseZip, "update/all.zip" to allZip,
        "update/inc.zip" to incrementalZip,
        "update/size.json" to """{"base":${baseZip.size},"all":${allZip.size},"1":${incrementalZip.size}}"""
    )

    private fun startAndAwaitGame(): File {
        launchUntilGame()
        return File(UpdateState.preloadPath, "http/127.0.0.1#0A18480/game")
    }

    /**
     * Only .zip paths are kept, so requests for version files, upgrade.json and size.json are not
     * counted.
     */
    private fun zipsAsked() = server.requests.filter { it.endsWith(".zip") }

    @Test
    fun newerBase_downloadsBaseThenAllResources_andTheNextStartDownloadsNothing() {
        serveUpdate("2", "3", "{}")
        val game = startAndAwaitGame()
        assertEquals(listOf("/update/base.zip", "/update/all.zip"), zipsAsked())
        assertEquals("new base", File(game, "index.html").readText())
        assertEquals("3", File(game, "resource.version").readText())

        // After the first start the local versions are 2 and 3, equal to the remote ones, so the
        // second start should ask for no zip.
        server.requests.clear()
        startAndAwaitGame()
        assertEquals(listOf<String>(), zipsAsked())
    }

    @Test
    fun newerResources_takeTheIncrementalZipNamedForTheLocalVersion_elseAll() {
        // The local resource version is 1, the remote one is 3, and upgrade.json maps "1" to
        // inc.zip, so only inc.zip is fetched.
        serveUpdate("1", "3", """{"1":"inc.zip"}""")
        assertEquals("1 to 3", File(startAndAwaitGame(), "inc.txt").readText())
        assertEquals(listOf("/update/inc.zip"), zipsAsked())

        // inc.zip left the local resource version at 3, and upgrade.json has no "3" key, so the
        // remote 4 is reached through all.zip.
        serveUpdate("1", "4", """{"1":"inc.zip"}""")
        assertEquals("all", File(startAndAwaitGame(), "all.txt").readText())
    }

    @Test
    fun missingRemoteVersion_showsNotExist_andStops_anUnreachableServerShowsAnAlert() {
        // base.version is not served, so its request gets a 404.
        serve(setting, "update/resource.version" to "1")
        val activity = launch()
        assertEquals("Server base.version is Not Exist", await { ShadowToast.getTextOfLatestToast() })
        assertNull(gameStarted(activity))
        assertFalse(activity.isFinishing)

        // Port 1 on loopback is expected to refuse, so reading the update config fails.
        serve(setting.replace(SERVER, "http://127.0.0.1:1"))
        val failed = launch()
        assertEquals("Read Upgrade Config File Fail,Please Check NetWork！", await { alerts().firstOrNull() })
        assertNull(gameStarted(failed))
    }
}
