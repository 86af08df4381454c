package com.ixmevik.shenlun_ai.api

class Config {
    companion object {

        const val baseUrl = "https://api.app.example/"


        const val TIMEOUT_LONG_REQUEST = "timeoutDuration:timeout_long"
    }
}
