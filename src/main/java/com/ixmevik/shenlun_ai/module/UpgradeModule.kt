/*
 * Lets JavaScript start an in-app upgrade. checkUpgrade stores the token, asks the server, and on
 * an update opens a dialog whose confirm button picks one route by downloadUrl: a store page, the
 * browser, or an in-app download. The download path first needs the install-packages permission;
 * when it has to be requested, onRequestPermissionsResult resumes the download or opens the
 * settings page. Download callbacks are sent as coded messages to mHandler on the main looper,
 * which updates the loading dialog and installs the file. versionBean and version are set in
 * checkUpgrade, so the permission callback relies on that call having happened first.
 */
package com.ixmevik.shenlun_ai.module

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.ixmevik.httpmanager.ApiManager
import com.ixmevik.httpmanager.HttpCallBackListener
import com.ixmevik.httpmanager.OnResponse
import com.ixmevik.httpmanager.Rsp
import com.ixmevik.httpmanager.TokenUtils
import com.ixmevik.shenlun_ai.App
import com.ixmevik.shenlun_ai.R
import com.ixmevik.shenlun_ai.api.ApiManagerService
import com.ixmevik.shenlun_ai.bean.VersionBean
import com.ixmevik.shenlun_ai.ui.widget.QXLoading
import com.ixmevik.shenlun_ai.utils.FileUtils

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.common.UniModule

import java.io.File

class UpgradeModule : UniModule() {

    companion object {
        private const val TAG = "UpgradeModule"

        // 打开了未知来源应用的设置界面
        private const val GET_UNKNOWN_APP_SOURCES = 1

        // 应用里安装包的权限
        private const val INSTALL_PACKAGES_REQUEST = 2

        /**
         * Preference key set to true when the user confirms the update and reset to false once the
         * download finishes, just before install.
         */
        private const val isAgreeName = "Is_Agree_Update"
    }

    /**
     * The single loading dialog reused by showLoading and closed by hideLoading.
     */
    private var qxLoading: QXLoading? = null
    /**
     * Version sent to the server, later compared with versionBean.version after permission is
     * granted.
     */
    private var version = 0f
    /**
     * Assigned only when the server reports an update is needed; onRequestPermissionsResult reads
     * it, so reaching that callback without this assignment throws.
     */
    private lateinit var versionBean : VersionBean


    /**
     * Exposed to JavaScript; the token is written to the preferences file before the version
     * request is built.
     */
    @UniJSMethod(uiThread = true)
    fun checkUpgrade(token : String) {
        TokenUtils.saveToken(mUniSDKInstance.context.applicationContext,token)
        version = "1.003".toFloat()

        // !! throws a NullPointerException if getApi returns null.
        ApiManager.getApi(ApiManagerService::class.java)!!.let { it ->

            val observable = it.checkUserVersion(6, version)

            ApiManager.load(observable, object : OnResponse<VersionBean>() {
                override fun success(rsp: Rsp<VersionBean>) {
                    rsp.let {
                        // Only code 200 with non-null data and needUpdate true opens the dialog;
                        // every other reply, and error(), does nothing.
                        if (it.code == 200) {
                            it.data?.let {
                                if (it.needUpdate) { //更新
                                    versionBean = it
                                    updateVersion(versionBean)
                                }
                            }
                        }
                    }
                }
                override fun error(rsp: Rsp<VersionBean>) {

                }
            })
        }
    }


    /**
     * 判断应用市场是否安装
     */
    private fun installationTreasure(): Boolean {
        // Scans the installed packages for a case-insensitive name match and returns on the first
        // hit.
        val packageManager = App.getInstance().packageManager
        val packages = packageManager.getInstalledPackages(0)
        for (i in packages.indices) {
            if (packages[i].packageName.equals(
                    "com.tencent.android.qqdownloader",
                    ignoreCase = true
                )
            ) {
                return true
            }
        }
        return false
    }

