/*
 * Runs the game's start-up sequence. After a storage permission request, a worker thread reads
 * entry URLs from a bundled properties file, downloads XOR-encoded JSON settings into the shared
 * SdkParams instance, and may post an upgrade dialog. If nothing stops it, startMain reads bundled
 * info and version files, fills UpdateState's shared fields and calls checkUpdate. Its mode value
 * then picks an error alert, ActivityRunnable, unpacking bundled files, or a version check that
 * chooses base, full or incremental zip downloads. Fields such as activity, keyData, gamePath and
 * infoContent are set by earlier steps and read by later ones, so the call order onCreate,
 * checkPermissions, loadConfig, startMain, checkUpdate matters.
 */
package com.qualevel.game

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.sanwu.sott.R

import welrenia.residenttrade.residenttrade.ActivityRunnable
import welrenia.residenttrade.residenttrade.UpdateDialogRunnable
import welrenia.residenttrade.residenttrade.canadianhardilyacceptable.SdkConfig
import welrenia.residenttrade.residenttrade.canadianhardilyacceptable.SdkParams
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.downloadBytes
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.fetchWithRetry
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.readObbOrAssetConfig
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.readStreamText
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.readTextFileOrNull
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.UpdateState
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.ObbManager
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.Updater
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.PermissionManager
import welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.ToastRunnable

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Locale
import java.util.Properties
import java.util.Timer
import java.util.TimerTask

import welrenia.welrenia.residenttrade.JsonDict

