/*
 * Keeps the update's state in shared companion fields, and downloads and unpacks zips into a given
 * folder. downloadBase needs baseZipUrl set: it unpacks that zip, clears the URL, and goes on to
 * downloadRes when resZipUrl is set, which does the same for that zip. Both paths end in
 * finishNoUpdate, which needs activity set and posts ActivityRunnable to its UI thread. Downloads
 * block the calling thread, while progress is posted to the UI thread.
 */
package welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.sanwu.sott.R
import welrenia.residenttrade.residenttrade.ActivityRunnable
import welrenia.welrenia.residenttrade.JsonDict
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The state of the game update, and in its companion the downloader that applies it. */
class UpdateState {
    companion object {
        var activity: Activity? = null
        var preloadPath = ""
        var loadingMsgView: TextView? = null
        var progressBar: ProgressBar? = null
        var versionConfig: JsonDict? = null
        var oldVersionConfig: JsonDict? = null
        var baseZipUrl: String? = null
        var resZipUrl: String? = null
        var baseSize = 0
        var allSize = 0

        /** Applies base.zip, then the resource zip when one is due, then starts the game. */
        fun downloadBase(path: String) {
            downloadAndUnzip(baseZipUrl!!, baseSize, path)
            baseZipUrl = null
            if (resZipUrl != null) {
                downloadRes(path)
            } else {
                finishNoUpdate()
            }
        }

        fun downloadRes(path: String) {
            downloadAndUnzip(resZipUrl!!, allSize, path)
            resZipUrl = null
            finishNoUpdate()
        }

        fun finishNoUpdate() {
            activity!!.runOnUiThread(ActivityRunnable(activity!!))
        }

        private fun downloadAndUnzip(zipUrl: String, size: Int, path: String) {
            val connection = URL(zipUrl).openConnection() as HttpURLConnection
            // A positive expected size wins. Otherwise the Content-Length header is used, and when
            // that is unknown (-1) no progress is shown.
            val total = if (size > 0) size else connection.contentLength
            val buffer = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(8192)
                while (true) {
                    val count = input.read(chunk)
                    if (count == -1) break
                    buffer.write(chunk, 0, count)
                    // For example, 3000 of 12000 bytes shows 25 percent.
                    if (total > 0) showProgress(buffer.size() * 100 / total)
                }
            }
            connection.disconnect()
            // The whole zip is held in memory and unpacked only after the download ends.
            Updater.unzip(ByteArrayInputStream(buffer.toByteArray()), File(path))
        }

        private fun showProgress(percent: Int) {
            activity!!.runOnUiThread {
                progressBar?.progress = percent
                loadingMsgView?.text = activity!!.getString(R.string.downloading, percent)
            }
        }
    }
}