    /**
     * 版本更新
     */
    private fun updateVersion(versionBean: VersionBean) {
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        val updateView = LayoutInflater.from(mUniSDKInstance.context).inflate(R.layout.dialog_update, null)
        val versionDialog = Dialog(mUniSDKInstance.context)
        versionDialog.setContentView(updateView)

        versionDialog.setCanceledOnTouchOutside(false)
        val window = versionDialog.window!!
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Neither outside taps nor Back close the dialog; only the cancel button or one of the
        // confirm routes below dismisses it.
        versionDialog.setCancelable(false)

        val cancelTextView = updateView.findViewById<TextView>(R.id.cancel_tv)
        val confirmTextView = updateView.findViewById<TextView>(R.id.confirm_tv)
        updateView.findViewById<TextView>(R.id.content_tv).text = versionBean.detail

        cancelTextView.setOnClickListener {
            versionDialog.dismiss()
        }

        confirmTextView.setOnClickListener {
            // Consent is recorded before the route is chosen: an empty downloadUrl goes to a store
            // page, the checked prefix to the browser, anything else to the in-app download.
            TokenUtils.put(App.getInstance(),isAgreeName,true)
            if (TextUtils.isEmpty(versionBean.downloadUrl)) {
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val uri = Uri.parse("market://details?id=com.ixmevik.shenlun_ai")
                    intent.setClassName(
                        "com.tencent.android.qqdownloader", "com.tencent.pangu.link.LinkProxyActivity"
                    )
                    intent.data = uri
                    // setClassName makes the intent explicit, so startActivity throws when that
                    // package is missing; the catch only prints the trace and the dialog stays
                    // open.
                    mUniSDKInstance.context.startActivity(intent)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            } else {
                // Links with this prefix open in an external browser instead of being downloaded
                // in the app.
                if (versionBean.downloadUrl.startsWith("https://www.pgyer.com")) {
                    // 跳转浏览器
                    val uri: Uri = Uri.parse(versionBean.downloadUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    mUniSDKInstance.context.startActivity(intent)
                    versionDialog.dismiss()
                } else {

                    // The dialog closes only when the download has started; while permission is
                    // being requested it stays open.
                    if (checkInstallPermissions(versionBean)) {
                        versionDialog.dismiss()
                    }
                }
            }
        }
        versionDialog.show()
    }

    private fun checkInstallPermissions(versionBean: VersionBean): Boolean {
        //先判断是否有安装位置权限，有就直接安装，无则申请权限，获取权限后再安装。
        val packageManager: PackageManager = App.getInstance().packageManager
        // If installs are allowed the download starts at once and true is returned; otherwise the
        // permission is requested and onRequestPermissionsResult continues under
        // INSTALL_PACKAGES_REQUEST.
        return if (packageManager.canRequestPackageInstalls()) {
            // 可以请求安装位置的权限
            download(versionBean.downloadUrl, versionBean.version)
            true
        } else {
            //申请权限
            ActivityCompat.requestPermissions((mUniSDKInstance.context as Activity), arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), INSTALL_PACKAGES_REQUEST)
            false
        }
    }


    private fun download(url: String, version : Float) {
        // The dialog reference travels with each progress message, so updates reach this dialog
        // even if the field is replaced later.
        val loading = showLoading("下载中", false)
        FileUtils.downloadApk(App.getInstance(), url,version, object : HttpCallBackListener {
            override fun onFinish(response: File) {
                // Each callback becomes a message to mHandler: code 1 carries the File, code 2 the
                // type and percent in arg1 and arg2, code 3 signals failure.
                mHandler.obtainMessage(1, response).sendToTarget()
            }
            override fun onProgress(type: Int, progress: Int) {
                mHandler.obtainMessage(2, type, progress, loading).sendToTarget()
            }
            override fun onError(e: Exception) {
                mHandler.obtainMessage(3).sendToTarget()
            }
        })
    }

    /**
     * Bound to the main looper, so the dialog, toast and install calls run on the UI thread
     * whichever thread sent the message.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    hideLoading()
                    Log.d(TAG, "LuncherActivity 下载成功")
                    val file = msg.obj as File

                    TokenUtils.put(App.getInstance(),isAgreeName,false)
                    // The consent flag is cleared before the file path is handed to
                    // FileUtils.install.
                    FileUtils.install(mUniSDKInstance.context, file.path)
                }
                2 -> {
                    val loading = msg.obj as QXLoading
                    // arg1 of 0 picks the first label and any other value the second; with arg1 0
                    // and arg2 45 the dialog shows the first label followed by 45%.
                    val type: String = if (msg.arg1 == 0) "下载中" else "解析中"
                    loading.setMessage("$type${msg.arg2}%")
                }
                3 -> {
                    hideLoading()
                    Log.d(TAG, "LuncherActivity 下载失败")
                    Toast.makeText(mUniSDKInstance.context,"下载升级文件失败",Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are only passed to the superclass.
        if (requestCode == INSTALL_PACKAGES_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //获取到了权限，继续升级
                if (versionBean.version > version) {
                    //开始下载
                    download(versionBean.downloadUrl, versionBean.version)
                }
            } else {
                //重定向到权限设置界面，如果没有允许应用安装权限，则进行提示
                val packageURI = Uri.parse("package:com.ixmevik.shenlun_ai")
                // A denial or an empty result opens the unknown-sources settings page for this
                // package, with request code GET_UNKNOWN_APP_SOURCES.
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                (mUniSDKInstance.context as Activity).startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES)
            }
        }
    }

    private fun showLoading(msg: String?, cancelOutside: Boolean): QXLoading? {
        // A local copy allows smart casts; a dialog still showing is given the new message and
        // returned without another show(), while a missing or dismissed one is rebuilt, stored in
        // the field and shown.
        var qxLoading = qxLoading
        qxLoading = if (qxLoading == null) {
            QXLoading.Builder(mUniSDKInstance.context).setMessage(msg).setCancelable(false)
                .setCancelOutside(cancelOutside).create()
        } else {
            if (!qxLoading.isDismiss) {
                qxLoading.setMessage(msg)
                return qxLoading
            } else {
                QXLoading.Builder(mUniSDKInstance.context).setMessage(msg).setCancelable(false)
                    .setCancelOutside(cancelOutside).create()
            }
        }
        this.qxLoading = qxLoading
        qxLoading!!.show()
        return qxLoading
    }

    private fun hideLoading() {
        // Nothing happens if no dialog exists or it is not showing, so repeated calls are
        // harmless.
        if (qxLoading != null && qxLoading!!.isShowing) {
            qxLoading!!.dismiss()
        }
    }

}
