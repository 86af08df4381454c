/*
 * Retrofit interface for the upgrade flow, exposing both calls as RxJava Observables: a version
 * check whose reply is an Rsp-wrapped VersionBean, and a streamed download of a file at an
 * absolute URL.
 */
package com.ixmevik.shenlun_ai.api

import com.ixmevik.httpmanager.Rsp
import com.ixmevik.shenlun_ai.bean.VersionBean

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiManagerService {

    /**
     * 检查更新
     */
    @Headers("Content-type:application/json")
    @POST("/crewordapi/common/checkUserVersion")
    fun checkUserVersion(@Query("type") type : Int, @Query("version") version : Float) : Observable<Rsp<VersionBean>>

    /**
     * 下載
     */
    @Streaming
    @Headers(Config.TIMEOUT_LONG_REQUEST)
    @GET
    fun downloadFile(@Url fileUrl: String): Observable<ResponseBody>
}
