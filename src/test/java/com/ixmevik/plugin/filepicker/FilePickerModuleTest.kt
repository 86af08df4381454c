/*
 * Checks that FilePickerModule's pickers start ACTION_GET_CONTENT with request code 2001 and the
 * expected MIME types, and that a picked result comes back on the JS callback as a path. Answers
 * collect in call order; the module is built lazily so it binds to the Activity that startHost
 * creates before each test.
 */
package com.ixmevik.plugin.filepicker

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.ixmevik.shenlun_ai.UniHostTest
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FilePickerModuleTest : UniHostTest() {

    /** A provider whose every row stands for /sdcard/Download/<last segment>. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf("/sdcard/Download/${uri.lastPathSegment}")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private val answers = mutableListOf<Any?>()
    private val callback = UniJSCallback { answers.add(it) }
    private val module by lazy { FilePickerModule().apply { mUniSDKInstance = UniSDKInstance(activity) } }

    private fun pick(uri: Uri): Any? {
        // Plays the host: it starts the generic picker, then hands the module RESULT_OK under 2001
        // with the Uri, as after the user chose a file.
        module.pickFile(callback)
        module.onActivityResult(2001, Activity.RESULT_OK, Intent().setData(uri))
        return answers.last()
    }

    @Test
    fun eachPickerAsksForItsTypes() {
        // Multi-type pickers set the type to the types joined by "|" and also list them in
        // EXTRA_MIME_TYPES; single-type pickers leave that extra null.
        val word = arrayOf("application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
        val excel = arrayOf("application/vnd.ms-excel", "application/x-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
        val ppt = arrayOf("application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation")
        val picks = listOf<Triple<() -> Unit, String, Array<String>?>>(
            Triple({ module.pickPhoto(callback) }, "image/*", null),
            Triple({ module.pickVideo(callback) }, "video/*", null),
            Triple({ module.pickAudio(callback) }, "audio/*", null),
            Triple({ module.pickFile(callback) }, "*/*", null),
            Triple({ module.pickFile("text/plain", callback) }, "text/plain", null),
            Triple({ module.pickPdf(callback) }, "application/pdf", null),
            Triple({ module.pickAutocad(callback) }, "application/x-autocad", null),
            Triple({ module.pickWord(callback) }, word.joinToString("|"), word),
            Triple({ module.pickExcel(callback) }, excel.joinToString("|"), excel),
            Triple({ module.pickPPT(callback) }, ppt.joinToString("|"), ppt))
        for ((pick, type, types) in picks) {
            pick()
            // Taking the started intent pops it, so each round checks only its own picker.
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            assertEquals(type, started.intent.type)
            assertArrayEquals(types, started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            assertEquals(2001, started.requestCode)
        }
    }

    @Test
    fun pickedFileUriAnswersItsPath() {
        // A file Uri comes back as its path unchanged.
        assertEquals("/sdcard/DCIM/a.jpg", pick(Uri.parse("file:///sdcard/DCIM/a.jpg")))
    }

    @Test
    fun pickedContentUriAnswersTheProvidersFile() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        assertEquals("/sdcard/Download/a.pdf", pick(Uri.parse("content://picked/files/a.pdf")))
        // No provider answers for this authority, so no path is found and the answer is empty.
        assertEquals("", pick(Uri.parse("content://unknown/files/a.pdf")))
    }

    @Test
    fun withoutAnActivityAnswersEmpty() {
        // An application context is not an Activity, so the picker answers "" straight away.
        module.mUniSDKInstance = UniSDKInstance(RuntimeEnvironment.getApplication())
        module.pickPhoto(callback)
        assertEquals(listOf(""), answers)
    }
}
