/*
 * Lets the signed-in user edit a privacy profile, either the global defaults or the settings for
 * one event, with the mode taken from the hosting activity's intent. On view creation it binds a
 * PrivacyViewModel, observes the LiveData for that mode and fills the form through one of two
 * updateUI overloads, while every click goes through the single onClick. A new picture comes from
 * the avatar picker or from the cropper library's pick-and-crop flow, and both paths end by
 * setting mProfileImageUri. Saving checks the display name and the write-storage permission,
 * uploads any new picture so its URL lands in profileImageUrl, then sends a field map through the
 * view model and finishes the activity on success.
 */
package taldelin.wedmingo.view.privacy

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import taldelin.wedmingo.R
import taldelin.wedmingo.commons.RequestCode
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.models.WedmingoUser
import taldelin.wedmingo.view.avatar.AvatarPickerActivity
import taldelin.wedmingo.view.main.GlideApp
import taldelin.wedmingo.viewmodels.PrivacyViewModel

/**
 * Acts as its own click listener, so the views wired in onViewCreated all report to onClick, which
 * tells them apart by id.
 */
class PrivacyFragment : Fragment(), View.OnClickListener {

    /**
     * A picture chosen in this session but not yet uploaded, either an android.resource URI for an
     * avatar or the cropper's output URI; while it is null, saving skips the upload.
     */
    private var mProfileImageUri: Uri? = null
    /**
     * Holds the picked image across the read-storage permission request, so
     * onRequestPermissionsResult can start cropping once the permission is granted.
     */
    private var mCropImageUri :Uri? = null
    /**
     * Starts empty and is filled either from the loaded profile or from the upload result; both
     * save methods write it as the profile image, so an unchanged picture keeps its stored URL.
     */
    private var profileImageUrl = ""
    /**
     * Assigned only in onViewCreated, and only when the intent has the scope extra; any value
     * other than "Event" is stored as "Global".
     */
    private lateinit var scope : String
    private lateinit var viewModel: PrivacyViewModel


    companion object {
        private val TAG = PrivacyFragment::class.java.simpleName
        /**
         * The fragment's own request code for the write-storage prompt; onRequestPermissionsResult
         * matches it to retry the save.
         */
        private var WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE = 3090
        fun newInstance() =
            PrivacyFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_privacy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view model lives as long as the fragment does.
        viewModel = ViewModelProviders.of(this).get(PrivacyViewModel::class.java)
        // userId stays unset when nobody is signed in, since the let block runs only for a
        // non-null uid.
        FirebaseAuth.getInstance().currentUser?.uid?.let {
            viewModel.userId = it
        }
        // The whole mode setup, including the LiveData observation, is skipped when the extra is
        // absent, and the form then stays empty.
        if (activity?.intent!!.hasExtra("PRIVACY_SETTINGS_SCOPE")) {
            scope = activity?.intent!!.getStringExtra("PRIVACY_SETTINGS_SCOPE")
            if (scope == "Event") {
                activity?.setTitle(getString(R.string.privacy_title_event))
                viewModel.scope = "Event"
                // The event id comes from the same intent and must be set before
                // getEventPrivacySetting is called.
                viewModel.eventId = activity?.intent!!.getStringExtra("EVENT_ID")

                // The fragment is the lifecycle owner here, so updates only arrive while it is
                // started, and each new value refills the whole form.
                viewModel.getEventPrivacySetting().observe(this, Observer<ParticipantUser> {

                    updateUI(it)
                })
            }else{
                // Normalises any scope value that is not "Event" to "Global", which the save path
                // then treats as the user-default case.
                scope = "Global"
                activity?.setTitle(getString(R.string.privacy_title_global))

                viewModel.scope = scope
                // Global defaults carry no per-field visibility, and saveUserDefaultSetting
                // neither reads these switches nor writes friend-with, so those controls are
                // hidden.
                requireView().findViewById<Switch>(R.id.switchGender).visibility = View.GONE
                requireView().findViewById<Switch>(R.id.switchEmail).visibility = View.GONE
                requireView().findViewById<Switch>(R.id.switchPhone).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.rowFriendWith).visibility = View.GONE

                viewModel.getUserDefaultSetting().observe(this, Observer<WedmingoUser> {

                    updateUI(it)
                })
            }
        }


