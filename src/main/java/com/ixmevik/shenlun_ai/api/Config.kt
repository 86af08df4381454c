package com.ixmevik.shenlun_ai.api

class Config {
    companion object {

        // The system property shenlun_ai.baseUrl points the app at another server.
        val baseUrl: String = System.getProperty("shenlun_ai.baseUrl", "https://api.app.example/")


        const val TIMEOUT_LONG_REQUEST = "timeoutDuration:timeout_long"
    }
}
