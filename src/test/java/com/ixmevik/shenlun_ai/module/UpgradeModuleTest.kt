/*
 * Tests the upgrade check end to end by pointing UpgradeModule at the local BackendServer and
 * driving its dialogs under Robolectric. Each test seeds the server's settings, calls checkUpgrade
 * with the token "abc123", waits for the update dialog and then clicks cancel or confirm. Network
 * replies arrive off the main thread, so results are awaited with waitFor rather than read at
 * once. Started activities and requested permissions are then read from Robolectric shadows.
 */
package com.ixmevik.shenlun_ai.module

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.ixmevik.shenlun_ai.R
import com.ixmevik.shenlun_ai.UniHostTest
import io.dcloud.feature.uniapp.UniSDKInstance
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UpgradeModuleTest : UniHostTest() {

    /**
     * Built lazily, so the module is only made when a test first uses it.
     */
    private val module by lazy { UpgradeModule().apply { mUniSDKInstance = UniSDKInstance(activity) } }

    private fun checkUpgrade(vararg settings: Pair<String, String>) {
        // Later pairs in the map sum replace the defaults. For example, "token" to "someone-else"
        // makes the server demand "bearer someone-else", while the module still sends abc123, so
        // the server answers code 401.
        backend.settings.putAll(mapOf("latest" to "1.004", "detail" to "修复问题", "token" to "abc123") + settings)
        module.checkUpgrade("abc123")
    }

    private fun updateDialog(vararg settings: Pair<String, String>): Dialog {
        checkUpgrade(*settings)
        waitFor { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog()
    }

    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda keeps it in a variable
        // instead of reading it a second time.
        waitFor { shadowOf(activity).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    private fun Dialog.click(id: Int) = findViewById<TextView>(id).performClick()

    @Test
    fun newerVersionShowsTheServersDetailAndCancelCloses() {
        val dialog = updateDialog()

        assertEquals("修复问题", dialog.findViewById<TextView>(R.id.content_tv).text.toString())
        dialog.click(R.id.cancel_tv)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun sameVersionOrAnotherTokenShowsNoDialog() {
        for (settings in listOf("latest" to "1.003", "token" to "someone-else")) {
            checkUpgrade(settings)
            // With no event to wait for, this idles the main looper 100 times, with 10 ms sleeps,
            // before checking that no dialog appeared.
            repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun confirmDownloadsAndStartsTheInstaller() {
        // The server serves this file at /download/ plus the file's name.
        val apk = File.createTempFile("shenlun_ai", ".apk").apply { writeText("apk bytes"); deleteOnExit() }
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        updateDialog("file" to apk.path).click(R.id.confirm_tv)

        val install = nextStarted()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.ixmevik.shenlun_ai.dc.fileprovider", install.data.toString().substringBefore("/download/"))
        // The part of the content URI after /download/ names the saved file inside the external
        // "download" directory.
        val downloaded = File(activity.getExternalFilesDir("download"), install.data!!.path!!.substringAfter("/download/"))
        assertEquals("apk bytes", downloaded.readText())
        val loading = ShadowDialog.getLatestDialog()
        assertEquals("解析中100%", loading.findViewById<TextView>(R.id.message_tv).text.toString())
        assertFalse(loading.isShowing)
    }

    @Test
    fun failedDownloadToasts() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // No such file exists, so the server answers 404 for this download.
        updateDialog("file" to "missing.apk").click(R.id.confirm_tv)

        waitFor { ShadowToast.getTextOfLatestToast() == "下载升级文件失败" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun confirmOpensTheBrowserOrTheMarket() {
        val dialog = updateDialog("downloadUrl" to "https://www.pgyer.com/abc")
        dialog.click(R.id.confirm_tv)
        assertEquals(Uri.parse("https://www.pgyer.com/abc"), nextStarted().data)
        assertFalse(dialog.isShowing)

        // Clearing the shadow's record makes getLatestDialog return the second dialog.
        ShadowDialog.reset()
        // An empty downloadUrl makes confirm open a market link in the named store app.
        updateDialog("downloadUrl" to "").click(R.id.confirm_tv)
        val market = nextStarted()
        assertEquals(Uri.parse("market://details?id=com.ixmevik.shenlun_ai"), market.data)
        assertEquals("com.tencent.android.qqdownloader", market.component!!.packageName)
    }

    @Test
    fun deniedInstallPermissionOpensUnknownSourcesSettings() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        updateDialog().click(R.id.confirm_tv)

        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), request.requestedPermissions)
        // The denied result is handed to the module directly.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)
    }
}