        // Registers the one listener for every tappable view; onClick compares ids to decide which
        // action to run.
        requireView().findViewById<ImageView>(R.id.imgProfile).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.imgProfileCamera).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtGender).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtFriendWith).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.iconDisclaimer).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.btnDone).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Each branch looks up its view only to read the id; a view with any other id matches no
        // branch and nothing happens.
        when(v?.id){
            requireView().findViewById<ImageView>(R.id.imgProfile).id ->{
                showImagePicker()
            }
            requireView().findViewById<RelativeLayout>(R.id.imgProfileCamera).id ->{
                showImagePicker()
            }
            requireView().findViewById<TextView>(R.id.txtGender).id ->{
                showGenderDialog()
            }
            requireView().findViewById<TextView>(R.id.txtFriendWith).id ->{
                showFriendWithDialog()
            }
            requireView().findViewById<RelativeLayout>(R.id.iconDisclaimer).id ->{
                showDisclaimer()
            }
            requireView().findViewById<LinearLayout>(R.id.btnDone).id ->{
                savePrivacySetting()
            }
        }
    }

    private fun savePrivacySetting(){
        // Only an empty name is rejected, so a name made only of spaces still passes and is saved.
        if (requireView().findViewById<EditText>(R.id.txtDisplayName).text.isNullOrEmpty()){
            requireView().findViewById<EditText>(R.id.txtDisplayName).error =
                getString(R.string.privacy_display_name_required)
            return
        }

        // When the permission is missing, the save is not lost: a grant in
        // onRequestPermissionsResult calls this method again from the start.
        if (context?.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // With no new picture, the save goes straight ahead and reuses profileImageUrl as it
            // stands.
            if (mProfileImageUri == null){
                if (scope == "Event"){
                    saveEventPrivacySetting()
                }else{
                    saveUserDefaultSetting()
                }

            }else{

                if (context == null){
                    showToast(R.string.privacy_settings_error)
                    return
                }
                // The overlay stays visible during the upload; the completion callback hides it on
                // either outcome.
                showLoading()
                viewModel.uploadProfileImage(context!!, mProfileImageUri!!,
                    OnCompleteListener { task ->
                        val handler = Handler(Looper.getMainLooper())

                        if (task.isSuccessful) {
                            // The task result, converted to a string, becomes the stored image URL
                            // that the following save puts into its map.
                            profileImageUrl = task.result.toString()
                            handler.post(object : Runnable {
                                override fun run() {
                                    // The save shows the overlay again until it completes.
                                    showLoading(false)
                                    if (scope == "Event"){
                                        saveEventPrivacySetting()
                                    }else{
                                        saveUserDefaultSetting()
                                    }
                                }
                            })
                        } else {

                            handler.post(object  : Runnable{
                                override fun run() {
                                    showToast(R.string.privacy_settings_error)
                                    showLoading(false)
                                }
                            })
                        }
                    })
            }
        } else{
            requestPermissions(
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE
            )
        }
    }

    /**
     * Writes flat keys for the global profile with no visibility flags; a null text field becomes
     * an empty string, so every key is always present.
     */
    internal fun saveUserDefaultSetting(){
        val map = HashMap<String, Any>()
        map["displayName"] = requireView().findViewById<EditText>(R.id.txtDisplayName).text?.toString() ?: ""
        map["email"] = requireView().findViewById<EditText>(R.id.txtEmail).text?.toString() ?: ""
        map["gender"] = requireView().findViewById<TextView>(R.id.txtGender).text?.toString() ?: ""
        map["phone"] = requireView().findViewById<EditText>(R.id.txtPhone).text?.toString() ?: ""
        map["profileImage"] = profileImageUrl

        // On success the activity returns RESULT_OK and closes, while a failure leaves the form
        // open so the user can try again.
        showLoading()
        viewModel.updatePrivacySetting(map)
            .addOnSuccessListener(OnSuccessListener<Void?> {
                showLoading(false)
                showToast(R.string.privacy_settings_saved)
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }).addOnFailureListener(OnFailureListener{
                showLoading(false)
                showToast(R.string.privacy_settings_error)
            })

    }
    /**
     * Each field becomes a pair of keys, "<field>.value" and "<field>.visible", in the same
     * value/visible shape that updateUI reads from ParticipantUser.
     */
    internal fun saveEventPrivacySetting(){
        val map = HashMap<String, Any>()
        map["displayName.value"] = requireView().findViewById<EditText>(R.id.txtDisplayName).text?.toString() ?: ""
        // Display name and profile image are always marked visible, since the form has no switch
        // for either one.
        map["displayName.visible"] = true
        map["friendWith.value"] = requireView().findViewById<TextView>(R.id.txtFriendWith).text?.toString() ?: ""
        map["friendWith.visible"] = requireView().findViewById<Switch>(R.id.switchFriendWith).isChecked
        map["email.value"] = requireView().findViewById<EditText>(R.id.txtEmail).text?.toString() ?: ""
        map["email.visible"] = requireView().findViewById<Switch>(R.id.switchEmail).isChecked
        map["gender.value"] = requireView().findViewById<TextView>(R.id.txtGender).text?.toString() ?: ""
        map["gender.visible"] = requireView().findViewById<Switch>(R.id.switchGender).isChecked
        map["phone.value"] = requireView().findViewById<EditText>(R.id.txtPhone).text?.toString() ?: ""
        map["phone.visible"] = requireView().findViewById<Switch>(R.id.switchPhone).isChecked
        map["profileImage.value"] = profileImageUrl
        map["profileImage.visible"] = true

        showLoading()
        viewModel.updatePrivacySetting(map)
            .addOnSuccessListener(OnSuccessListener<Void?> {
                showLoading(false)
                showToast(R.string.privacy_settings_saved)
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }).addOnFailureListener(OnFailureListener{
                showLoading(false)
                showToast(R.string.privacy_settings_error)
            })

    }

    /**
     * Fills the global form; a null field leaves its view as it is, so values the user typed
     * before an update arrives survive where the data has none.
     */
    private fun updateUI(user: WedmingoUser){

        user.displayName?.let {
            requireView().findViewById<EditText>(R.id.txtDisplayName).setText(it)
        }
        user.email?.let {
            requireView().findViewById<EditText>(R.id.txtEmail).setText(it)
        }
        user.gender?.let {
            requireView().findViewById<TextView>(R.id.txtGender).setText(it)
        }
        user.phone?.let {
            requireView().findViewById<EditText>(R.id.txtPhone).setText(it)
        }
        user.profileImage?.let {
            // An empty URL is skipped, because getReferenceFromUrl needs a real storage URL, and
            // profileImageUrl then keeps its current value.
            if (it.isNotEmpty()){
                GlideApp.with(activity!!).load(
                    FirebaseStorage.getInstance().getReferenceFromUrl(it)).centerInside().circleCrop()
                    .into(requireView().findViewById<ImageView>(R.id.imgProfile))
                profileImageUrl = it
            }
        }

        // A null lastSeenDisclaimer means the user has never closed the disclaimer, so it opens
        // automatically on each load until that is recorded.
        if (user.lastSeenDisclaimer == null){
            showDisclaimer()
        }
    }
    /**
     * Same as the global overload, but each field is a value/visible pair, and the visible flag
     * drives the matching switch.
     */
    private fun updateUI(user: ParticipantUser){
        user.displayName?.value?.let {
            requireView().findViewById<EditText>(R.id.txtDisplayName).setText(it)
        }
        user.friendWith?.value?.let {
            requireView().findViewById<TextView>(R.id.txtFriendWith).setText(it)
        }
        user.friendWith?.visible?.let {
            requireView().findViewById<Switch>(R.id.switchFriendWith).isChecked = it
        }
        user.email?.value?.let {
            requireView().findViewById<EditText>(R.id.txtEmail).setText(it)
        }
        user.email?.visible?.let {
            requireView().findViewById<Switch>(R.id.switchEmail).isChecked = it
        }
        user.gender?.value?.let {
            requireView().findViewById<TextView>(R.id.txtGender).setText(it)
        }
        user.gender?.visible?.let {
            requireView().findViewById<Switch>(R.id.switchGender).isChecked = it
        }
        user.phone?.value?.let {
            requireView().findViewById<EditText>(R.id.txtPhone).setText(it)
        }
        user.phone?.visible?.let {
            requireView().findViewById<Switch>(R.id.switchPhone).isChecked = it
        }
        user.profileImage?.value?.let {
            if (it.isNotEmpty()){
                GlideApp.with(activity!!).load(
                    FirebaseStorage.getInstance().getReferenceFromUrl(it)).centerInside().circleCrop()
                    .into(requireView().findViewById<ImageView>(R.id.imgProfile))
                profileImageUrl = it
            }
        }
        if (user.lastSeenDisclaimer == null){
            showDisclaimer()
        }
    }


    /**
     * Without an activity no builder is made and nothing is shown; the safe calls turn every later
     * step into a no-op.
     */
    private fun showDisclaimer(){
        val builder =  activity?.let {
            AlertDialog.Builder(it)
        }
        builder?.setMessage(R.string.privacy_disclaimer_dialog_message)
            ?.setTitle(R.string.privacy_disclaimer_dialog_title)
        // Only the Close button calls updateLastSeenDisclaimer; closing the dialog any other way
        // records nothing.
        builder?.setNegativeButton(R.string.privacy_disclaimer_dialog_close, object : DialogInterface.OnClickListener{

            override fun onClick(dialog: DialogInterface?, which: Int) {
                viewModel.updateLastSeenDisclaimer()
                dialog?.cancel()
            }
        })
        val dialog: AlertDialog? = builder?.create()
        dialog?.show()
    }
    private fun showGenderDialog(){
        val builder =  activity?.let {
            AlertDialog.Builder(it)
        }
        // The tapped index selects from the same string array, so the label shown becomes the
        // gender text that the save methods read back.
        builder?.setTitle(R.string.privacy_gender_dialog_title)?.setItems(R.array.privacy_array_gender,object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                requireView().findViewById<TextView>(R.id.txtGender).setText(resources.getStringArray(R.array.privacy_array_gender)[which])
            }

        })
        val dialog: AlertDialog? = builder?.create()
        dialog?.show()
    }
    private fun showFriendWithDialog(){
        val builder =  activity?.let {
            AlertDialog.Builder(it)
        }
        // Works like the gender dialog, and the chosen label is saved only by the event save,
        // since the global save ignores friend-with.
        builder?.setTitle(R.string.privacy_friend_with_dialog_title)?.setItems(R.array.privacy_array_friend_with,object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                requireView().findViewById<TextView>(R.id.txtFriendWith).setText(resources.getStringArray(R.array.privacy_array_friend_with)[which])
            }

        })
        val dialog: AlertDialog? = builder?.create()
        dialog?.show()
    }

    private fun showImagePicker(){
        val builder =  activity?.let {
            AlertDialog.Builder(it)
        }
        // Item 0 opens the avatar picker and item 1 starts the cropper's camera or gallery
        // chooser; any other index does nothing.
        builder?.setTitle(R.string.privacy_array_image_picker_title)?.setItems(R.array.privacy_array_image_picker,object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (which == 0){
                    val intent = Intent(context, AvatarPickerActivity::class.java)
                    startActivityForResult(intent, RequestCode.REQUEST_AVATAR)
                }else if (which == 1){
                    // When the cropper library reports that camera access must still be granted,
                    // it asks first, and onRequestPermissionsResult starts the chooser on a grant.
                    if (CropImage.isExplicitCameraPermissionRequired(context!!)) {
                        requestPermissions(
                            arrayOf(android.Manifest.permission.CAMERA),
                            CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE
                        )
                    } else {
                        CropImage.startPickImageActivity(context!!, this@PrivacyFragment)
                    }
                }
            }

        })
        val dialog: AlertDialog? = builder?.create()
        dialog?.show()
    }

    /**
     * Handles three flows: the cropper's image chooser, the avatar picker, and the crop screen,
     * which is the last step of the chooser path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            // The cropper helper resolves either a camera capture or a gallery item to one URI.
            val imageUri = CropImage.getPickImageResultUri(context!!, data)
            // If reading that URI needs storage access, the URI is parked in mCropImageUri and
            // cropping waits for the permission result.
            if (CropImage.isReadExternalStoragePermissionsRequired(context!!, imageUri)) {
                mCropImageUri = imageUri
                requestPermissions(
                    arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                    CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE
                )
            } else {
                startCropImageActivity(imageUri)
            }
        }else if ((requestCode == RequestCode.REQUEST_AVATAR) && (resultCode == RESULT_OK)){
            if (data != null){
                val avatarId: Int = data.getIntExtra("AVATAR",0)
                mProfileImageUri = Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(resources.getResourcePackageName(avatarId))
                    .appendPath(resources.getResourceTypeName(avatarId))
                    .appendPath(resources.getResourceEntryName(avatarId))
                    .build()
                // thumbnail(0.1f) first shows a tenth-size copy while the full image loads; this
                // preview only changes the view, and the upload happens when the user saves.
                GlideApp.with(activity!!)
                    .load(mProfileImageUri)
                    .thumbnail(0.1f)
                    .centerInside().circleCrop().into(requireView().findViewById<ImageView>(R.id.imgProfile))
            }
        } else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before the result code is checked, so the error branch can log the exception it
            // carries.
            val result = CropImage.getActivityResult(data)
            // A cancelled crop matches neither branch and leaves the earlier picture in place.
            if (resultCode == RESULT_OK) {
                mProfileImageUri = result.uri
                GlideApp.with(activity!!)
                    .load(mProfileImageUri)
                    .thumbnail(0.1f)
                    .centerInside().circleCrop().into(requireView().findViewById<ImageView>(R.id.imgProfile))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.e(TAG, "Error while cropping an image", result.error)
                showToast(R.string.privacy_settings_error)
            }
        }
    }

    /**
     * Each request asks for a single permission, so only grantResults[0] is checked, and an empty
     * array, which happens when the request is interrupted, counts as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty()  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(context!!, this)
            } else {
                showToast(R.string.privacy_permission_not_granted)
            }
        }
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // A missing mCropImageUri is treated like a denial, since there is nothing left to
            // crop.
            if (mCropImageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri!!)
            } else {
                showToast(R.string.privacy_permission_not_granted)
            }
        }
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant re-runs the whole save, including the display name check, instead of
                // resuming part of it.
                savePrivacySetting()
            } else {
                showToast(R.string.privacy_permission_not_granted)
            }
        }
    }

    /**
     * Opens the cropper with guidelines shown, the crop window starting at the image edges with
     * zero padding, and a fixed aspect ratio; its result comes back through onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private  fun startCropImageActivity(imageUri: Uri) {
        CropImage.activity(imageUri)
            .setGuidelines(CropImageView.Guidelines.ON)
            .setInitialCropWindowPaddingRatio(0f)
             .setFixAspectRatio(true)
            .start(context!!, this)
    }

    /**
     * Shows or hides the full-screen progress overlay; it changes views, so callers must be on the
     * main thread, which is why the upload callbacks post here through a Handler.
     */
    @SuppressLint("SetTextI18n")
    @MainThread
    internal  fun showLoading(visible: Boolean = true) {
        if(visible) {
            requireView().findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.VISIBLE
        }else {
            requireView().findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
        }
    }

    @MainThread
    internal fun showToast(@StringRes messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
    }
}
