/*
 * Reports bytes moved so far, total length and whether the transfer finished.
 */
package com.ixmevik.httpmanager

interface ProgressListener {
    fun onProgress(sendLength: Long, contentLength: Long, completed: Boolean)
}
