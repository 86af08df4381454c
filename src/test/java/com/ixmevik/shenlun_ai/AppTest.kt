/*
 * Checks the app's start-up: App is the Robolectric application and ApiManager is ready,
 * SplashActivity shows its Compose texts and finishes after two seconds or at once when not the
 * task root, and both WeChat activities keep an intent delivered to them.
 */
package com.ixmevik.shenlun_ai

import android.content.Intent
import com.ixmevik.httpmanager.ApiManager
import com.ixmevik.shenlun_ai.api.ApiManagerService
import com.ixmevik.shenlun_ai.ui.activity.SplashActivity
import com.ixmevik.shenlun_ai.wxapi.WXEntryActivity
import com.ixmevik.shenlun_ai.wxapi.WXPayEntryActivity
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AppTest : UniHostTest() {

    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    @Test
    fun startInitialisesApiManager() {
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance())
        assertNotNull(ApiManager.getApi(ApiManagerService::class.java))
    }

    @Test
    fun splashShowsItsScreenAndFinishesAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()

        assertEquals(listOf("bg1", "bg2", "bg3", "logo", "示例软件工作室\nV1.003"), composeTexts(splash))
        assertFalse(splash.isFinishing)
        // Advancing the main looper two seconds lets the splash's scheduled finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun secondLauncherInstanceClosesAtOnce() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launcher)
        // Marking the activity as not the task root before create makes it look like a second
        // launcher instance.
        shadowOf(controller.get()).setIsTaskRoot(false)

        assertTrue(controller.create().get().isFinishing)
    }

    @Test
    fun weChatActivitiesTakeTheirIntents() {
        for (type in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
            val callback = Intent("wx.callback")
            val activity = Robolectric.buildActivity(type).setup().newIntent(callback).get()

            // The very same Intent object becomes the activity's intent.
            assertSame(callback, activity.intent)
        }
    }
}
