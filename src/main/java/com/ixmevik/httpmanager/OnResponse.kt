/*
 * Callbacks from load: start on subscribe, then success or error, end on completion.
 */
package com.ixmevik.httpmanager

abstract class OnResponse<in T> {

    fun start() {

    }

    fun end() {

    }

    abstract fun error(rsp: Rsp<T>)

    abstract fun success(rsp: Rsp<T>)
}
