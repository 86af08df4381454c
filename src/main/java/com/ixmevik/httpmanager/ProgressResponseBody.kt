/*
 * Wraps a ResponseBody so each read reports the running byte count to a listener while the bytes
 * pass through unchanged. Type and length come from the wrapped body. source() builds the counting
 * source on its first call and returns that same one afterwards, so all readers share one counter.
 */
package com.ixmevik.httpmanager

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(var responseBody: ResponseBody, var progressListener: ProgressListener) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {

        // Caching keeps totalBytesRead from restarting if source() is called again.
        if (bufferedSource == null) {
            bufferedSource = source(responseBody.source()).buffer()
        }

        return bufferedSource!!
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead : Long = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // End of stream (-1) adds nothing, so the last call repeats the total with
                // completed true. For example, 1500 bytes read as 1024 and 476 report (1024, 1500,
                // false), (1500, 1500, false), (1500, 1500, true).
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                progressListener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1L)
                return bytesRead
            }
        }
    }
}
