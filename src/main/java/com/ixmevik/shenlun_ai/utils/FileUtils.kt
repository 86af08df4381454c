/*
 * Downloads an APK into the app's external download directory and opens it with the system package
 * installer. downloadApk gets its target from createFile, returns an existing file at once, and
 * otherwise streams into a .part file on the io scheduler, renames it and reports through the
 * listener. install takes the finished path and passes a FileProvider URI to the installer.
 */
package com.ixmevik.shenlun_ai.utils

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import com.ixmevik.httpmanager.ApiManager
import com.ixmevik.httpmanager.HttpCallBackListener
import com.ixmevik.shenlun_ai.api.ApiManagerService

import io.reactivex.schedulers.Schedulers

import java.io.File

class FileUtils {
    companion object {
        fun downloadApk(
            baseContext: Context,
            url: String,
            version: Float,
            listener: HttpCallBackListener
        ) {
            val index = url.lastIndexOf("/")
            val name = url.substring(startIndex = index)
            // %f prints six decimals, so version 1.5 gives the prefix v_1.500000_.
            val fileName = java.lang.String.format("v_%f_%s", version, name)
            val file = createFile(baseContext, fileName)
            if (file.exists()) {
                listener.onFinish(file)
                return
            }
            // The body is written beside the file and renamed to it only when complete, so a file
            // that exists is a whole download.
            val part = File(file.path + ".part")
            // Set before the request so download progress reaches this listener, and reset to null
            // after writing.
            ApiManager.setProgressHandler(listener)
            ApiManager.getApi(ApiManagerService::class.java)!!
                .downloadFile(url)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({
                    val code = ApiManager.writeFile2Disk(it, part.path, listener)
                    // A nonzero code or a failed rename leaves nothing at the final name, so a
                    // later call downloads again.
                    if (code == 0 && part.renameTo(file)) {
                        listener.onFinish(file)
                    } else {
                        listener.onError(java.lang.RuntimeException("save file to local error"))
                    }
                    ApiManager.setProgressHandler(null)
                }, {
                    listener.onError(java.lang.RuntimeException(it.message))
                })
        }

        fun createFile(context: Context, fileName: String): File {
            val dir = context.getExternalFilesDir("download")!!
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return File(dir, fileName)
        }

        fun install(context: Context, filePath: String) {
            val file = File(filePath)
            var intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open the content URI.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(
                context,
                "com.ixmevik.shenlun_ai.dc.fileprovider",
                file
            )
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            context.startActivity(intent)
        }
    }
}
