/*
 * Runs one chat conversation screen. It loads the stored history through ChatRoomPresenter, opens
 * a WebSocket, and exchanges JSON payloads for text, typing state, uploaded images and shared
 * locations. Every outgoing payload is an outer object whose "message" field holds an inner object
 * with the sender, the conversation id from the "conversionId" intent extra, and the content.
 * Incoming frames are filtered by that same id and appended to the adapter that onChatMessage
 * installs, so live messages appear only once the history has arrived. Image sending runs through
 * permission checks, the crop screen, a copy into mFileTemp, a confirmation dialog and the
 * presenter upload, whose success callback sends the image URL over the socket.
 */
package com.meldelia.ui.chat.chatrooms

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.application.AdvocateApp
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.interfaces.ChatListener
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.interfaces.onImageClickListener
import com.meldelia.model.UserMessageList
import com.meldelia.ui.chat.NewUserActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ConfirmationDialog
import com.meldelia.utils.ImagePopScreen
import com.meldelia.utils.VaildationManager
import com.meldelia.web.WebKeys
import com.meldelia.web.WebServices
import com.meldelia.websocket.AdvocateWebSocket
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.model.LatLng

import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_chat_room.*

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket

import okio.ByteString

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is the presenter's view callback, the dialog answer target, the socket listener and
 * the tap target for chat rows, so all four flows end in methods of this class.
 */
class ChatRoomActivity : BaseActivity(), ChatRoomViewController, IDialogInterface, ChatListener, onImageClickListener {

    /**
     * Created in init with the shared custom dialog, and used for the history request and the
     * image upload.
     */
    lateinit var mChatRoomPresenter: ChatRoomPresenter

    /**
     * Assigned only in onChatMessage, so onMessage checks isInitialized before appending.
     */
    lateinit var chatRoomAdapter: ChatRoomAdapter

    /**
     * First and last name from preferences joined by one space; with no stored names it is a
     * single space.
     */
    var username = ""

    /**
     * Compared with the user_id of incoming typing events so this user's own typing is not shown.
     */
    var userID = ""

    /**
     * Built in webSocket() during init and closed with the standard normal-closure code 1000 on
     * back press and on destroy.
     */
    lateinit var mClientWebSocket: WebSocket

    private lateinit var chatRoomRecyclerView: RecyclerView
    /**
     * Target for the cropped image, with one fixed file name, so each crop overwrites the previous
     * one.
     */
    private lateinit var mFileTemp: File

    /**
     * Assigned in onActivityResult just before confirmation dialog 3 opens, so it is set whenever
     * onYesClick reaches the upload branch.
     */
    private lateinit var multiPart: MultipartBody.Part

    /**
     * Set by onConnect and cleared by onDisconnect or onError; the text, image and location sends
     * check it and show the error dialog when it is false.
     */
    var isSocketConnectionActive = false
    /**
     * Request code used for every permission request made here.
     */
    private val requestCodeAskMultiplePermissions = 124
    /**
     * Passed to VaildationManager.addPermission and converted to an array for requestPermissions,
     * both directly and later from onYesClick after the rationale dialog.
     */
    private var permissionsList = ArrayList<String>()
    /**
     * True when the inbox already holds an entry for this conversation id; sent as "newConv".
     */
    private var isUserExit = false

    /**
     * Empty when the conversation already exists, otherwise WebKeys.selectedUserDetails; sent as
     * "newUser".
     */
    var isSelectedUserId = ""

    /**
     * Request code matched in onActivityResult for the place picker result.
     */
    private val PLACE_PICKER_REQUEST = 3

    override fun getLayout(): Int {
        return R.layout.activity_chat_room
    }

    /**
     * The presenter is built before the history request that uses it. The socket is opened early
     * so it can connect while the history loads.
     */
    override fun init() {
        chatRoomRecyclerView = findViewById(R.id.rv_user_chat_message)
        mChatRoomPresenter = ChatRoomPresenter(mCustomDialog, this)

        chatRoomRecyclerView.setHasFixedSize(true)

        applyScreenTheme()

        isHideShowChatSend()

        /**
         *  Start Chat Socket
         */
        webSocket()

        /**
         *  Set the Title on the Screen
         */
        il_chat_room_navigation.findViewById<TextView>(R.id.textTitle).text = intent.getStringExtra("userName")

        // The toolbar arrow only finishes the activity. Closing the socket is left to onDestroy.
        il_chat_room_navigation.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            finish()
        }

