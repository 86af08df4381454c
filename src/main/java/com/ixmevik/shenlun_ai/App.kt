/*
 * Application subclass that stores itself as a static instance and sets up the HTTP layer with the
 * base URL and service interface.
 */
package com.ixmevik.shenlun_ai

import com.ixmevik.httpmanager.ApiManager
import com.ixmevik.shenlun_ai.api.ApiManagerService
import com.ixmevik.shenlun_ai.api.Config

import io.dcloud.application.DCloudApplication

class App : DCloudApplication() {

    companion object {
        /**
         * Reading it through getInstance before onCreate runs throws, because it is lateinit.
         */
        private lateinit var app: App

        fun getInstance(): App {
            return app
        }

    }

    override fun onCreate() {
        super.onCreate()
        app = this

        //网络请求工具的初始化
        ApiManager.init(this, Config.baseUrl, ApiManagerService::class.java)
    }

}
