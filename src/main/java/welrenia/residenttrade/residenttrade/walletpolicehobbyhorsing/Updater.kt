/*
 * Unpacks zip streams into folders. start picks the bundled game.zip, or local.zip when local is
 * set, and unpacks it under gamePath into the folder named by the server URL.
 */
package welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing

import android.app.Activity
import welrenia.residenttrade.residenttrade.canadianhardilyacceptable.SdkParams
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

object Updater {

    /**
     * Unzips the game bundled in assets into the preload folder of the game's URL under gamePath,
     * unless that bundle's last unpack recorded the same modifyTime.
     */
    fun start(activity: Activity, gamePath: String, modifyTime: String, local: Boolean) {
        val bundle = if (local) "local.zip" else "game.zip"
        val destDir = File(gamePath + getBaseUrl(SdkParams.getInstance().serverUrl()))
        val record = File(destDir, ".$bundle.time")
        // A missing record reads as null, so the first run always unpacks.
        if (readTextFileOrNull(record.path) == modifyTime) {
            return
        }
        unzip(activity.assets.open("game/$bundle"), destDir)
        // Written only after unzip returns, so an unpack that throws is tried again next time.
        record.writeText(modifyTime)
    }

    fun unzip(input: InputStream, destDir: File) {
        destDir.mkdirs()
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val file = File(destDir, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parents are made here too, since an archive may list files without their
                    // folder entries.
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }
}
