package com.ixmevik.shenlun_ai

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.ixmevik.httpmanager.ApiManager
import java.util.Properties
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.BackendServer

/**
 * Plays the host's part for the tests: the backend stand-in runs before the first App is created,
 * modules get a running Activity, and as each test has an App of its own (a process has one),
 * ApiManager is left uninitialised for the next test's App.
 */
@RunWith(RobolectricTestRunner::class)
abstract class UniHostTest {

    companion object {
        lateinit var backend: BackendServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Started once per JVM, and the base URL property is set before the first App reads
            // it.
            if (!::backend.isInitialized) {
                backend = BackendServer(Properties())
                System.setProperty("shenlun_ai.baseUrl", backend.baseUrl())
            }
        }

        /** Runs the main looper until the condition holds, as work arrives from other threads. */
        fun waitFor(condition: () -> Boolean) {
            // Gives up after 10 s so that a callback that never comes fails the test.
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                // The sleep leaves time for other threads to post their work to the main looper.
                Thread.sleep(10)
            }
        }

        /** The texts and content descriptions of the Compose screen an activity shows. */
        fun composeTexts(activity: Activity): List<String> {
            // Depth-first search for the first view that is a ViewRootForTest, which holds the
            // Compose semantics.
            fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
            // Uses the merged semantics tree, so texts merged into a parent are still found.
            return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true).flatMap {
                (it.config.getOrNull(SemanticsProperties.Text)?.map { text -> text.text } ?: emptyList()) +
                    (it.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
            }
        }
    }

    lateinit var activity: Activity

    @Before
    fun startHost() {
        // Clears the previous test's settings so they do not carry into this one.
        backend.settings.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun resetApiManager() {
        // The static retrofit field outlives the App, so it is nulled for the next test's App to
        // initialise ApiManager again.
        ApiManager::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(null, null)
    }
}
