package com.ixmevik.httpmanager

/**
 * 服务端返回的统一结构 {"code": …, "msg": …, "data": …}
 */
data class Rsp<out T>(
    val code: Int,
    val msg: String?,
    val data: T? = null
)