class LaunchActivity : AppCompatActivity() {
    /**
     * Set to this in onCreate before checkPermissions runs; every later step dereferences it with
     * !!, so nothing here may be called before onCreate.
     */
    private var activity: Activity? = null
    private var sdkParams: SdkParams? = null
    /**
     * Text of game/infoinfo.bin, read as pieces split on '|': unpackAndStart uses the first piece
     * and checkGameUpdate the second, when one exists.
     */
    private var infoContent: String? = null
    /**
     * Parsed from vvcc.bin, but left null when that read gives an empty result, so startMain shows
     * a version-config alert instead of checking updates.
     */
    private var versionConfig: JsonDict? = null
    /**
     * Only read when ObbManager reports an obb; it is then passed on as
     * UpdateState.oldVersionConfig.
     */
    private var obbConfig: JsonDict? = null
    private val tag = "LaunchActivity"
    /**
     * This single-entry array is the one passed to the permission request.
     */
    private val permissionsStorage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )
    /**
     * Starts as a relative suffix; loadConfig prepends the external files directory, so after that
     * it is an absolute path ending in /game/.
     */
    private var gamePath = "/game/"
    /**
     * UTF-8 bytes of xorKey, filled in loadConfig before any loadServerConfig call;
     * loadServerConfig reads it with !! to decode downloaded settings.
     */
    var keyData: ByteArray? = null
    private var xorKey = "XOR_KEY_PLACEHOLDER"


    /**
     * The listener is registered before the request so the later result callback finds it. If
     * requestAllPermission returns true, config loading starts at once; otherwise it starts from
     * whichever listener callback onRequestPermissionsResult invokes.
     */
    private fun checkPermissions() {
        val permissionManager: PermissionManager = PermissionManager.getInstance()
        val requestCode = 0

        permissionManager.setListener(object : PermissionManager.PermissionListener {
            // The granted flag is not checked: config loading starts on a denial as well, so a
            // refused permission does not halt start-up.
            override fun onResult(requestCode: Int, granted: Boolean) {
                //权限申请回调
                Thread(Runnable {
                    loadConfig(this@LaunchActivity)
                }).start()
            }

            override fun onAllGranted() {
                Thread(Runnable {
                    loadConfig(this@LaunchActivity)
                }).start()
            }
        })
        // Config loading touches the network and files, so every path that starts it uses a new
        // Thread rather than the UI thread.
        val result: Boolean = permissionManager.requestAllPermission(
            activity!!,
            permissionsStorage, requestCode
        )
        if (result) {
            Thread(Runnable {
                loadConfig(this@LaunchActivity)
            }).start()
        }
    }

    companion object {

        /**
         * Runs on a worker thread. It reads EntryPoint URLs from the properties asset, fetches a
         * shared settings file and a per-package settings file from each, then compares forceBuild
         * and noForceBuild with the installed versionCode. It returns early on a parse failure, an
         * exception or a forced upgrade; otherwise it hands over to startMain.
         */
        private fun loadConfig(context: LaunchActivity) {
            val activity: Activity = context.activity!!
            val resources = activity.resources
            val loadingMsg = resources.getString(R.string.read_cfg)
            context.showLoadingMessage(loadingMsg)
            // keyData must exist before the first loadServerConfig call below, which XORs each
            // downloaded byte with it.
            context.keyData = context.xorKey.toByteArray(
                StandardCharsets.UTF_8
            )
            val ourdir = activity.applicationContext.getExternalFilesDir("")
            context.gamePath = ourdir?.absolutePath + context.gamePath
            try {
                val properties = Properties()
                val sdkName = SdkConfig.sdkName
                val propertiesFileList = ArrayList<String>()
                // Only one properties file is read: with sdkName "abc" it is
                // config_abc.properties, with an empty sdkName it is config.properties.
                if (sdkName.length > 0) {
                    val filename = String.format("config_%s.properties", sdkName)
                    propertiesFileList.add(filename)
                } else {
                    propertiesFileList.add("config.properties")
                }
                val urlList = ArrayList<String>()
                for (filename in propertiesFileList) {
                    val iStream = activity.assets.open(filename)
                    iStream.use { properties.load(it) }
                    // Keys EntryPoint1 to EntryPoint3 are tried in order; missing or empty ones
                    // are skipped, so urlList may hold zero to three URLs, and zero means no
                    // remote settings are loaded at all.
                    for (i in 1..3) {
                        val key = "EntryPoint$i"
                        val url = properties.getProperty(key)
                        if (url == null || url == "") {
                            continue
                        }
                        urlList.add(url)
                    }
                }

                var configFail = false
                // Every entry is fetched in turn and none is skipped after a success, so a later
                // entry's settings overwrite fields an earlier one set; the loop stops only at the
                // first entry whose settings fail to parse.
                for (entryUrl in urlList) {
                    // 入口地址以Base64形式保存在配置中
                    val configServerUrl = String(Base64.decode(entryUrl.toByteArray(), Base64.DEFAULT), StandardCharsets.UTF_8)
                    Log.v(context.tag, "客户端配置文件服务器地址: $configServerUrl")
                    // Locale.ENGLISH keeps '.' as the decimal mark in the random query, e.g.
                    // "<server>/setting_abc_Android.bin?rnd=0.482913".
                    var filename = String.format(
                        Locale.ENGLISH, "%s/setting" +
                                "_%s_Android.bin?rnd=%f", configServerUrl, SdkConfig.sdkName, Math.random()
                    )
                    // The shared settings get up to 10 download attempts, the per-package file
                    // only 3.
                    val baseSettingOk = context.loadServerConfig(filename, 10)
                    // Dots in the package name become underscores, so a package a.b.c asks for
                    // "<server>/a_b_c.bin?rnd=...".
                    filename = String.format(
                        Locale.ENGLISH, "%s/%s.bin?rnd=%f",
                        configServerUrl, context.activity!!.application.packageName
                            .replace(".", "_"), Math.random()
                    )
                    val pkgSettingOk = context.loadServerConfig(filename, 3)
                    // loadServerConfig returns true when a download fails outright and false only
                    // when decoding or parsing fails, so this alert covers bad content, not an
                    // unreachable server.
                    if (!(baseSettingOk && pkgSettingOk)) {
                        val loadingRel = context.findViewById<LinearLayout>(R.id.loadingRel)
                        context.activity!!.runOnUiThread { loadingRel.visibility = View.VISIBLE }
                        context.showAlert(context.activity!!.getString(R.string.unknown_error))
                        configFail = true
                        break
                    }
                }
                var forceUpdate = false
                if (!configFail) {
                    val params = context.sdkParams
                    // forceBuild is stored as text and parsed as a float: with "12" and
                    // versionCode 11, the forced dialog is posted and start-up stops. Text that is
                    // not a number throws, which lands in the catch below and shows the generic
                    // alert.
                    if (params!!.forceBuild != null) {
                        if (params.forceBuild!!.toFloat() > currentVersionCode(context)) {
                            context.activity!!.runOnUiThread(
                                UpdateDialogRunnable(context, true)
                            )
                            forceUpdate = true
                        }
                    }
                    // 可以进来说明符合强制升级要求，只需要弹出可选升级
                    if (!forceUpdate && params.forceUrl != null && params.noForceBuild != null) {
                        if (params.noForceBuild!!.toFloat() > currentVersionCode(context)) {
                            context.activity!!.runOnUiThread(
                                UpdateDialogRunnable(context, false)
                            )
                        }
                    }
                }
                // Returning here means neither startMain nor checkUpdate runs; from this point the
                // posted alert or forced dialog is the only way forward.
                if (configFail || forceUpdate) {
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
                context.showAlert(context.activity!!.getString(R.string.unknown_error))
                return
            }
            startMain(context)
        }

        /**
         * Returns 0 when the package lookup fails, so then any positive forceBuild forces an
         * upgrade and loadServerConfig looks for the key "Android0".
         */
        private fun currentVersionCode(context: LaunchActivity): Int {
            val activity = context.activity!!
            try {
                val applicationContext = activity.applicationContext
                val packageManager = applicationContext.packageManager
                val packInfo =
                    packageManager.getPackageInfo(
                        applicationContext.packageName,
                        0
                    )
                return packInfo.versionCode
            } catch (e: Exception) {
                e.printStackTrace()
                return 0
            }
        }

        /**
         * Derives the local preload directory from serverUrl, configures ObbManager, reads the
         * bundled info and version files, and stores what the update step needs in UpdateState
         * before calling checkUpdate.
         */
        private fun startMain(context: LaunchActivity) {
            val params = context.sdkParams
            val serverUrl = params!!.serverUrl()
            val preloadPath = context.gamePath + serverUrl.substring(
                0, serverUrl.lastIndexOf('/') + 1
            ).replace("://".toRegex(), "/").replace(":", "#0A")
            val obb = ObbManager.getInstance()
            val progressBar = context.findViewById<ProgressBar>(R.id.progressBar)
            val loadingMsgTv = context.findViewById<TextView>(R.id.loadingMsgTv)
            // A failure while filling ObbManager fields is only logged; the steps below still run.
            try {
                obb.destPath = preloadPath
                obb.activity = context.activity
                val packageName = context.activity!!.application.packageName
                val appContext = context.activity!!.applicationContext
                // The obb name is built as main.<versionCode>.<packageName>.obb, e.g.
                // main.12.a.b.c.obb.
                obb.obbName = "main." + appContext.packageManager.getPackageInfo(
                    appContext.packageName, 0
                ).versionCode + "." + packageName + ".obb"
                val obbPath = appContext.obbDir
                val obbDirPath = obbPath.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val assets = context.activity!!.assets
            val `is` = assets.open("game/infoinfo.bin")
            context.infoContent = readStreamText(`is`)

            if (context.infoContent == null) {
                context.showAlert("info file not found")
                return
            }
            // takeIf turns an empty result into null, so an empty vvcc.bin takes the
            // read_version_config_error branch below.
            context.versionConfig = readObbOrAssetConfig(context.activity!!, "vvcc.bin").takeIf { it.isNotEmpty() }
            Log.v(context.tag, "本地配置文件vc、vc_ts读取结束")
            if (ObbManager.getInstance().hasObb()) {
                context.obbConfig = readObbOrAssetConfig(context.activity!!, "vc_obb")
                Log.v(context.tag, "本地配置文件vc_obb读取结束：" + context.obbConfig)
            }
            if (context.versionConfig != null) {
                // 配置文件读取完成后，检查更新，弹出更新界面
                val configObj = context.versionConfig!!
                // checkGameUpdate reads UpdateState.preloadPath and UpdateState.activity, so these
                // must be assigned before checkUpdate is called.
                UpdateState.activity = context.activity
                UpdateState.preloadPath = context.gamePath
                UpdateState.loadingMsgView = loadingMsgTv
                UpdateState.progressBar = progressBar
                UpdateState.versionConfig = configObj
                if (context.obbConfig == null) {
                    UpdateState.oldVersionConfig = null
                } else {
                    UpdateState.oldVersionConfig = context.obbConfig
                }
                context.checkUpdate()
            } else {
                context.showAlert(context.activity!!.resources.getString(R.string.read_version_config_error))
            }

        }
    }

    /**
     * Can be called from the worker thread, because the view lookup and text change are posted
     * with runOnUiThread.
     */
    fun showLoadingMessage(msg: String) {
        activity!!.runOnUiThread(Runnable {
            val loadingMsgTv = findViewById<TextView>(
                R.id.loadingMsgTv
            )
            loadingMsgTv.text = msg
        })
    }

    /**
     * The dialog cannot be cancelled and offers only the quit_game button handled by
     * QuitClickListener, so each error path that calls this leaves the user no way back into
     * start-up.
     */
    fun showAlert(msg: String) {
        activity!!.runOnUiThread {
            val builder = AlertDialog.Builder(
                this@LaunchActivity
            )
            builder.setTitle(R.string.alert)
            builder.setMessage(msg)
            builder.setIcon(android.R.drawable.ic_dialog_info)
            builder.setCancelable(false)
            builder.setNegativeButton(R.string.quit_game, QuitClickListener())
            builder.show()
        }
    }

    /**
     * Branches on the mode taken from the server settings: 0 shows the check_network alert, 3
     * posts ActivityRunnable directly, 4 or a filtered IP unpacks bundled files, and any other
     * value runs the network update check. isFilterIP is also called by the log line, so its IP
     * request can run twice.
     */
    fun checkUpdate() {
        Log.v(tag, "CurrentMode: " + sdkParams!!.mode)
        Log.v(tag, "IsFilterIP: " + isFilterIP())
        val mode = sdkParams!!.mode
        if (mode == 0) {
            showAlert(activity!!.getString(R.string.check_network))
        } else if (mode == 3) {
            activity!!.runOnUiThread(ActivityRunnable(this))
        } else if (mode == 4 || isFilterIP()) {
            unpackAndStart()
        } else {
            checkGameUpdate()
        }
    }

    /**
     * Compares the local base and resource version numbers with the remote ones at updateUrl,
     * chooses a base zip, an incremental patch or all.zip, reads sizes from size.json, then starts
     * one download or reports no update. A network or parse exception anywhere in the check ends
     * in the alert at the bottom.
     */
    private fun checkGameUpdate() {
        val params = SdkParams.getInstance()
        showLoadingMessage(activity!!.resources.getString(R.string.decompressing))
        // With infoContent "a|b" the modify time is "b"; without a '|' the whole text is used.
        var modifyTime = infoContent!!
        if (infoContent!!.contains("|")) {
            modifyTime = infoContent!!.split("|")[1]
        }
        Updater.start(activity!!, gamePath, modifyTime, false)
        showLoadingMessage(activity!!.resources.getString(R.string.check_update))
        val downloader = UpdateState.Companion
        Log.v("GameUpdateUtil", "开始检查更新")
        val updateUrl = params.updateUrl
        val serverUrl = params.serverUrl()
        // This repeats startMain's path derivation; startMain set UpdateState.preloadPath to
        // gamePath, so the result is the same directory.
        val preloadPath = (UpdateState.preloadPath
            + serverUrl.substring(0,
            serverUrl.lastIndexOf('/') + 1
        ).replace("://".toRegex(), "/")
            .replace(":", "#0A"))
        // A version file already written under the preload directory takes priority; the bundled
        // asset is only read when that file is missing or empty.
        var baseVersionLocal = readTextFileOrNull(preloadPath + "/base.version")
        if (baseVersionLocal == null || baseVersionLocal == "") {
            try {
                val assets = UpdateState.activity!!.assets
                val `is` = assets.open("game/base.version")
                baseVersionLocal = readStreamText(`is`)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Log.v(
            "GameUpdateUtil",
            "baseVersionLocal：$baseVersionLocal"
        )
        var resVersionLocal = readTextFileOrNull(preloadPath + "/resource.version")
        if (resVersionLocal == null || resVersionLocal == "") {
            try {
                val assets = UpdateState.activity!!.assets
                val `is` = assets.open("game/resource.version")
                resVersionLocal = readStreamText(`is`)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Log.v(
            "GameUpdateUtil",
            "resVersionLocal：$resVersionLocal"
        )
        try {
            val url = String.format(
                Locale.ENGLISH, "%s/base.version?rnd=%s%s",
                updateUrl, System.currentTimeMillis().toString(),
                (Math.random() * 10000000).toString()
            )
            Log.v("GameUpdateUtil", "baseVersionRemoteUrl：$url")
            // A null result from fetchWithRetry throws here and is caught below as a network
            // failure; the text "404" is handled separately just after.
            val baseVersionRemote = fetchWithRetry(url, 3)!!
            Log.v(
                "GameUpdateUtil",
                "baseVersionRemote：$baseVersionRemote"
            )
            val url2 = String.format(
                Locale.ENGLISH, "%s/resource.version?rnd=%s%s",
                updateUrl, System.currentTimeMillis().toString(),
                (Math.random() * 10000000).toString()
            )
            Log.v("GameUpdateUtil", "resVersionRemoteUrl：$url2")
            val resVersionRemote = fetchWithRetry(url2, 3)!!
            Log.v(
                "GameUpdateUtil",
                "resVersionRemote：$resVersionRemote"
            )
            // A missing remote version file only shows a toast and returns, so no alert appears
            // and start-up does not continue.
            if ("404" == baseVersionRemote) {
                // 远程文件未配置
                UpdateState.activity!!.runOnUiThread(
                    ToastRunnable(
                        "Server base.version is Not Exist"
                    )
                )
                return
            }
            if ("404" == resVersionRemote) {
                // 远程文件未配置
                UpdateState.activity!!.runOnUiThread(
                    ToastRunnable(
                        "Server resource.version is Not Exist"
                    )
                )
                return
            }
            var baseVersionLocal2 =
                ""
            if (baseVersionLocal != null) {
                // The pattern removes all whitespace, so " 12\r\n" becomes "12" before the numeric
                // comparison.
                baseVersionLocal2 =
                    baseVersionLocal.replace("\\s*|\t|\r|\n".toRegex(), "")
            }
            var resVersionLocal2 = ""
            if (resVersionLocal != null) {
                resVersionLocal2 = resVersionLocal.replace("\\s*|\t|\r|\n".toRegex(), "")
            }
            val baseVersionRemote2 = baseVersionRemote.replace("\\s*|\t|\r|\n".toRegex(), "")
            val resVersionRemote2 = resVersionRemote.replace("\\s*|\t|\r|\n".toRegex(), "")
            // Example: local base "5" and remote "6" gives base.zip?v=6. When the local base is
            // empty, only a non-empty remote is needed and toInt is not reached. Clearing
            // resVersionLocal2 makes the resource step below take the full all.zip path.
            if ((baseVersionLocal2 == "" && baseVersionRemote2 != "") || (baseVersionRemote2 != ""
                    && baseVersionRemote2.toInt() > baseVersionLocal2.toInt())
            ) {
                UpdateState.baseZipUrl = updateUrl + "/base.zip?v=" + baseVersionRemote2
                resVersionLocal2 = ""
            }
            var isAll = false
            // Example: local resource "3", remote "5". upgrade.json is fetched and, if it maps "3"
            // to a file name, that file under updateUrl is used. Otherwise all.zip?v= is used with
            // the base and resource versions joined as text, so base "6" and resource "5" give
            // v=65.
            if ((resVersionLocal2 == "" && resVersionRemote2 != "") || (resVersionRemote2 != ""
                    && resVersionRemote2.toInt() > resVersionLocal2.toInt())
            ) {

                // 版本号异常，resZip需要强制全量更新
                if (resVersionLocal2 == "") {
                    UpdateState.resZipUrl = updateUrl + "/all.zip?v=" + baseVersionRemote2 + resVersionRemote2
                    isAll = true
                } else {
                    // 获取 upgrade.json
                    val upgradeJsonUrl = String.format(
                        Locale.ENGLISH, "%s/upgrade.json?rnd=%s%s",
                        updateUrl, System.currentTimeMillis().toString(),
                        (Math.random() * 10000000).toString()
                    )
                    val upgradeJsonString = fetchWithRetry(
                        upgradeJsonUrl,
                        3
                    )
                    if (upgradeJsonString == null || "404" == upgradeJsonString) {
                        UpdateState.resZipUrl = updateUrl + "/all.zip?v=" + baseVersionRemote2 + resVersionRemote2
                        isAll = true
                    } else {
                        val upgradeJson = JsonDict.parse(
                            upgradeJsonString
                        )
                        val incremental = upgradeJson.getString(resVersionLocal2)
                        if (incremental != null) {
                            val resZipUrl = String.format(
                                Locale.ENGLISH, "%s/%s", updateUrl,
                                incremental
                            )
                            UpdateState.resZipUrl = resZipUrl
                            isAll = false
                        } else {
                            UpdateState.resZipUrl = updateUrl + "/all.zip?v=" + baseVersionRemote2 + resVersionRemote2
                            isAll = true
                        }
                    }
                }

            }
            // The preload directory is created before any download so that the downloads have a
            // target directory.
            val destDir = File(preloadPath)
            if (!destDir.exists()) {
                destDir.mkdirs()
            }
            // size.json is only fetched when a download was chosen. If it is missing, the URLs
            // stay and no sizes are set. If the needed "all" or version-keyed size is absent,
            // resZipUrl is cleared, so the resource download is skipped.
            if (UpdateState.baseZipUrl != null || UpdateState.resZipUrl != null) {
                // 获取更新文件大小配置
                val updateSizeUrl = String.format(
                    Locale.ENGLISH, "%s/size.json?rnd=%f",
                    updateUrl, Math.random()
                )
                val updateSizeString = fetchWithRetry(updateSizeUrl, 3)
                if (updateSizeString != null && "404" != updateSizeString) {
                    val updateSizeJson = JsonDict.parse(updateSizeString)
                    val baseSize = updateSizeJson.getString("base")
                    UpdateState.baseSize = baseSize.toInt()
                    if (isAll) {
                        if (updateSizeJson.containsKey("all")) {
                            val allSize = updateSizeJson.getString("all")
                            UpdateState.allSize = allSize.toInt()
                        } else {
                            UpdateState.resZipUrl = null
                        }
                    } else {
                        if (updateSizeJson.containsKey(resVersionLocal2)) {
                            val resSize = updateSizeJson.getString(resVersionLocal2)
                            UpdateState.allSize = resSize.toInt()
                        } else {
                            UpdateState.resZipUrl = null
                        }
                    }
                }
            }

            // 需要更新base资源
            if (UpdateState.baseZipUrl != null) {
                Log.v("GameUpdateUtil", "开始更新 baseZip")
                downloader.downloadBase(preloadPath)
            } else {
                // 需要更新res资源
                if (UpdateState.resZipUrl != null) {
                    Log.v("GameUpdateUtil", "开始更新 resZip")
                    downloader.downloadRes(preloadPath)
                } else {
                    Log.v("GameUpdateUtil", "最新资源文件，无需更新")
                    downloader.finishNoUpdate()
                }
            }
        } catch (e: Exception) {
            showAlert("Read Upgrade Config File Fail,Please Check NetWork！")
            e.printStackTrace()
        }
    }

    /**
     * Takes the first '|' piece of infoContent, e.g. "a" from "a|b", or the whole text when there
     * is no '|', and posts ActivityRunnable once Updater.start returns.
     */
    private fun unpackAndStart() {
        showLoadingMessage(activity!!.resources.getString(R.string.decompressing))
        val modifyTime = infoContent!!.split("|")[0]
        Updater.start(activity!!, gamePath, modifyTime, true)
        activity!!.runOnUiThread(ActivityRunnable(this))
    }

    /**
     * super is not called, so Back never closes the screen directly: the dialog's quit button goes
     * to QuitClickListener and cancel just dismisses it.
     */
    override fun onBackPressed() {
        activity!!.runOnUiThread(Runnable {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.alert)
            builder.setMessage(R.string.quit_game_confirm)
            builder.setIcon(android.R.drawable.ic_dialog_info)
            builder.setCancelable(false)
            builder.setNegativeButton(R.string.quit_game, QuitClickListener())
            builder.setPositiveButton(R.string.cancel, null)
            builder.show()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launch_new)
        //禁止休眠
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must be set before checkPermissions, since loadConfig and the permission request both
        // dereference activity.
        activity = this
        SdkConfig.log("BS")
        // All remote settings are written into this shared instance by loadServerConfig, and
        // checkUpdate and isFilterIP read it back.
        sdkParams = SdkParams.getInstance()
        if ("channelalpha" != "channelbeta") {
            checkPermissions()
        } else {
            // 健康提示显示1秒后再检查权限
            val healthNotice = findViewById<RelativeLayout>(R.id.health_notice_rel)
            healthNotice.visibility = View.VISIBLE
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread { healthNotice.visibility = View.GONE }
                    checkPermissions()
                }
            }, 1000L)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.v(tag, "onDestroy")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        Log.v(tag, "onPause")
    }

    /**
     * An empty result array is treated as all granted. Otherwise any PERMISSION_DENIED entry makes
     * the flag false. The listener is dereferenced with !!, so checkPermissions must have
     * registered it first.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val manager: PermissionManager = PermissionManager.getInstance()
        if (grantResults.isEmpty()) {
            manager.listener!!.onAllGranted()
        } else {
            var result = true
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    result = false
                }
            }
            manager.listener!!.onResult(requestCode, result)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.v(tag, "onResume")
    }

    override fun onStart() {
        super.onStart()
        Log.v(tag, "onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.v(tag, "onStop")
    }

    fun isFilterIP(): Boolean {
        val params = sdkParams!!
        val blackWhiteList = params.blackWhiteList
        val blackWhiteNetSegment = params.blackWhiteNetSegment
        val currentNetIpUrl = params.currentNetIpUrl
        var currentNetIP = "0.0.0.0"
        if (currentNetIpUrl != null) {
            try {
                val url = URL(currentNetIpUrl)
                //得到connection对象。
                val httpConnection = url.openConnection() as HttpURLConnection
                // 设置是否使用缓存
                httpConnection.setUseCaches(false)
                // 设置请求方式（GET/POST）
                httpConnection.setRequestMethod("GET")
                // The request is sent with a fixed desktop-browser user-agent string.
                httpConnection.setRequestProperty(
                    "user-agent",
                    "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36"
                )
                val responseCode = httpConnection.getResponseCode()
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = httpConnection.getInputStream()
                    //获取返回的数据
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                    var line: String?
                    val response = StringBuilder()
                    while ((bufferedReader.readLine().also { line = it }) != null) {
                        response.append(line)
                    }
                    inputStream.close()
                    currentNetIP = response.toString()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        Log.v(tag, "当前网络IP: $currentNetIP")
        if (blackWhiteList != null && blackWhiteList == currentNetIP) {
            return true
        }
        if (blackWhiteNetSegment != null) {
            val netSegmentArr = blackWhiteNetSegment.split("|").toTypedArray()
            for (netSegment in netSegmentArr) {
                if (currentNetIP.startsWith(netSegment)) {
                    return true
                }
            }
        }
        return false
    }


    // 从服务器读取配置文件
    fun loadServerConfig(baseUrl: String, maxTryTime: Int): Boolean {
        Log.v(tag, "配置文件Url: $baseUrl")
        val sdkParams = SdkParams.getInstance()
        val timeout = 5
        var content: ByteArray? = null
        for (i in 0 until maxTryTime) {
            try {
                content = downloadBytes(
                    baseUrl,
                    timeout * (i + 1) * 1000
                )
                break
            } catch (e: Exception) {
                Log.e("ReadUtil", baseUrl + ":" + e.message)
                e.printStackTrace()
            }
        }
        if (content != null) {
            try {
                val keyLen = keyData!!.size
                val contentLen = content.size
                for (i in 0 until contentLen) {
                    // Each byte is XORed with the key byte at i modulo the key length, so with a
                    // 4-byte key, byte 9 uses key byte 1. keyData must have been set by loadConfig
                    // beforehand.
                    content[i] = (content[i].toInt() xor keyData!![i % keyLen].toInt()).toByte()
                }
                val json = JsonDict.parse(String(content, StandardCharsets.UTF_8))
                // A per-version key such as "Android12" for versionCode 12 takes priority over
                // testMode when the mode is chosen.
                val fieldName = String.format(Locale.ENGLISH, "Android%d", currentVersionCode(this))
                if (json.containsKey(fieldName)) {
                    sdkParams.mode = json.getInt(fieldName)
                } else if (json.containsKey("testMode")) {
                    sdkParams.mode = json.getInt("testMode")
                }
                // Every following field is copied only when its key is present, so values from an
                // earlier settings file survive when a later file leaves them out; this is how the
                // shared and per-package files combine.
                if (json.containsKey("webVer")) {
                    sdkParams.webVer = json.getInt("webVer")
                }
                if (json.containsKey("nativeRender")) {
                    sdkParams.nativeRender = json.getInt("nativeRender")
                }
                if (json.containsKey("url")) {
                    sdkParams.url = json.getString("url")
                }
                if (json.containsKey("webUrl")) {
                    sdkParams.webUrl = json.getString("webUrl")
                }
                if (json.containsKey("tsUrl")) {
                    sdkParams.tsUrl = json.getString("tsUrl")
                }
                if (json.containsKey("tsWebUrl")) {
                    sdkParams.tsWebUrl = json.getString("tsWebUrl")
                }
                if (json.containsKey("update")) {
                    sdkParams.updateUrl = json.getString("update")
                }

                if (json.containsKey("forceBuild")) {
                    sdkParams.forceBuild = json.getString("forceBuild")
                }
                if (json.containsKey("noForceBuild")) {
                    sdkParams.noForceBuild = json.getString("noForceBuild")
                }
                if (json.containsKey("forceUrl")) {
                    sdkParams.forceUrl = json.getString("forceUrl")
                }
                if (json.containsKey("checkTime")) {
                    sdkParams.checkTime = json.getInt("checkTime")
                }
                if (json.containsKey("tsLoginServer")) {
                    sdkParams.tsLoginServer = json.getString("tsLoginServer")
                }
                if (json.containsKey("loginServer")) {
                    sdkParams.loginServer = json.getString("loginServer")
                }
                if (json.containsKey("loginKey")) {
                    sdkParams.loginKey = json.getString("loginKey")
                }
                if (json.containsKey("loginPort")) {
                    sdkParams.loginPort = json.getInt("loginPort")
                }
                if (json.containsKey("loginWebPort")) {
                    sdkParams.loginWebPort = json.getInt("loginWebPort")
                }
                if (json.containsKey("productPrefix")) {
                    sdkParams.productPrefix = json.getString("productPrefix")
                }
                if (json.containsKey("productIdMap")) {
                    sdkParams.productIdMap = json.getJSONObject("productIdMap")
                }
                if (json.containsKey("gameIcon")) {
                    sdkParams.gameIcon = json.getString("gameIcon")
                }
                if (json.containsKey("extra")) {
                    sdkParams.extra = json.getJSONObject("extra")
                }
                if (json.containsKey("clientParams")) {
                    sdkParams.clientParams = json.getJSONObject("clientParams")
                }
                if (json.containsKey("peiUrl")) {
                    sdkParams.peiUrl = json.getString("peiUrl")
                }
                if (json.containsKey("wpei")) {
                    sdkParams.wpei = json.getBoolean("wpei")
                }
                if (json.containsKey("wpeiurl")) {
                    sdkParams.webPeiUrl = json.getString("wpeiurl")
                }
                if (json.containsKey("blackWhiteL")) {
                    sdkParams.blackWhiteList = json.getString("blackWhiteL")
                }
                if (json.containsKey("blackWhiteLNetSegment")) {
                    sdkParams.blackWhiteNetSegment = json.getString("blackWhiteLNetSegment")
                }
                if (json.containsKey("currentNetIpUrl")) {
                    sdkParams.currentNetIpUrl = json.getString("currentNetIpUrl")
                }
                if (json.containsKey("unityGameSdkLogin")) {
                    sdkParams.unityGameSdkLogin = json.getBoolean("unityGameSdkLogin")
                }
                if (json.containsKey("checkGoogleTicketUrl")) {
                    sdkParams.checkGoogleTicketUrl = json.getString("checkGoogleTicketUrl")
                }
                if (json.containsKey("gameLanguage")) {
                    sdkParams.gameLanguage = json.getString("gameLanguage")
                }
                if (json.containsKey("nativeUnzipJson")) {
                    sdkParams.nativeUnzipJson = json.getBoolean("nativeUnzipJson")
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "解析服务器配置文件错误")
                return false
            }
        }
        // 通用配置文件获取失败跳过解析
        return true
    }
}
