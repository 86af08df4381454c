/*
 * Entry activity for WeChat payment results; the inherited base class does all handling.
 */
package com.ixmevik.shenlun_ai.wxapi

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity

class WXPayEntryActivity: AbsWXPayCallbackActivity() {
}
