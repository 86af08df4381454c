/*
 * Callback for progress tagged by type, errors and a finished file.
 */
package com.ixmevik.httpmanager

import java.io.File

interface HttpCallBackListener {

    fun onError(e: Exception)

    fun onProgress(type: Int, progress: Int) {}

    fun onFinish(response: File) {}
}
