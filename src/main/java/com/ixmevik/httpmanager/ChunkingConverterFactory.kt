/*
 * Supplies request body converters for parameters marked @Body or @Chunked, so a listener can
 * follow how many bytes of a request are written. The next converter in Retrofit's chain builds
 * the real body. The result is wrapped in a RequestBody that passes on its type and length but
 * writes through a counting ForwardingSink, which reports the running total to the listener after
 * each write.
 */
package com.ixmevik.httpmanager

import java.lang.reflect.Type
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.http.Body

class ChunkingConverterFactory(private var requestBody: RequestBody, private var listener: ProgressListener) : Converter.Factory() {

    /**
     * Reassigned on every writeTo, so it only holds the sink of the latest write.
     */
    private lateinit var bufferedSink: BufferedSink

    override fun requestBodyConverter(type: Type?, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>?, retrofit: Retrofit): Converter<*, RequestBody>? {
        var isAnnotatedByBody = false

        // Either annotation opts a parameter in. For any other parameter null is returned, so
        // Retrofit asks the next factory.
        for (annotation in parameterAnnotations) {
            if (annotation is Body) {
                isAnnotatedByBody = true
            }
            if (annotation is Chunked) {
                isAnnotatedByBody = true
            }
        }
        if (!isAnnotatedByBody) return null
        // nextRequestBodyConverter skips this factory, so the delegate can't be this converter
        // again.
        val delegate: Converter<Any, RequestBody> = retrofit.nextRequestBodyConverter(this, type, parameterAnnotations, methodAnnotations)

        return Converter<Any, RequestBody> {
            val body = delegate.convert(it)!!

            object : RequestBody() {

                override fun contentType(): MediaType? {
                    return body.contentType()
                }

                override fun contentLength(): Long {
                    return body.contentLength()
                }

                override fun writeTo(sink: BufferedSink) {
                    // The body is written through the counting sink, so the listener hears each
                    // write.
                    bufferedSink = sink(sink).buffer()
                    body.writeTo(bufferedSink)
                    bufferedSink.flush()
                }

                private fun sink(sink: Sink): Sink {
                    return object : ForwardingSink(sink) {

                        /**
                         * The counters belong to each new sink, so every writeTo starts counting
                         * from zero.
                         */
                        var bytesWritten: Long = 0
                        var contentLength: Long = 0

                        override fun write(source: Buffer, byteCount: Long) {
                            super.write(source, byteCount)

                            // The length is looked up on the first write and kept. For example, a
                            // 3000-byte body written as 2048 then 952 reports (2048, 3000, false)
                            // and then (3000, 3000, true).
                            if (contentLength == 0L) {
                                contentLength = contentLength()
                            }
                            bytesWritten += byteCount
                            listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength)
                        }
                    }
                }
            }
        }
    }

    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class Chunked
}
