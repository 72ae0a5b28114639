/*
 * Checks the ReadUtil helpers under Robolectric: fetching over HTTP with retries and status codes,
 * version strings that fall back to assets, preload JSON keys and decoding, and config reads that
 * depend on the OBB file.
 */
package com.qualevel.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.ObbManager
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.downloadBytes
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.fetchAuthResponse
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.fetchWithRetry
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.getBaseUrl
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.readObbOrAssetConfig
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.readPreloadJson
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.readStreamBytes
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.readVersionString
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.XorDecoder
import java.io.ByteArrayInputStream
import java.io.File
import java.io.SequenceInputStream
import java.nio.file.Files

/** The helpers of ReadUtil.kt as public calls. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    private val loadUrl = "http://h:80/a/b.html"

    @Test
    fun fetching_tellsA404FromFailure() {
        serve("{}", "a.txt" to "line 1\nline 2")
        // The joined text shows that line breaks are dropped.
        assertEquals("line 1line 2", fetchWithRetry("$SERVER/a.txt", 3))
        // A 404 returns at once as the text "404", while a failed fetch gives null.
        assertEquals("404", fetchWithRetry("$SERVER/none", 3))
        assertNull(fetchWithRetry("$SERVER/a.txt", 0))
        // One attempt with a 5-second timeout fails, so the result is null.
        assertNull(fetchWithRetry("http://127.0.0.1:1/a.txt", 1))
        assertNull(downloadBytes("$SERVER/none", 1000))
        // The space is stripped before the request, and the 404 arrives as an exception whose
        // message is just the code.
        assertEquals("404", runCatching { fetchAuthResponse("$SERVER/ none", 1000) }.exceptionOrNull()!!.message)
    }

    @Test
    fun localFiles_versionFallsBackToAssets_preloadJsonDecodesOnlyJson_baseUrlIsAPath() {
        assertEquals("http/h#0A80/a/", getBaseUrl(loadUrl))
        assertEquals("", getBaseUrl("b.html"))

        val preload = Files.createTempDirectory("preload").toFile().path
        // With an empty preload folder, both parts come from the bundled assets.
        assertEquals("1.1", readVersionString(activity, preload, loadUrl))
        val dir = File(preload + getBaseUrl(loadUrl)).apply { mkdirs() }
        File(dir, "base.version").writeText("3")
        File(dir, "resource.version").writeText("0")
        // The downloaded base "3" is kept, while the resource file's "0" falls back to the asset.
        assertEquals("3.1", readVersionString(activity, preload, loadUrl))

        File(dir, "resource/json").mkdirs()
        File(dir, "resource/language").mkdirs()
        // Decoding the plain text gives the encoded form, because XOR with the same key undoes
        // itself.
        File(dir, "resource/json/a.b.json").writeBytes(XorDecoder().decode("""{"x":1}""".toByteArray()).toByteArray())
        File(dir, "resource/language/en.json").writeText("""{"y":2}""")
        File(dir, "resource/language/notes.txt").writeText("skipped")
        // notes.txt is skipped for not ending in .json, and each '.' in "a.b.json" becomes '_'.
        assertEquals(mapOf("a_b_json" to """{"x":1}""", "en_json" to """{"y":2}"""), readPreloadJson(preload, loadUrl))
    }

    @Test
    fun assetConfig_isReadWholeAndDecoded_andVcObbIsReadOnlyWithAnObb() {
        val parts = SequenceInputStream(ByteArrayInputStream("ab".toByteArray()), ByteArrayInputStream("cd".toByteArray()))
        // The stream ends only after its second part, so the read must go past the first.
        assertEquals("abcd", String(readStreamBytes(parts)!!))
        assertEquals("1", readObbOrAssetConfig(activity, "vvcc.bin").getString("base"))
        // A missing asset throws inside, which is caught, leaving the map empty.
        assertTrue(readObbOrAssetConfig(activity, "missing.bin").isEmpty())
        val obb = ObbManager.getInstance()
        obb.activity = activity
        obb.obbName = "main.1.com.sanwu.sott.obb"
        ShadowEnvironment.addExternalDir("sd")
        // No OBB file exists yet, so vc_obb is not read.
        assertTrue(readObbOrAssetConfig(activity, "vc_obb").isEmpty())
        File(activity.obbDir.apply { mkdirs() }, obb.obbName!!).writeText("obb")
        assertEquals("1", readObbOrAssetConfig(activity, "vc_obb").getString("obb"))
    }
}
