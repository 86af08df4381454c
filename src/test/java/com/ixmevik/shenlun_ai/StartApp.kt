/*
 * Drives the whole app through one call from the uni-app side. It seeds the backend, lets the
 * splash run, creates every module listed in dcloud_uniplugins.json bound to a HostActivity,
 * invokes the requested @UniJSMethod, then for 300 rounds idles the main looper and answers each
 * new dialog, toast, permission request and started activity. HostActivity forwards results and
 * resumes to the modules, which is how later answers reach the callback.
 */
package com.ixmevik.shenlun_ai

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixmevik.shenlun_ai.ui.activity.SplashActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric and plays the uni-app runtime's part: not a test, it asserts
 * nothing. Run by the README's start command, e.g. -Dcall="upgrade checkUpgrade abc123".
 * The system's and the user's answers: -Dgrant=false denies permission requests, -Dpicked=<uri>
 * answers a pick, -Dtap=<view id> taps that view in each dialog; -Dbackend.<setting>=… sets the
 * backend stand-in (latest, detail, file, downloadUrl, token).
 */
class StartApp : UniHostTest() {

    /** The runtime's Activity: it hands its results and resumes on to the modules. */
    class HostActivity : Activity() {
        /**
         * Filled once the plugins are created; the overrides below forward to every module in it.
         */
        val modules = mutableListOf<UniModule>()

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            modules.forEach { it.onActivityResult(requestCode, resultCode, data) }
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            modules.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
        }

        /**
         * Forwarding resumes is what lets a module answer after the user comes back from a
         * settings screen.
         */
        override fun onResume() {
            super.onResume()
            modules.forEach { it.onActivityResume() }
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        // A three-byte temporary apk, deleted when the JVM exits; the backend's file setting
        // points at it.
        val apk = File.createTempFile("shenlun_ai", ".apk").apply { writeText("apk"); deleteOnExit() }
        backend.settings.putAll(mapOf("latest" to "1.004", "detail" to "1. 新增功能\n2. 修复问题", "file" to apk.path))
        // Defaults go in first so -Dbackend.* properties override them, e.g.
        // -Dbackend.latest=1.003 replaces 1.004.
        System.getProperties().stringPropertyNames().filter { it.startsWith("backend.") }
            .forEach { backend.settings.setProperty(it.removePrefix("backend."), System.getProperty(it)) }
        println("backend stand-in: ${backend.baseUrl()}")
        ShadowEnvironment.addExternalDir("sdcard")

        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        println("splash shows: ${composeTexts(splash)}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("splash finished: ${splash.isFinishing}")

        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val registration = JSONObject(host.get().assets.open("dcloud_uniplugins.json").reader().readText())
        // Only the first nativePlugins entry is read; each plugin's name maps to an instance built
        // by its no-argument constructor.
        val plugins = registration.getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins")
        val modules = (0 until plugins.length()).map { plugins.getJSONObject(it) }.associate {
            it.getString("name") to (Class.forName(it.getString("class")).getDeclaredConstructor().newInstance() as UniModule)
                .apply { mUniSDKInstance = UniSDKInstance(host.get()) }
        }
        host.get().modules.addAll(modules.values)

        // Empty pieces are dropped, so repeated spaces are harmless; the default splits into
        // module upgrade, method checkUpgrade and one argument abc123.
        val call = System.getProperty("call", "upgrade checkUpgrade abc123").split(" ").filter { it.isNotEmpty() }
        val module = modules.getValue(call[0])
        val args = call.drop(2)
        // Matched by name, the annotation and arity: a method whose last parameter is a callback
        // takes one more than the arguments, e.g. two parameters for one argument.
        val method = module.javaClass.methods.first {
            it.name == call[1] && it.isAnnotationPresent(UniJSMethod::class.java) &&
                it.parameterCount == args.size + (if (it.parameterTypes.last() == UniJSCallback::class.java) 1 else 0)
        }
        val callback = UniJSCallback { println("callback: $it") }
        var request = shadowOf(host.get()).lastRequestedPermission
        println("calling ${call[0]}.${call[1]}$args")
        // Arguments go in as strings; the callback is appended only when the method has room for
        // it.
        method.invoke(module, *(args + if (method.parameterCount > args.size) listOf(callback) else emptyList()).toTypedArray())

        var dialog: Dialog? = null
        var toast: CharSequence? = null
        // 300 rounds with a 10 ms sleep give at least three seconds for the flow to settle.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            // Identity check: a dialog is printed and tapped once, when first seen showing.
            ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
                dialog = it
                println("dialog: ${texts(it.window!!.decorView)}")
                // An id missing from the app's resources resolves to no view, and nothing is
                // tapped.
                System.getProperty("tap")?.let { id -> it.findViewById<View>(host.get().resources.getIdentifier(id, "id", host.get().packageName))?.performClick() }
            }
            ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("toast: $it") }
            shadowOf(host.get()).lastRequestedPermission?.takeIf { it !== request }?.let {
                request = it
                val granted = System.getProperty("grant", "true").toBoolean()
                println("system asked for ${it.requestedPermissions.toList()}, granted: $granted")
                if (granted) shadowOf(host.get().application).grantPermissions(*it.requestedPermissions)
                val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                // The result goes through the host, which forwards it to every module.
                host.get().onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { result })
            }
            shadowOf(host.get()).nextStartedActivity?.let { intent ->
                val forResult = shadowOf(host.get()).peekNextStartedActivityForResult()?.takeIf { it.intent === intent }
                // Pops the matching for-result entry too, so that queue stays in step with the
                // started-activity queue.
                if (forResult != null) shadowOf(host.get()).nextStartedActivityForResult
                // the system's permission dialog, answered above
                if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return@let
                println("started: ${intent.toUri(0)}")
                if (forResult != null) {
                    val picked = System.getProperty("picked")
                    // Without -Dpicked the picker is cancelled with no data.
                    shadowOf(host.get()).receiveResult(intent, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                        picked?.let { Intent().setData(Uri.parse(it)) })
                }
                // Pausing and resuming the host mimics returning from the started screen, which
                // fires each module's onActivityResume.
                host.pause().resume()
            }
            // The sleep gives other threads time between looper passes.
            Thread.sleep(10)
        }
    }
}
