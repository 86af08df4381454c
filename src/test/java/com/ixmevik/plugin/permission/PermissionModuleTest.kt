/*
 * Tests PermissionModule's named permission requests, which show a tip dialog and answer whether
 * all were granted, its check methods, and the all-files-access storage flow that answers only
 * once the activity resumes with access. request plays the system: it replies to the module only
 * when a new permission request was recorded.
 */
package com.ixmevik.plugin.permission

import android.Manifest
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import com.ixmevik.shenlun_ai.UniHostTest
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

class PermissionModuleTest : UniHostTest() {

    private val answers = mutableListOf<Any?>()
    private val callback = UniJSCallback { answers.add(it) }
    /**
     * Lazy so the module binds to the Activity startHost builds before each test.
     */
    private val module by lazy { PermissionModule().apply { mUniSDKInstance = UniSDKInstance(activity) } }

    /** Asks for a name; the host hands the system's answer back to the module. */
    private fun request(name: String, result: Int) {
        val before = shadowOf(activity).lastRequestedPermission
        module.requestPermissions(name, callback)
        val asked = shadowOf(activity).lastRequestedPermission
        // Compared by identity: when the module answered without asking, lastRequestedPermission
        // is unchanged and no result is fed back.
        if (asked == null || asked === before) return
        // Every requested permission gets the same result.
        module.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    /** Sets the all-files-access state that Environment.isExternalStorageManager reads. */
    private fun allFilesAccess(granted: Boolean) {
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            activity.applicationInfo.uid, activity.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    }

    @Test
    fun requestShowsTheTipAndAnswersWhetherAllWereGranted() {
        module.requestPermissions("camera", callback)
        val tip = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text).text.toString()
        assertTrue(tip, tip.startsWith("相机权限"))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The result is fed by hand with request code 1001, as the host would pass it on.
        module.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))

        request("file", PackageManager.PERMISSION_DENIED)
        // Camera granted gives true; file denied gives false.
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun repeatedOrUnknownNameOrNoActivityAnswersFalseWithoutAsking() {
        request("microphone", PackageManager.PERMISSION_GRANTED)
        request("location", PackageManager.PERMISSION_GRANTED)
        request("location", PackageManager.PERMISSION_GRANTED)
        PermissionModule().apply { mUniSDKInstance = UniSDKInstance(activity.application) }.requestPermissions("camera", callback)
        // Traced: microphone answers false, the first location grant true, the repeated location
        // false without a new request, and a module bound to the Application false.
        assertEquals(listOf(false, true, false, false), answers)
    }

    @Test
    fun tipTextOpensTheAppSettingsAndCloseCloses() {
        module.requestPermissions("camera", callback)
        val dialog = ShadowDialog.getLatestDialog()
        // Tapping the tip text opens this app's details settings and dismisses the dialog.
        dialog.findViewById<TextView>(R.id.text).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(dialog.isShowing)

        module.requestPermissions("file", callback)
        // The close icon dismisses the tip as well.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.close_iv).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun checksFollowTheGrantedState() {
        val checks = listOf(module::checkCamera, module::checkSaveAndRead, module::checkLocation)
        // Run once before any grant, all three checks answer false.
        checks.forEach { it(callback) }
        // Granting these three permissions makes each check answer true on the second pass.
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_FINE_LOCATION)
        checks.forEach { it(callback) }
        assertEquals(listOf(false, false, false, true, true, true), answers)
    }

    @Test
    fun storageAnswersTrueWithAllFilesAccess() {
        allFilesAccess(true)
        module.checkOrRequestStoragePermission(callback)
        assertEquals(listOf(true), answers)
        // With access in place no dialog is shown at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun storageWithoutAccessAsksThroughTheDialogAndAnswersOnResume() {
        allFilesAccess(false)
        module.checkOrRequestStoragePermission(callback)
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("权限设置", dialog.findViewById<TextView>(R.id.title_tv).text.toString())
        assertEquals(activity.getString(R.string.manager_file_message), dialog.findViewById<TextView>(R.id.message_tv).text.toString())
        // Cancel closes the dialog without answering: the only answer recorded at the end is the
        // one from resume.
        dialog.findViewById<TextView>(R.id.cancel_tv).performClick()
        assertFalse(dialog.isShowing)

        module.checkOrRequestStoragePermission(callback)
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.confirm_tv).performClick()
        // Confirm sends the user to the all-files-access settings screen; the answer waits for the
        // activity to come back.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        allFilesAccess(true)
        // Resuming with access granted delivers true once.
        module.onActivityResume()
        assertEquals(listOf(true), answers)
    }
}
