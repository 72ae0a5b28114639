/*
 * Loads text and bytes over HTTP and from local files or the app's assets, and turns them into
 * version strings and JSON maps. The HTTP helpers report a non-200 status by throwing an Exception
 * whose message is the numeric code, and fetchWithRetry reads that message to stop early on 404.
 * Preload paths are built from a cache root plus getBaseUrl of the load URL, so the local folders
 * mirror the remote directory. JSON config and resource files pass through the shared XorDecoder
 * instance, which is created on first use. Plain text is read through readStreamText, which closes
 * its stream.
 */
package welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing

import android.app.Activity
import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import welrenia.hobblersfistaccustomed.residenttrade.residenttrade.LogUtil
import welrenia.welrenia.residenttrade.JsonDict

/**
 * Applies the same timeout in milliseconds to both connect and read. On 200 it returns the body as
 * read by readStreamText, which can be null if reading fails. Any other status throws, with the
 * status code alone as the message.
 */
@Throws(java.lang.Exception::class)
fun fetchText(addUrl: String, timeout: Int): String? {
    val url = URL(addUrl)
    val urlConnection = url.openConnection() as HttpURLConnection
    urlConnection.setConnectTimeout(timeout)
    urlConnection.setReadTimeout(timeout)
    urlConnection.setRequestProperty("Connection", "close")
    urlConnection.connect()
    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        val inputStream = urlConnection.getInputStream() // 获取字节输入流
        val responseText = readStreamText(inputStream)
        urlConnection.disconnect()
        return responseText
    } else {
        Log.e(
            "ReadUtil",
            "url=$addUrl,response code:${urlConnection.getResponseCode()}"
        )
        val responseCode = urlConnection.getResponseCode()
        urlConnection.disconnect()
        throw Exception(responseCode.toString())
    }
}

/**
 * Tries up to retryTime times and returns the first body that fetchText gives. It returns the
 * string "404" as soon as a 404 occurs. It returns null once all attempts fail, and returns it at
 * once when retryTime is zero or less.
 */
fun fetchWithRetry(urlStr: String, retryTime: Int): String? {
    var currTime = 0
    var baseTimeout = 5
    while (currTime < retryTime) {
        // The timeout grows by multiplying, not adding. Attempts 1, 2 and 3 get 5, 10 and 30
        // seconds, and attempt 4 gets 120 seconds.
        baseTimeout *= ++currTime
        try {
            return fetchText(urlStr, baseTimeout * 1000)
        } catch (e: Exception) {
            Log.v("ReadUtil", urlStr+":"+e.message)
            // The message matches only because fetchText puts the bare status code in its
            // exception message.
            if (e.message == "404") {
                return "404"
            }
            e.printStackTrace()
        }
    }
    return null
}

/**
 * Builds "base.resource" from the cached version files, falling back to the copies in assets. For
 * example, base 3 and resource 17 give "3.17". If no copy of either file can be read, the result
 * is "0.0".
 */
fun readVersionString(activity: Activity, preloadPath: String, loadUrl: String): String {
    val baseDirPath = preloadPath+getBaseUrl(loadUrl)
    var baseVersion: String? = "0"
    var resVersion: String? = "0"
    try {
        // When the file is missing, readTextFileOrNull returns null and !! throws. The catch logs
        // this and the value stays "0", which triggers the asset fallback below.
        baseVersion = readTextFileOrNull("$baseDirPath/base.version")!!
    } catch (e: Exception) {
        LogUtil.logError("ReadUtil", "TAG","no res base version file!","msg", "ReadUtil","no res base version file!")
    }
    // A cached file whose content is exactly "0" also falls through to the asset copy.
    if (baseVersion == "0") {
        try {
            baseVersion = readStreamText(activity.assets.open("game/base.version"))!!
        } catch (e: Exception) {
            LogUtil.logError("ReadUtil","TAG","no base version file!","msg","ReadUtil","no base version file!")
        }
    }
    try {
        resVersion = readTextFileOrNull("$baseDirPath/resource.version")!!
    } catch (e: Exception) {
        LogUtil.logError("ReadUtil", "TAG","no res version file!","msg", "ReadUtil","no res version file!")
    }
    if (resVersion == "0") {
        try {
            resVersion = readStreamText(activity.assets.open("game/resource.version"))!!
        } catch (e: Exception) {
            LogUtil.logError("ReadUtil","TAG","no res version file!","msg","ReadUtil","no res version file!")
        }
    }
    return String.format("%s.%s", baseVersion, resVersion)
}

/**
 * Collects every .json file under the json and language folders of the preload directory. Any
 * exception stops the scan, but entries already added stay in the returned map.
 */