        // stackFromEnd anchors items to the bottom, so a short history sits just above the input
        // field.
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        manager.stackFromEnd = true
        chatRoomRecyclerView.layoutManager = manager

        username = AdvocatePreference.getStringValue("firstname", "") + " " + AdvocatePreference.getStringValue("lastname", "")
        // The !! throws if the preference store returns null for user_id.
        userID = AdvocatePreference.getStringValue("user_id", "")!!

        /**
         *  Call the Chat Inbox
         */
        getGroupBoxInbox()

        setOnClickListener()

        keyboardListener()



        // getUserExits throws if WebKeys.chatInboxList is null, so the inbox must be loaded before
        // this screen opens.
        isUserExit = getUserExits()

        // For example, with an inbox entry whose user_id is "42" and conversionId "42", isUserExit
        // is true and isSelectedUserId is "".
        isSelectedUserId = if (!isUserExit) {
            WebKeys.selectedUserDetails
        } else {
            ""
        }

        // Uses the app-specific pictures directory when external storage is mounted, and the
        // internal files directory otherwise.
        mFileTemp = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath, "my_dp.jpg")
        } else {
            File(this.filesDir, "my_dp.jpg")
        }

        // This icon is visible only for group chats (see applyScreenTheme). It opens
        // NewUserActivity in group view for this conversation.
        il_chat_room_navigation.findViewById<TextView>(R.id.ivAddReferral).setOnClickListener {
            startActivity(Intent(this, NewUserActivity::class.java)
                .putExtra(
                    "isGroupView", true
                ).putExtra("conversionId", intent.getStringExtra("conversionId")!!))
        }
    }

    /**
     * Sends start_typing when the soft keyboard opens and end_typing when it closes, with empty
     * message text. Other devices running this screen use these events to show or hide the "is
     * typing" line. Any exception while sending is only printed.
     */
    private fun keyboardListener() {
        KeyboardVisibilityEvent.setEventListener(this) { isOpen ->
            val type = if (isOpen)
                "start_typing"
            else
                "end_typing"

            val jsonObject = JSONObject()
            try {
                val sendMessageJsonObject = JSONObject()
                sendMessageJsonObject.put("type", "text")
                jsonObject.put("username", username)
                jsonObject.put("message", "")
                jsonObject.put("type", type)
                jsonObject.put("conv_id", intent.getStringExtra("conversionId"))
                jsonObject.put("user_id", AdvocatePreference.getStringValue("user_id", ""))
                jsonObject.put("icon", AdvocatePreference.getStringValue("logo", ""))
                jsonObject.put("newConv", isUserExit)
                jsonObject.put("newUser", isSelectedUserId)

                sendMessageJsonObject.put("message", jsonObject)

                Log.e("Send Message: ", "Message: -> $jsonObject")

                mClientWebSocket.send(sendMessageJsonObject.toString())

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only hides the attachment row and the send button; nothing here shows them again.
     */
    private fun isHideShowChatSend() {
        if (WebKeys.isHideAdminForChat) {
            cl_message_attachment.visibility = View.GONE
            iv_sendMessage.visibility = View.GONE
        }
    }

    /**
     * Compares each inbox entry's user_id with the conversation id extra; an empty inbox gives
     * false.
     */
    private fun getUserExits(): Boolean {
        return WebKeys.chatInboxList!!.any {
            it.user_id.equals(intent.getStringExtra("conversionId"))
        }
    }

    /**
     * super finishes the activity first, and the socket is then closed with code 1000.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        mClientWebSocket.close(1000, "Close Chat")
    }

    /**
     *  Create a Web socket
     */
    private fun webSocket() {
        // Long timeouts: up to 3 minutes without incoming data and up to 10 minutes to connect.
        val okHttpClient = OkHttpClient.Builder()
                .readTimeout(3L, TimeUnit.MINUTES)
                .connectTimeout(10L, TimeUnit.MINUTES)
                .build()

        val request = Request.Builder()
                .url(WebServices.WEBSOCKET_URL)
                .build()

        // The activity is passed as the listener target, so socket events come back through
        // onConnect, onMessage, onDisconnect and onError.
        mClientWebSocket = okHttpClient.newWebSocket(request, AdvocateWebSocket(24, this@ChatRoomActivity))
    }

    private fun setOnClickListener() {

        /**
         *  Click on the Image attachment in the Chat
         */
        iv_sendAttachment.setOnClickListener {
            // The attachment tap checks each permission the image flow needs on the running API
            // level, in order: write storage up to Q, then camera, then read storage up to S_V2 or
            // READ_MEDIA_IMAGES after it. The first missing one sends control to getAllPermission.
            // Only when all are granted does the crop screen open, and below M it opens directly
            // because runtime permissions do not exist there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    getAllPermission()
                } else {
                    if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                        getAllPermission()
                    } else {

                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                                getAllPermission()

                            } else {
                                startDialog()
                            }
                        } else if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                            getAllPermission()

                        } else {
                            startDialog()
                        }
                    }
                }
            } else {
                startDialog()
            }

        }

        /**
         *  Click on the Location attachment in the Chat
         */
        iv_sendLocation.setOnClickListener {

            // From M on, coarse location must be granted before the place picker opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    getLocationPermission()

                } else {
                    locationPlacesIntent()
                }
            } else {
                locationPlacesIntent()
            }


        }

        /**
         *  Send the Message to other Person
         */
        iv_sendMessage.setOnClickListener {
            // A text send needs a connected socket and a message that is not blank after trimming.
            // For example, "  hello " goes out as "hello", while "   " only shows a toast.
            if (isSocketConnectionActive) {
                val editMessage = ed_send_message.text.toString().trim()

                if (editMessage.isNotEmpty()) {
                    val jsonObject = JSONObject()
                    try {
                        val sendMessageJsonObject = JSONObject()
                        sendMessageJsonObject.put("type", "text")
                        jsonObject.put("username", username)
                        jsonObject.put("message", editMessage)
                        jsonObject.put("type", "text")
                        jsonObject.put("conv_id", intent.getStringExtra("conversionId"))
                        jsonObject.put("user_id", userID)
                        jsonObject.put("icon", AdvocatePreference.getStringValue("logo", ""))
                        jsonObject.put("newConv", isUserExit)
                        jsonObject.put("newUser", isSelectedUserId)

                        sendMessageJsonObject.put("message", jsonObject)

                        mClientWebSocket.send(sendMessageJsonObject.toString())

                        // The field is cleared only after send returned without an exception, so a
                        // failure leaves the typed text in place.
                        ed_send_message.setText("")

                        AppConstants.hideSoftKeyboard(this, currentFocus)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    showToast("Enter message")
                }
            } else {
                showSocketErrorMessage()
            }
        }
    }

    /**
     * Follows the same rationale-then-request pattern as getAllPermission, for coarse location
     * only.
     */
    private fun getLocationPermission() {
        val permissionArray = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!VaildationManager.addPermission(permissionsList, "android.permission.ACCESS_COARSE_LOCATION", this)) {
                permissionArray.add("Location")
            }


            // When permissionsList is empty, no request is made.
            if (permissionsList.size > 0) {
                if (permissionArray.size > 0) {
                    // Need Rationale
                    var message = "You need to grant access to " + permissionArray[0]
                    for (i in 1 until permissionArray.size)
                        message = message + ", " + permissionArray[i]
                    ConfirmationDialog(this, 1, this).openDialogForConfirmation(message, "Ok", "Cancel")
                    return
                }
                ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), requestCodeAskMultiplePermissions)
            }
        }
    }

    /**
     * Opens the crop screen with guidelines and a locked aspect ratio. The result arrives in
     * onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun startDialog() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .start(this@ChatRoomActivity)
    }

    /**
     *  Ask for the camera and storage permissions needed to attach an image
     */
    private fun getAllPermission() {
        // Collects a readable label for each addPermission call that returns false; these labels
        // build the rationale text.
        val permissionArray = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!VaildationManager.addPermission(permissionsList, "android.permission.CAMERA", this)) {
                permissionArray.add("Camera")
            }

            // Reading images uses READ_EXTERNAL_STORAGE up to S_V2 and READ_MEDIA_IMAGES on later
            // versions, matching the check in the attachment click.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                if (!VaildationManager.addPermission(permissionsList, "android.permission.READ_EXTERNAL_STORAGE", this)) {
                    permissionArray.add("Read External Storage")
                }
            } else {
                if (!VaildationManager.addPermission(permissionsList, "android.permission.READ_MEDIA_IMAGES", this)) {
                    permissionArray.add("Read Media Images")
                }
            }

            // Write storage is requested only up to Q, as in the attachment click.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                if (!VaildationManager.addPermission(permissionsList, "android.permission.WRITE_EXTERNAL_STORAGE", this)) {
                    permissionArray.add("Write External Storage")
                }

            }


            // If any label was collected, the rationale dialog (pass type 1) is shown and the
            // request waits for onYesClick; otherwise the request is made at once. For example,
            // the labels Camera and Read Media Images give "You need to grant access to Camera,
            // Read Media Images".
            if (permissionsList.size > 0) {
                if (permissionArray.size > 0) {
                    // Need Rationale
                    var message = "You need to grant access to " + permissionArray[0]
                    for (i in 1 until permissionArray.size)
                        message = message + ", " + permissionArray[i]
                    ConfirmationDialog(this, 1, this).openDialogForConfirmation(message, "Ok", "Cancel")
                    return
                }
                ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), requestCodeAskMultiplePermissions)
            }
        }
    }

    /**
     *  Get the User Message and setting the screen on adapter
     */
    private fun getGroupBoxInbox() {

        // The !! throws when the conversionId extra is missing.
        mChatRoomPresenter.getChatMessage(intent.getStringExtra("conversionId")!!, true)

    }


    /**
     *  Set the Application theme on the screen
     */
    private fun applyScreenTheme() {
        ComponentColor.setNavigationBarTheme(il_chat_room_navigation, 1, this, iv_chat_room_image, false)

        ComponentColor.setCircleBackGround("#D3F4EEEE", iv_sendMessage, this)

        iv_sendMessage.typeface = AdvocateApp.fontAwesome

        // Group chats show the group-details icon, drawn with the icon font; other chats hide it.
        if (getChatType()) {
            il_chat_room_navigation.findViewById<TextView>(R.id.ivAddReferral).visibility = View.VISIBLE
            il_chat_room_navigation.findViewById<TextView>(R.id.ivAddReferral).text = resources.getString(R.string.fa_group_details)
            il_chat_room_navigation.findViewById<TextView>(R.id.ivAddReferral).typeface = AdvocateApp.fontAwesome
        } else {
            il_chat_room_navigation.findViewById<TextView>(R.id.ivAddReferral).visibility = View.GONE

        }
    }

    private fun getChatType(): Boolean {
        // A missing extra defaults to 2, so only an explicit 1 counts as a group chat.
        return intent.getIntExtra("chatType", 2) == 1
    }

    /**
     *  Set the Data on Adapter
     */
    override fun onChatMessage(list: ArrayList<UserMessageList>) {
        // Replaces the adapter with a new one over the full list, then jumps to the last item so
        // the newest message is visible.
        chatRoomAdapter = ChatRoomAdapter(list, getChatType(), this@ChatRoomActivity)
        chatRoomRecyclerView.adapter = chatRoomAdapter
        chatRoomRecyclerView.layoutManager?.scrollToPosition(list.size - 1)

    }

    /**
     *  Error on Get the Chat Message from Server Side
     */
    override fun onChatErrorMessage(errorMessage: String) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
    }

    /**
     * After an upload, the URL is sent as both message and fullImage, with type and format "img".
     * If the socket dropped in the meantime, the error dialog is shown instead.
     */
    override fun onImageUploadSuccessfully(imageUrl: String) {
        if (isSocketConnectionActive) {
            val jsonObject = JSONObject()
            try {
                val sendMessageJsonObject = JSONObject()
                sendMessageJsonObject.put("type", "text")
                jsonObject.put("username", username)
                jsonObject.put("message", imageUrl)
                jsonObject.put("type", "img")
                jsonObject.put("format", "img")
                jsonObject.put("fullImage", imageUrl)
                jsonObject.put("conv_id", intent.getStringExtra("conversionId"))
                jsonObject.put("user_id", userID)
                jsonObject.put("icon", AdvocatePreference.getStringValue("logo", ""))
                jsonObject.put("newConv", isUserExit)
                jsonObject.put("newUser", isSelectedUserId)

                sendMessageJsonObject.put("message", jsonObject)

                mClientWebSocket.send(sendMessageJsonObject.toString())

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            showSocketErrorMessage()
        }
    }

    /**
     *  Show the Error Message
     */
    private fun showSocketErrorMessage(socketErrorMessage: String = "This service is currently unavailable, Please contact your administrator at support@company.example") {
        // The dialog is skipped when the activity is finishing or destroyed, because it cannot be
        // shown on a dead window. runOnUiThread lets socket callbacks call this from any thread.
        if (!isFinishing && !isDestroyed) {
            runOnUiThread {
                ConfirmationDialog(this, 2, this).openDialogForConfirmation(socketErrorMessage, "Close", "")
            }
        }

    }

    /**
     * Pass type 1 means the rationale was accepted, so permissions are requested. Type 2 is Close
     * on the socket error dialog, which finishes the screen. Type 3 confirms the upload of
     * multiPart.
     */
    override fun onYesClick(mDialog: Dialog, passType: Int) {
        when (passType) {
            1 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), requestCodeAskMultiplePermissions)
                mDialog.dismiss()
            }
            2 -> {
                mDialog.dismiss()
                finish()
            }
            3 -> {
                mDialog.dismiss()
                mChatRoomPresenter.uploadImageOnServer(multiPart)
            }
        }
    }


    /**
     * Every No answer only dismisses the dialog; after type 3 the cropped file stays in mFileTemp
     * until the next crop overwrites it.
     */
    override fun onNoClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
    }


    /**
     *  Create a Go for the Location API
     */
    private fun locationPlacesIntent() {
        // Play services errors are only printed, so the user sees no message.
        try {
            startActivityForResult(PlacePicker.IntentBuilder().build(this), PLACE_PICKER_REQUEST)

        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }
    }


    /**
     *  Open the Web Socket Connection
     */
    override fun onConnect() {
        // This is the only place that enables sending.
        isSocketConnectionActive = true
    }


    /**
     *  Web Socket Receive Data from Server
     */
    override fun onMessage(message: String) {
        // The handler runs on the main thread because it touches views and the adapter.
        runOnUiThread {
            val jsonObject = JSONObject(message)

            val subJsonObject = jsonObject.getJSONObject("message")

            val conversionID = subJsonObject.optString("conv_id")

            // Frames for other conversations are ignored. optString returns "" when conv_id is
            // absent, so such frames are dropped before getString could throw.
            if (conversionID.isNotEmpty() && subJsonObject.getString("conv_id") == intent.getStringExtra("conversionId")) {
                when (subJsonObject.getString("type")) {
                    "start_typing" -> {

                        // Typing events from this user are ignored; only other members' typing is
                        // shown.
                        if (subJsonObject.getString("user_id") != userID) {
                            tv_user_typing_message.visibility = View.VISIBLE
                            tv_user_typing_message.text = subJsonObject.getString("username") + " is typing"
                        }
                    }
                    "end_typing" -> {
                        if (subJsonObject.getString("user_id") != userID) {
                            tv_user_typing_message.visibility = View.GONE
                        }
                    }
                    else -> {
                        // Every other type, such as text, img or location, becomes a chat row
                        // built from the frame's fields.
                        val userMessageList = UserMessageList()
                        userMessageList.message = subJsonObject.getString("message")
                        userMessageList.conv_id = subJsonObject.getString("conv_id")
                        userMessageList.type = subJsonObject.getString("type")
                        userMessageList.user_id = subJsonObject.getString("user_id")
                        userMessageList.username = subJsonObject.getString("username")
                        userMessageList.icon = subJsonObject.getString("icon")
                        // The timestamp is the local receive time in 12-hour form, for example
                        // 14:05 becomes "02:05 PM"; it is not a server time.
                        val dateFormat = SimpleDateFormat("hh:mm a")
                        dateFormat.timeZone = TimeZone.getDefault()
                        userMessageList.created = dateFormat.format(Calendar.getInstance().time)
                        userMessageList.dateChange = false

                        // Rows that arrive before the history has loaded are dropped, because the
                        // adapter does not exist yet.
                        if (::chatRoomAdapter.isInitialized) {
                            chatRoomAdapter.addChat(userMessageList)

                            chatRoomRecyclerView.scrollToPosition(chatRoomAdapter.itemCount - 1)
                            chatRoomAdapter.notifyDataSetChanged()
                        }
                    }

                }
            }
        }

    }

    /**
     * Binary frames are ignored.
     */
    override fun onMessage(data: ByteString) {
    }

    /**
     *  Socket closed
     */
    override fun onDisconnect(code: Int, reason: String) {
        // Sending is disabled, and error dialog type 2 appears; its Close button finishes the
        // screen.
        isSocketConnectionActive = false
        showSocketErrorMessage()
    }

    /**
     *  Socket Error
     */
    override fun onError(error: Throwable) {
        isSocketConnectionActive = false
        // Timeouts get the short "Time Out" text, and every other error uses the default message.
        when (error) {
            is SocketTimeoutException -> {
                showSocketErrorMessage("Time Out")
            }
            else -> {
                showSocketErrorMessage()
            }
        }
    }


    override fun onChatError(errorMessage: String, errorType: Int) {

    }

    /**
     * Handles two results: the crop screen and the place picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {

                /**
                 *  Copy the cropped image into the temp file and prepare the upload part
                 */
                val fileUri = result!!.uriContent
                // The file body reads mFileTemp when the request is written, not here, so the copy
                // below finishes before the upload started from onYesClick.
                val fileBody = RequestBody.create(MediaType.parse("image/*"), mFileTemp)

                val fileName = mFileTemp.name
                // Uses the form field "file" with the temp file's name, "my_dp.jpg".
                multiPart = MultipartBody.Part.createFormData("file", fileName, fileBody)

                val input = this.contentResolver.openInputStream(fileUri!!)
                val output = FileOutputStream(mFileTemp)

                // The !! above throws if the crop result, its URI or the opened stream is null.
                AppConstants.copyStream(input!!, output)
                output.close()
                input.close()

                // The upload runs only if the user answers Yes (pass type 3).
                ConfirmationDialog(this, 3, this).openDialogForConfirmation("Do you went sure upload image", "Yes", "No")

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop failure shows the library's error text as a toast.
                val error = result?.error
                Log.e("ChatRoomActivity","Image Error: "+error?.localizedMessage)
                showToast(error?.localizedMessage ?: error.toString())
            }
        } else if (requestCode == PLACE_PICKER_REQUEST) {
            Log.e("adasmdlasmd asd", "dasdasd sdasd sad")

            // Null data means the picker was closed without a choice.
            if (data != null) {

                val place = PlacePicker.getPlace(this, data)
                Log.e("ChatActivity", "Place $place")
                if (place != null) {
                    val latLng: LatLng = place.latLng
                    if (isSocketConnectionActive) {
                        val jsonObject = JSONObject()
                        try {
                            val sendMessageJsonObject = JSONObject()
                            sendMessageJsonObject.put("type", "text")
                            jsonObject.put("username", username)
                            // For example, latitude 12.5 and longitude 77.25 become "12.5,77.25",
                            // the format that onImageClick splits.
                            jsonObject.put("message", latLng.latitude.toString() + "," + latLng.longitude.toString())
                            jsonObject.put("type", "location")
                            jsonObject.put("conv_id", intent.getStringExtra("conversionId"))
                            // Unlike the text and image payloads, this one reads user_id from
                            // preferences directly and carries no newConv or newUser fields.
                            jsonObject.put("user_id", AdvocatePreference.getStringValue("user_id", ""))
                            jsonObject.put("icon", AdvocatePreference.getStringValue("logo", ""))

                            sendMessageJsonObject.put("message", jsonObject)

                            mClientWebSocket.send(sendMessageJsonObject.toString())

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else {
                        showSocketErrorMessage()
                    }
                } else Log.e("ChatActivity", "Place is not found")
            } else {
                Log.e("admalksdm asd", "dm sdalmdl kasmdd ada sd22323432")

            }
        }
    }

    /**
     * For "location" rows, the text is split at the comma into latitude and longitude and opened
     * as a map query in the named Maps activity. For example, "12.5,77.25" gives "12.5" and
     * "77.25". Every other type shows the URL as an image in a popup.
     */
    override fun onImageClick(imageUrl: String, type: String) {

        if (type == "location") {
            val locationGeo = imageUrl.split(",")
            val location = "http://maps.google.com/maps?q=loc:"+locationGeo[0]+","+locationGeo[1] + " (Share Location)"

            val gmmIntentUri = Uri.parse(location)

            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)

            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")

            startActivity(mapIntent)


        } else {
            ImagePopScreen(this).openDialogImageShow(imageUrl)
        }
    }

    override fun onResume() {
        super.onResume()
        // "active_chat" is true from resume until stop, that is, while this screen is in use.
        AdvocatePreference.saveBooleanValue("active_chat", true)
    }

    override fun onStop() {
        super.onStop()
        AdvocatePreference.saveBooleanValue("active_chat", false)
    }

    override fun onDestroy() {
        // The isInitialized guard covers a destroy that happens before init created the socket.
        if (::mClientWebSocket.isInitialized) {
            mClientWebSocket.close(1000, "Close Chat")
        }
        super.onDestroy()
    }
}
