/*
 * Robolectric tests of PrivacyActivity in its two scopes: "Global", backed by the users/<uid>
 * document, and "Event", backed by events/e1/participants/<uid>, where each field is a map of
 * value and visible. Each test signs in, seeds documents with put, opens the screen through open,
 * drives views with click and pick, and then reads stored documents back with doc. Every UI step
 * is followed by settle() so that queued main-looper work and asynchronous tasks finish before
 * anything is asserted. ready() grants storage permission and marks the disclaimer as seen. Tests
 * that save a picture call mediaRow() first, so the content resolver has a row to write into and
 * to read back.
 */
package taldelin.wedmingo

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.StandIn
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import taldelin.wedmingo.commons.isFirebaseStorage
import taldelin.wedmingo.view.avatar.AvatarPickerActivity
import taldelin.wedmingo.view.privacy.PrivacyActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date

class PrivacyTest : AppTestBase() {
    /**
     * No lastSeenDisclaimer is seeded here, so the disclaimer dialog appears. Closing it with the
     * negative button stores the timestamp. Reopening then creates no new dialog, so the latest
     * dialog is still the same instance.
     */
    @Test
    fun globalShowsProfileAndDisclaimerUntilClosed() {
        val uid = signIn("ann@example.com", "Ann")
        // The display name comes from the signed-in account ("Ann"), while email, phone and gender
        // come from this document.
        put("users/$uid", "email" to "ann@example.com", "phone" to "555", "gender" to "Female")
        val a = open("Global")
        assertEquals(listOf("Ann", "ann@example.com", "555", "Female"),
            listOf(R.id.txtDisplayName, R.id.txtEmail, R.id.txtPhone, R.id.txtGender).map { text(a, it) })
        val disclaimer = dialog()
        assertEquals(app.getString(R.string.privacy_disclaimer_dialog_message),
            disclaimer.findViewById<TextView>(android.R.id.message)!!.text.toString())
        disclaimer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertNotNull(doc("users/$uid").get("lastSeenDisclaimer"))
        open("Global")
        assertSame(disclaimer, dialog())
    }

