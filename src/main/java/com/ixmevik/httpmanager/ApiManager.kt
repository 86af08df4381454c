/*
 * Keeps one process-wide Retrofit client and service, which init builds once and getApi returns
 * (getApi gives null before init). Each request passes through AddTokenInterceptor, which adds a
 * bearer Authorization header when none is set and can switch the call to long timeouts, then
 * through the logging interceptor. A network interceptor then wraps every response body in
 * ProgressResponseBody, so read progress reaches the handler from setProgressHandler as a
 * percentage with type 0. load runs an Rx request on the io scheduler, delivers results on the
 * main thread and maps failures to Rsp codes for OnResponse. writeFile2Disk copies a body to a
 * file and reports its progress with type 1.
 */
package com.ixmevik.httpmanager

import android.app.Application
import android.text.TextUtils
import android.util.Log
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiManager {

    companion object {

        /**
         * Timeouts are in seconds. The short one is set on the client for every call; the long one
         * applies only to calls marked with a timeoutDuration header of timeout_long.
         */
        private val TAG = "ApiManager"
        private val TIMEOUT_SHORT = 15
        private val TIMEOUT_LONG = 120

        /**
         * A non-null retrofit is the sign that init has run, for both init and getApi.
         */
        private var retrofit: Retrofit? = null
        /**
         * Typed Any so one field can hold the service of whatever apiClass init was given; getApi
         * casts it back unchecked.
         */
        private var apiService : Any? = null

        /**
         * One handler is shared by every request. When it is null, progress is only logged.
         */
        private var mProgressHandler: HttpCallBackListener? = null

        /**
         * This can be set or cleared at any time, even before init, because the progress listener
         * reads the field on each callback instead of capturing it.
         */
        fun setProgressHandler(mProgressHandler: HttpCallBackListener?) {
            this.mProgressHandler = mProgressHandler
        }


        /**
         * Only the first call builds anything; later calls are ignored even with a different
         * baseUrl or apiClass, because retrofit is already set.
         */
        fun <T> init(application: Application, baseUrl: String?, apiClass: Class<T>?) {
            if (retrofit == null) {
                //打印retrofit日志
                val logging = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { Log.d(TAG, "OKHttp-----$it") })
                // At BODY level, headers and full request and response bodies all go to the debug
                // log.
                logging.level = HttpLoggingInterceptor.Level.BODY
                logging.redactHeader("Authorization")

                // Turns byte counts into a percentage. For example, 512 of 2048 bytes gives
                // 512*100/2048 = 25, which is sent as onProgress(0, 25); type 0 marks network
                // reads, unlike the type 1 of writeFile2Disk.
                val listener : ProgressListener = object : ProgressListener {

                    override fun onProgress(progress: Long, total: Long, completed: Boolean) {
                        // A response with no known length (total -1) or an empty one (total 0)
                        // has no percentage, so nothing is reported for it.
                        if (total <= 0) return
                        // The multiplication comes before the integer division, so small fractions
                        // are not lost as 0.
                        Log.d(TAG, "progress: ${progress * 100 / total} done\n")

                        val handler = mProgressHandler ?: return

                        handler.onProgress(0, (progress * 100 / total).toInt())

                    }
                }

                // Added first, so the logging interceptor after it sees the request with the token
                // added and the timeout marker removed.
                val httpClientBuilder = OkHttpClient.Builder()
                        .addInterceptor(AddTokenInterceptor(application))

                httpClientBuilder
                        .addInterceptor(logging)
                        .readTimeout(TIMEOUT_SHORT.toLong(), TimeUnit.SECONDS)//设置读取超时时间
                        .writeTimeout(TIMEOUT_SHORT.toLong(), TimeUnit.SECONDS)//设置写的超时时间
                        .connectTimeout(TIMEOUT_SHORT.toLong(), TimeUnit.SECONDS)//设置连接超时时间


                // As a network interceptor it wraps the response that comes off the network, so
                // every call, downloads included, reports read progress.
                httpClientBuilder.networkInterceptors().add(Interceptor { chain ->
                    val response: Response = chain.proceed(chain.request())
                    response.newBuilder()
                            .body(ProgressResponseBody(response.body!!, listener))
                            .build()
                })

                val httpClient = httpClientBuilder.build()


                // Retrofit tries converter factories in order, so String and primitive types go to
                // the scalars converter and all other types fall through to Gson.
                retrofit = Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(httpClient)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()

                // Only the service for apiClass is created here; getApi hands back this same
                // instance whatever class it is asked for.
                apiService = retrofit!!.create(apiClass)
            }
        }

        /**
         * apiServiceClass is used only for the return type and not for any lookup.
         */
        fun <T> getApi(apiServiceClass: Class<T>) : T? {

            if (retrofit == null) {
                Log.e(TAG, "ApiManager is not init")

                return null
            }

            return apiService as T
        }

        /**
         * onResponse.start runs on subscription, success or error runs per item, and end runs on
         * completion. After onError, end is not called.
         */
        fun <T> load(observable: Observable<Rsp<T>>, onResponse: OnResponse<T>) {

            val observer = object : Observer<Rsp<T>> {

                override fun onSubscribe(d: Disposable) {
                    onResponse.start()
                }

                override fun onError(e: Throwable) {
                    Log.v(TAG, "OkHttp onError: " + e.message)
                    e.printStackTrace()
                    // The message checks come first, so a Retrofit HTTP error such as "HTTP 401
                    // ..." maps to its code, a timeout maps to -100 and anything else maps to 415.
                    val errorMsg = e.message

                    if (!TextUtils.isEmpty(errorMsg) && errorMsg!!.contains("HTTP 401")) {
                        onResponse.error(Rsp(401, "连接异常"))
                    } else if (!TextUtils.isEmpty(errorMsg) && errorMsg!!.contains("HTTP 502")) {
                        onResponse.error(Rsp(502, "连接异常"))
                    } else if (e is SocketTimeoutException) {
                        onResponse.error(Rsp(-100, "连接超时"))
                    } else {
                        onResponse.error(Rsp(415, "失败"))
                    }
                }

                override fun onComplete() {
                    Log.v(TAG, "OkHttp onComplete: ")
                    onResponse.end()
                }

                // A code of 0 or more counts as success unless it is 401. For example, 200 goes to
                // success, while 401 or -1 goes to error.
                override fun onNext(tRsp: Rsp<T>) {
                    if (tRsp.code >= 0 && tRsp.code != 401) {
                        onResponse.success(tRsp)
                    } else if (tRsp.code == 401) {
                        onResponse.error(tRsp)
                    } else {
                        onResponse.error(tRsp)
                    }
                }
            }

            observable
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer)
        }


        /**
         * Reads the token on every request, so a changed token takes effect without rebuilding the
         * client.
         */
        class AddTokenInterceptor(var application: Application) : Interceptor {

            override fun intercept(chain: Interceptor.Chain): Response {

                val originalRequest = chain.request()

                val builder = chain.request().newBuilder()
                val token = TokenUtils.getToken(application)

                val heads = originalRequest.headers("Authorization")

                // If the request already has an Authorization header, it is kept as is and no
                // token is added.
                if (heads == null || heads.isEmpty()) {
                    // An empty token means the request goes out with no Authorization header.
                    if (token != "") {
                        builder.addHeader("Authorization", "bearer $token")
                        Log.v(TAG, "OkHttp Adding Header: Authorization")
                    }
                }

                // The long timeouts override the client's 15 seconds for this one call only,
                // through the chain and not the client.
                return if (isLongTimeoutRequest(originalRequest, builder)) {
                    chain.withConnectTimeout(TIMEOUT_LONG, TimeUnit.SECONDS)
                            .withReadTimeout(TIMEOUT_LONG, TimeUnit.SECONDS)
                            .withWriteTimeout(TIMEOUT_LONG, TimeUnit.SECONDS)
                            .proceed(builder.build())
                } else {
                    chain.proceed(builder.build())
                }
            }

            /**
             * Only the first timeoutDuration value is checked. Any value other than timeout_long
             * still strips the header but keeps the short timeouts.
             */
            private fun isLongTimeoutRequest(originalRequest: Request, builder: Request.Builder): Boolean {
                val heads = originalRequest.headers("timeoutDuration")

                if (heads != null && heads.size > 0) {
                    // The marker header is removed from the builder of the request that is sent.
                    builder.removeHeader("timeoutDuration")
                    val timeout = heads[0]
                    if (!TextUtils.isEmpty(timeout) && timeout == "timeout_long") {
                        return true
                    }
                }

                return false
            }
        }


        /**
         * Same as the overload below, with no progress listener.
         */
        fun writeFile2Disk(responseBody: ResponseBody, storePath: String?) : Int {
            return writeFile2Disk(responseBody, storePath, null)
        }

        /**
         * Returns 0 on success and -1 when the folder can't be created or an IOException occurs.
         * If the body came from this client, reading it also fires the type 0 handler through
         * ProgressResponseBody.
         */
        fun writeFile2Disk(responseBody: ResponseBody, storePath: String?, listener: HttpCallBackListener?): Int {
            val storeFile = File(storePath)

            // 判断文件夹是否不存在
            if (!storeFile.getParentFile().exists()) {
                // 不存在创建文件夹（创建不成功）
                if (!storeFile.getParentFile().mkdirs()) {
                    // 下载失败
                    return -1
                }
            }

            // 得到文件大小
            val fileSize = responseBody.contentLength()
            val inputStream = responseBody.byteStream()
            var fileOutputStream: OutputStream? = null
            try {
                Log.d("", "writeFile2Disk start download")
                // 文件写入磁盘
                var fileSizeDownloaded: Long = 0

                fileOutputStream = FileOutputStream(storeFile)
                // Progress is reported once per chunk of up to 1024 bytes. For example, with
                // fileSize 10240, after three full reads it is 100*3072/10240 = 30.
                val buffer = ByteArray(1024)
                var length = inputStream.read(buffer)
                while (length != -1) {
                    fileOutputStream.write(buffer, 0, length)
                    fileSizeDownloaded += length.toLong()
                    // 进度条显示
                    // With no known size (-1) there is no percentage until the 100 below.
                    if (fileSize > 0) {
                        val progress = (100 * fileSizeDownloaded / fileSize).toInt()
                        listener?.onProgress(1, progress)
                    }
                    length = inputStream.read(buffer)
                }
                // Sent after the loop even when the size was unknown, so a listener always sees
                // 100 on success.
                listener?.onProgress(1, 100)
                Log.d(TAG, "writeFile2Disk finish")
                // 下载成功
                return 0
            } catch (e: IOException) {
                e.printStackTrace()
                Log.d(TAG, "writeFile2Disk IOException")
                Log.e(TAG, e.message.toString())
                return -1
            } finally {
                // This runs on both success and failure. Each close has its own try, so a failure
                // closing the file doesn't skip closing the input.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

        }

    }
}
