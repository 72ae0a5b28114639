package com.qualevel.game

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The program's start (not one of the tests): the server stand-in of stubs/ on loopback, then the
 * app opened as a user opens it, until the game screen or an alert shows.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        server.root = File("stubs/gameserver/www")
        val launcher = launch()
        val game = await { gameStarted(launcher) ?: alerts().firstOrNull() }
        if (game is String) {
            println("SCREEN: alert \"$game\"")
        } else {
            val engine = Robolectric.buildActivity(MainActivity::class.java, game as android.content.Intent).setup().get().nativeAndroid
            println("SCREEN: game, engine loaded ${engine.loadedUrls} with preload path ${engine.config.preloadPath}")
        }
    }
}
