/*
 * Hands WeChat OAuth callbacks to the base activity, including intents reaching an existing
 * instance.
 */
package com.ixmevik.shenlun_ai.wxapi

import android.content.Intent

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity

class WXEntryActivity: AbsWXCallbackActivity() {
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }
}
