/*
 * Exercises ApiManager against the backend server and a MockWebServer: the API before init, how
 * load maps body codes and failures onto OnResponse, the token interceptor, downloading and
 * writing to disk, the chunking upload converter and the preference helpers. app and api are
 * getters, so each read sees the current test's App and ApiManager, and the mock server is shut
 * down after every test.
 */
package com.ixmevik.httpmanager

import com.ixmevik.plugin.permission.PermissionSPUtils
import com.ixmevik.shenlun_ai.App
import com.ixmevik.shenlun_ai.UniHostTest
import com.ixmevik.shenlun_ai.api.ApiManagerService
import com.ixmevik.shenlun_ai.api.Config
import io.reactivex.Observable
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiManagerTest : UniHostTest() {

    private val app get() = App.getInstance()
    private val api get() = ApiManager.getApi(ApiManagerService::class.java)!!
    private val mock = MockWebServer()

    @After
    fun stopMock() = mock.shutdown()

    /** What load hands its OnResponse: "success 200" or "error 401". */
    private fun <T> outcome(observable: Observable<Rsp<T>>): String {
        // The callback may arrive after the main looper runs, so waitFor idles the looper until
        // one of the two fires.
        var outcome: String? = null
        ApiManager.load(observable, object : OnResponse<T>() {
            override fun success(rsp: Rsp<T>) { outcome = "success ${rsp.code}" }
            override fun error(rsp: Rsp<T>) { outcome = "error ${rsp.code}" }
        })
        waitFor { outcome != null }
        return outcome!!
    }

    private fun httpError(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))

    @Test
    fun apiIsNullBeforeInit() {
        // Clearing ApiManager's retrofit field is what makes getApi answer null until init runs
        // again.
        resetApiManager()
        assertNull(ApiManager.getApi(ApiManagerService::class.java))
        ApiManager.init(app, Config.baseUrl, ApiManagerService::class.java)
        assertNotNull(ApiManager.getApi(ApiManagerService::class.java))
    }

    @Test
    fun loadSucceedsOnlyForBodyCodesFromZeroThatAreNot401() {
        backend.settings.setProperty("latest", "1.004")
        // With latest at 1.004 the version check answers body code 200, which load reports as
        // success.
        assertEquals("success 200", outcome(api.checkUserVersion(6, 1.003f)))
        // With the backend's token set to another value the same call comes back with code 401,
        // and load reports that as an error.
        backend.settings.setProperty("token", "someone-else")
        assertEquals("error 401", outcome(api.checkUserVersion(6, 1.003f)))
        // Body code 0 succeeds and -1 fails: codes from zero up count as success, except 401.
        assertEquals("success 0", outcome(Observable.just(Rsp(0, "", ""))))
        assertEquals("error -1", outcome(Observable.just(Rsp(-1, "", ""))))
    }

    @Test
    fun loadMapsFailuresToErrorCodes() {
        assertEquals("error 401", outcome(Observable.error<Rsp<Any>>(httpError(401))))
        assertEquals("error 502", outcome(Observable.error<Rsp<Any>>(httpError(502))))
        assertEquals("error -100", outcome(Observable.error<Rsp<Any>>(SocketTimeoutException())))
        // An HTTP 500 and a plain IOException both collapse to 415, while 401, 502 and socket
        // timeouts (-100) keep their own codes.
        assertEquals("error 415", outcome(Observable.error<Rsp<Any>>(httpError(500))))
        assertEquals("error 415", outcome(Observable.error<Rsp<Any>>(IOException())))
        mock.enqueue(MockResponse().setResponseCode(401))
        // A real HTTP 401 from the download endpoint reaches load as an HttpException and comes
        // out as 401.
        assertEquals("error 401", outcome(api.downloadFile(mock.url("/").toString()).map { Rsp(0, "", it) }))
    }

    @Test
    fun tokenIsAddedOnlyWithoutAnAuthorizationAndTimeoutLongGives120Seconds() {
        TokenUtils.saveToken(app, "abc123")
        val timeouts = mutableListOf<Int>()
        // The token interceptor runs as an application interceptor; the network interceptor after
        // it records the read timeout each call ends up with.
        val client = OkHttpClient.Builder().addInterceptor(ApiManager.Companion.AddTokenInterceptor(app))
            .addNetworkInterceptor { timeouts.add(it.readTimeoutMillis()); it.proceed(it.request()) }.build()
        fun send(vararg header: Pair<String, String>): List<String> {
            mock.enqueue(MockResponse())
            val request = Request.Builder().url(mock.url("/"))
            header.forEach { request.header(it.first, it.second) }
            client.newCall(request.build()).execute().close()
            return mock.takeRequest().headers.values("Authorization")
        }

        assertEquals(listOf("bearer abc123"), send())
        assertEquals(listOf("bearer mine"), send("Authorization" to "bearer mine"))
        assertEquals(listOf("bearer abc123"), send("timeoutDuration" to "timeout_long"))
        // OkHttp's default read timeout is 10 s; only the call with the timeout_long header got
        // 120 s, and it still got the saved token.
        assertEquals(listOf(10_000, 10_000, 120_000), timeouts)
    }

    @Test
    fun downloadReportsProgressAndWriteFile2DiskWritesTheBody() {
        // toByte wraps, so the 5000 bytes cycle through all 256 values and any misordered chunk
        // fails the array comparison.
        val bytes = ByteArray(5000) { it.toByte() }
        mock.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        TokenUtils.saveToken(app, "abc123")
        val handled = mutableListOf<Pair<Int, Int>>()
        val written = mutableListOf<Pair<Int, Int>>()
        // The handler set on ApiManager hears the download itself as type 0, while
        // writeFile2Disk's own listener reports type 1.
        ApiManager.setProgressHandler(object : HttpCallBackListener {
            override fun onError(e: Exception) {}
            override fun onProgress(type: Int, progress: Int) { handled.add(type to progress) }
        })
        // Neither download nor v_1 exists beforehand, so writeFile2Disk has to create the parent
        // directories.
        val file = File(app.cacheDir, "download/v_1/app.apk")

        val body = api.downloadFile(mock.url("/app.apk").toString()).blockingFirst()
        val code = ApiManager.writeFile2Disk(body, file.path, object : HttpCallBackListener {
            override fun onError(e: Exception) {}
            override fun onProgress(type: Int, progress: Int) { written.add(type to progress) }
        })

        assertEquals(0, code)
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(0 to 100, handled.last())
        assertEquals(1 to 100, written.last())
        assertEquals("bearer abc123", mock.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun writeFile2DiskFailsWhereItCannotWrite() {
        val plainFile = File(app.cacheDir, "plain").apply { writeText("") }
        // The parent path runs through a regular file, so the directories can't be made and the
        // call returns -1.
        assertEquals(-1, ApiManager.writeFile2Disk("x".toResponseBody(), File(plainFile, "sub/app.apk").path))
    }

    @Test
    fun uploadBodyWritesTheChunkedValueAndReportsItsBytes() {
        val heard = mutableListOf<Triple<Long, Long, Boolean>>()
        val factory = ChunkingConverterFactory("other".toRequestBody("text/plain".toMediaType()), object : ProgressListener {
            override fun onProgress(sendLength: Long, contentLength: Long, completed: Boolean) {
                heard.add(Triple(sendLength, contentLength, completed))
            }
        })
        val retrofit = Retrofit.Builder().baseUrl("http://127.0.0.1/")
            .addConverterFactory(factory).addConverterFactory(ScalarsConverterFactory.create()).build()
        fun send(vararg annotations: Annotation) = Buffer().also {
            retrofit.requestBodyConverter<String>(String::class.java, arrayOf(*annotations), arrayOf()).convert("hello upload")!!.writeTo(it)
        }.readUtf8()

        assertEquals("hello upload", send(ChunkingConverterFactory.Chunked()))
        // "hello upload" is 12 bytes, so the last report is 12 of 12 and completed.
        assertEquals(Triple(12L, 12L, true), heard.last())
        heard.clear()
        assertEquals("hello upload", send())
        // Without the Chunked annotation the factory declines, the scalars converter writes the
        // body and no progress is heard.
        assertTrue(heard.isEmpty())
    }

    @Test
    fun prefsGiveBackWhatWasStoredByType() {
        TokenUtils.saveToken(app, "abc123")
        assertEquals("abc123", TokenUtils.getToken(app))
        for ((value, default) in listOf("s" to "", 1.5f to 0f, 7L to 0L, 3 to 0, true to false)) {
            // An unset key gives the default back.
            assertEquals(default, TokenUtils[app, "key", default])
            TokenUtils.put(app, "key", value)
            assertEquals(value, TokenUtils[app, "key", default])
            // Clearing the share_data file leaves the key unset for the next type, as the next
            // round's first assertion needs.
            app.getSharedPreferences("share_data", 0).edit().clear().commit()
        }
        // A Double default, none of the five stored types, reads back as null.
        assertNull(TokenUtils[app, "key", 1.0])

        assertFalse(PermissionSPUtils.getBoolean(app, "camera"))
        PermissionSPUtils.setBoolean(app, "camera", true)
        assertTrue(PermissionSPUtils.getBoolean(app, "camera"))
        assertEquals("none", PermissionSPUtils.get(app, "tip", "none"))
        PermissionSPUtils.put(app, "tip", "shown")
        assertEquals("shown", PermissionSPUtils.get(app, "tip", "none"))
    }
}
