/*
 * Server reply to the version check: whether to update, notes, link and newest version.
 */
package com.ixmevik.shenlun_ai.bean

data class VersionBean(
    val needUpdate: Boolean,
    /**
     * 更新说明
     */
    val detail: String,
    /**
     * 下载的地址
     */
    val downloadUrl: String,
    /**
     * 最新版本的version
     */
    val version : Float
)