    @Test
    fun globalSaveAsksStoragePermissionThenSaves() {
        val uid = signIn("ann@example.com", "Ann")
        put("users/$uid", "lastSeenDisclaimer" to Date())
        val a = open("Global")
        click(a, R.id.txtGender)
        // Item 1 of the gender dialog is the one later read back as "Female".
        pick(1)
        click(a, R.id.btnDone)
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Robolectric does not answer permission requests on its own, so the permission is granted
        // on the shadow and the result is passed in with the request's own code.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        settle()
        assertEquals("Female", doc("users/$uid").getString("gender"))
        assertEquals(app.getString(R.string.privacy_settings_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun emptyDisplayNameIsRefused() {
        val uid = ready()
        val a = open("Global")
        a.findViewById<EditText>(R.id.txtDisplayName).setText("")
        click(a, R.id.btnDone)
        assertEquals(app.getString(R.string.privacy_display_name_required),
            a.findViewById<EditText>(R.id.txtDisplayName).error)
        assertEquals("Ann", doc("users/$uid").getString("displayName"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun failedSaveShowsError() {
        val uid = ready()
        participant(uid)
        for ((a, path) in listOf(open("Global") to "users/$uid", open("Event", "e1") to "events/e1/participants/$uid")) {
            StandIn.deniedPaths += path
            click(a, R.id.btnDone)
            assertEquals(app.getString(R.string.privacy_settings_error), ShadowToast.getTextOfLatestToast())
            assertFalse(a.isFinishing)
        }
    }

    @Test
    fun eventScopeLoadsAndSavesParticipantSettings() {
        val uid = ready()
        participant(uid, "email" to setting("ann@example.com", true), "phone" to setting("555", false),
            "friendWith" to setting("Bride", true))
        val a = open("Event", "e1")
        assertEquals(listOf("Annie", "ann@example.com", "555", "Bride"),
            listOf(R.id.txtDisplayName, R.id.txtEmail, R.id.txtPhone, R.id.txtFriendWith).map { text(a, it) })
        assertEquals(listOf(true, false), listOf(R.id.switchEmail, R.id.switchPhone).map { a.findViewById<Switch>(it).isChecked })
        click(a, R.id.txtFriendWith)
        // Item 1 of the friendWith dialog is the one stored as "Groom".
        pick(1)
        a.findViewById<Switch>(R.id.switchPhone).isChecked = true
        click(a, R.id.btnDone)
        val saved = doc("events/e1/participants/$uid")
        assertEquals("Groom", saved.getString("friendWith.value"))
        // Nested fields are read by dotted path: phone.visible is true because its switch was
        // turned on, and displayName.visible keeps its seeded true.
        assertEquals(listOf("555", true, true), listOf(saved.getString("phone.value"), saved.getBoolean("phone.visible"), saved.getBoolean("displayName.visible")))
        assertEquals("Ann", doc("users/$uid").getString("displayName"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun avatarIsCompressedUploadedAndSaved() {
        val row = mediaRow()
        val uid = ready()
        val a = open("Global")
        val before = image(a)
        click(a, R.id.imgProfile)
        pick(0)
        val picker = follow(a, AvatarPickerActivity::class.java)
        val avatars = picker.findViewById<RecyclerView>(R.id.recyclerview_avatars)
        val first = avatars.getChildAt(0)
        // A down then up event 5 px inside the first child acts as a tap on that RecyclerView
        // item.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            avatars.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, first.left + 5f, first.top + 5f, 0))
        }
        assertEquals(R.drawable.avatar_1, shadowOf(picker).resultIntent.getIntExtra("AVATAR", 0))
        answer(a, picker)
        assertNotSame(before, image(a)!!)
        click(a, R.id.btnDone)
        val url = doc("users/$uid").getString("profileImage")!!
        assertTrue(isFirebaseStorage(url))
        val path = FirebaseStorage.getInstance().getReferenceFromUrl(url).path
        assertTrue(path, path.startsWith("/profiles/$uid-"))
        assertEquals("Wedmingo Profile Image",
            shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString("_display_name"))
        assertArrayEquals(row.toByteArray(), File(storage, path).readBytes())
    }

    @Test
    fun photoIsCroppedAndUploadedForTheEvent() {
        mediaRow()
        val uid = ready()
        shadowOf(app).grantPermissions(CAMERA)
        participant(uid)
        val a = open("Event", "e1")
        val before = image(a)
        click(a, R.id.imgProfileCamera)
        pick(1)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        settle()
        val crop = follow(a, CropImageActivity::class.java)
        answer(a, crop)
        assertNotSame(before, image(a)!!)
        // A crop that can no longer be read fails the save; Done then tries again.
        val cropped = File(shadowOf(crop).resultIntent.getParcelableExtra<Uri>("CROP_IMAGE_EXTRA_RESULT_URI")!!.path!!)
        // The crop's bytes are kept in memory while the file is gone, so the first Done fails;
        // writing them back lets the second Done succeed.
        val bytes = cropped.readBytes().also { cropped.delete() }
        click(a, R.id.btnDone)
        assertEquals(app.getString(R.string.privacy_settings_error), ShadowToast.getTextOfLatestToast())
        cropped.writeBytes(bytes)
        click(a, R.id.btnDone)
        // Event pictures are stored under events/e1/profiles/<uid>-, and the URL goes into
        // profileImage.value rather than a top-level field.
        val url = doc("events/e1/participants/$uid").getString("profileImage.value")!!
        assertTrue(url, FirebaseStorage.getInstance().getReferenceFromUrl(url).path.startsWith("/events/e1/profiles/$uid-"))
    }

    /** The MediaStore row the device would hold for the image that insertImage adds. */
    private fun mediaRow(): ByteArrayOutputStream {
        // Writes to row 1 are captured in the returned stream. Each read gets a fresh stream over
        // whatever has been written so far, so a later upload sees the inserted bytes.
        val row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        return ByteArrayOutputStream().also { bytes ->
            shadowOf(app.contentResolver).registerOutputStream(row, bytes)
            shadowOf(app.contentResolver).registerInputStreamSupplier(row) { bytes.toByteArray().inputStream() }
        }
    }

    private fun ready(): String {
        // Granting storage permission and marking the disclaimer as seen lets a test reach Done
        // without a permission request or a dialog.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        return signIn("ann@example.com", "Ann").also { put("users/$it", "lastSeenDisclaimer" to Date()) }
    }

    /**
     * Every participant document gets lastSeenDisclaimer and a visible displayName "Annie"; any
     * extra fields are passed after these.
     */
    private fun participant(uid: String, vararg fields: Pair<String, Any?>) =
        put("events/e1/participants/$uid", "lastSeenDisclaimer" to Date(), "displayName" to setting("Annie", true), *fields)

    private fun setting(value: String, visible: Boolean) = mapOf("value" to value, "visible" to visible)

    /**
     * The Global scope passes a null EVENT_ID.
     */
    private fun open(scope: String, eventId: String? = null) = start(PrivacyActivity::class.java,
        Intent(app, PrivacyActivity::class.java).putExtra("PRIVACY_SETTINGS_SCOPE", scope).putExtra("EVENT_ID", eventId))

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The picture, once Glide's background load has set one. */
    private fun image(a: Activity): Drawable? {
        // Polls up to 100 times, settling one step between tries, and returns the first non-null
        // drawable, or null if none ever appears.
        repeat(100) { a.findViewById<ImageView>(R.id.imgProfile).drawable?.let { return it }; settle(1) }
        return null
    }

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        settle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pick(item: Int) {
        // Clicks the row at position item in the latest AlertDialog's list.
        dialog().listView.performItemClick(null, item, item.toLong())
        settle()
    }

    /** Hands the finished activity's result back to the one that started it, as Android would. */
    private fun answer(to: Activity, from: Activity) {
        // The started activity's intent identifies which pending request receives the result code
        // and data.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        settle()
    }

    private fun doc(path: String): DocumentSnapshot {
        // Splits the path at its last '/'; for example "events/e1/participants/u1" becomes
        // collection "events/e1/participants" and id "u1". settle(1) lets get() finish before
        // result is read.
        val task = FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/'))
            .document(path.substringAfterLast('/')).get()
        settle(1)
        return task.result!!
    }
}
