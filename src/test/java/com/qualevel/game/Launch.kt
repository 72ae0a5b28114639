package com.qualevel.game

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import gameserver.GameServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import welrenia.residenttrade.residenttrade.canadianhardilyacceptable.SdkParams
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// the address that the shipped config.properties names
const val SERVER = "http://127.0.0.1:18480"
val server by lazy { GameServer(18480, File("stubs/gameserver/www")) }

/** Serves a new folder with the setting and the files given (text or bytes), and clears SdkParams as at a fresh start. */
fun serve(setting: String, vararg files: Pair<String, Any>) {
    val root = Files.createTempDirectory("www").toFile()
    for ((path, content) in files.toList() + ("setting__Android.bin" to setting)) {
        val file = File(root, path).apply { parentFile.mkdirs() }
        if (content is ByteArray) file.writeBytes(content) else file.writeText(content.toString())
    }
    server.root = root
    server.requests.clear()
    val fresh = SdkParams()
    for (field in SdkParams::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }) {
        field.isAccessible = true
        field.set(SdkParams.getInstance(), field.get(fresh))
    }
}

fun zip(vararg files: Pair<String, String>): ByteArray {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        for ((name, text) in files) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
        }
    }
    return bytes.toByteArray()
}

/** Opens the app as a user does, the storage permission granted; activities started before are forgotten. */
fun launch(): LaunchActivity {
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    return Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
}

/** Opens the app and waits for the thread that loads its config to end, then runs what that thread posted. */
fun launchAndJoin(): LaunchActivity {
    val before = Thread.getAllStackTraces().keys
    val activity = launch()
    (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(30000) }
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the state is reached. */
fun <T> await(state: () -> T?): T {
    val end = System.currentTimeMillis() + 30000
    while (true) {
        idle()
        state()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun alerts(): List<String> =
    ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().map { shadowOf(it).message.toString() }

fun gameStarted(activity: Activity): Intent? = shadowOf(activity).peekNextStartedActivity()
    ?.takeIf { it.component?.className == MainActivity::class.java.name }

/** Opens the app and waits for it to start the game screen. */
fun launchUntilGame(): Intent {
    val activity = launch()
    return await { gameStarted(activity) }
}