fun readPreloadJson(preloadPath: String, loadUrl: String): JsonDict {
    val jsonResult = JsonDict()
    try {
        val baseDirPath = arrayOf("/resource/json", "/resource/language")
        val loadDecode = booleanArrayOf(true, false)

        for (i in baseDirPath.indices) {
            val fileDirPath = preloadPath + getBaseUrl(loadUrl) + baseDirPath[i]
            val fileDir = File(fileDirPath)
            if (fileDir.isDirectory) {
                for (file in fileDir.listFiles()) {
                    if (file.name.endsWith(".json")) {
                        // The loadDecode entry at the same index picks the reader: files in the
                        // json folder are decoded, and files in the language folder are read as
                        // plain UTF-8.
                        val content = if (loadDecode[i]) {
                            if (XorDecoder.instance == null) {
                                XorDecoder.instance = XorDecoder()
                            }
                            XorDecoder.instance?.decodeFile(file)!!
                        } else {
                            (try {
                                readStreamText(FileInputStream(file))
                            } catch (e: IOException) {
                                e.printStackTrace()
                                null
                            })!!
                        }
                        // Every dot in the file name is replaced, so "ui.json" becomes the key
                        // "ui_json". If the json and language folders hold files with the same
                        // name, the later folder overwrites the earlier entry.
                        jsonResult[file.name.replace(".", "_")] = content
                    }
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return jsonResult
}

/**
 * Keeps the URL up to and including its last '/', so the file name is dropped. Then it rewrites
 * that part into a path segment.
 */
fun getBaseUrl(loadUrl: String): String {
    var loadUrl = loadUrl
    loadUrl = loadUrl.substring(
        0,
        loadUrl.lastIndexOf('/') + 1
    )

    val s = Regex("://").replace(loadUrl, "/")
    // turn the url's directory part into a local path segment
    return s.replace(":","#0A")
}

fun readObbOrAssetConfig(activity: Activity, fileName: String): JsonDict {
    var resConfigMap = JsonDict()
    try {
        var configBytes: ByteArray? = null
        // "vc_obb" is read from assets only when the OBB file is there. Otherwise the
        // result stays an empty map.
        if (fileName == "vc_obb") {
            if (ObbManager.getInstance().hasObb()) {
                val inputStream = activity.getAssets().open("game/$fileName")
                configBytes = readStreamBytes(inputStream)
            } else {
                Log.e("ReadUtil", "没有Obb文件")
            }
        } else {
            val inputStream = activity.getAssets().open("game/$fileName")
            configBytes = readStreamBytes(inputStream)
        }
        // If the OBB file is absent, configBytes stays null, so only the error below is logged.
        if (configBytes != null) {
            if (XorDecoder.instance == null) {
                XorDecoder.instance = XorDecoder()
            }
            val configText =
                XorDecoder.instance?.decode(configBytes)
            // A parse or decode failure throws into the outer catch, so the caller gets the empty
            // map.
            resConfigMap = JsonDict.parse(configText)
        } else {
            Log.e("ReadUtil", "读取本地版本配置文件错误")
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return resConfigMap
}

/**
 * Returns null both when the file does not exist and when reading it raises an IOException.
 */
fun readTextFileOrNull(fileName: String): String? {
    return try {
        val file = File(fileName)
        if (!file.exists()) {
            return null
        }
        readStreamText(FileInputStream(fileName))
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}

@Throws(java.lang.Exception::class)
fun fetchAuthResponse(addUrl: String, timeout: Int): String? {
    // All spaces are removed from the URL before it is parsed.
    val url = URL(addUrl.replace(" ",""))
    val urlConnection = url.openConnection() as HttpURLConnection
    urlConnection.setRequestMethod("GET")
    urlConnection.setConnectTimeout(timeout)
    urlConnection.setReadTimeout(timeout)
    urlConnection.setRequestProperty("Connection", "close")
    urlConnection.connect()
    Log.v("ReadUtil", "Sdk登录验证返回码：" + urlConnection.getResponseCode())
    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        val inputStream = urlConnection.getInputStream() // 获取字节输入流
        val responseText = readStreamText(inputStream)!!
        urlConnection.disconnect()
        return responseText
    } else {
        Log.v("ReadUtil", "url=$addUrl,response code:${urlConnection.getResponseCode()}")
        val responseCode = urlConnection.getResponseCode()
        urlConnection.disconnect()
        throw Exception(responseCode.toString())
    }
}

/**
 * Returns null for any status other than 200. The body is read in 8192-byte chunks until the
 * stream reports -1, and then the stream is closed and the connection dropped.
 */
fun downloadBytes(addUrl: String, timeout: Int): ByteArray? {
    val url = URL(addUrl)
    val urlConnection = url.openConnection() as HttpURLConnection
    urlConnection.setConnectTimeout(timeout)
    urlConnection.setReadTimeout(timeout)
    urlConnection.setRequestProperty("Connection", "close")
    urlConnection.connect()

    var resultBytes: ByteArray? = null
    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        val inputStream = urlConnection.getInputStream() // 获取字节输入流
        var bytes: ByteArray? = null
        try {
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            // a single read may return only part of the body
            while (true) {
                val count = inputStream.read(chunk)
                if (count == -1) break
                buffer.write(chunk, 0, count)
            }
            bytes = buffer.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream.close()
            urlConnection.disconnect()
        }
        resultBytes = bytes!!
    } else {
        Log.v("ReadUtil", "url=$addUrl,response code:${urlConnection.getResponseCode()}")
        urlConnection.disconnect()
    }

    return resultBytes
}

/**
 * Decodes the stream as UTF-8 and closes it through use. Lines are joined without separators, so
 * line breaks are lost. Returns null on an IOException.
 */
fun readStreamText(inputStream: InputStream): String? {
    val res = StringBuffer()
    try {
        val reader = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8))
        reader.use {
            var line: String?
            while ((reader.readLine().also { line = it }) != null) {
                res.append(line)
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
        return null
    }

    return res.toString()
}

/**
 * Reads the whole stream into memory and closes it, or returns null on an IOException.
 */
fun readStreamBytes(inputStream: InputStream): ByteArray? {
    try {
        return inputStream.use { it.readBytes() }
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return null
}
