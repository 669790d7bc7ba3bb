/*
 * Shows a chat's images full screen in a swipeable pager and lets the user share or save the one
 * on screen. The activity-scoped view model loads the chat's images, and a collector feeds each
 * list into the pager adapter. Page changes copy the selected image's id, name, time and file into
 * the fragment's fields, which the toolbar title, subtitle and menu actions read. onResume and
 * onPause pair up the broadcast receiver that toggles the toolbar, the translucent window flags
 * and the host activity's chat toolbar. A pending storage-permission request skips the onPause
 * restore step.
 */
package app.chatimage

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import base.BaseFragment
import com.zoho.livechat.android.R.drawable as LiveChatDrawables
import com.zoho.livechat.android.R.layout as LiveChatLayouts
import com.zoho.livechat.android.R.menu as LiveChatMenus
import com.zoho.livechat.android.R.string as LiveChatStrings
import com.zoho.livechat.android.R.id as LiveChatIds
import com.zoho.livechat.android.modules.messages.ui.ImageViewerViewModel
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ToastUtils
import files.FileShareUtils
import imagegallery.ImagePagerAdapter
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import livechat.util.ConnectivityChecker
import livechat.util.FullscreenUtils
import livechat.util.setSubtitleText

class ChatImageViewerFragment : BaseFragment() {

    /**
     * Registered as a field because activity-result launchers must be registered before the
     * fragment is created; the result is handled by onPermissionResult.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> onPermissionResult(isGranted) }

    private lateinit var viewModel: ImageViewerViewModel
    /**
     * Set when a storage permission request is launched so the onPause caused by its dialog keeps
     * this screen's window setup; onResume clears it again.
     */
    private var awaitingStoragePermission = false

    private var chatId = ""
    private var messageId = ""
    /**
     * Nullable because it is copied straight from the arguments with no empty-string fallback,
     * unlike the other fields.
     */
    private var displayName: String? = ""
    private var fileName = ""
    private var mimeType = ""
    private var messageTime = 0L
    /**
     * File of the image currently shown; onPermissionResult saves this file once storage
     * permission arrives.
     */
    private var downloadFile: File? = null

    private lateinit var toolbar: Toolbar
    private lateinit var imagePager: ImagePager
    private lateinit var adapter: ImagePagerAdapter
    private var uiToggleReceiver: BroadcastReceiver? = null

    /**
     * Resets the calendar in place to midnight of its day, so two calls give the start of today
     * and the start of yesterday.
     */
    private fun Calendar.clearTimeOfDay(): Calendar = apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(LiveChatLayouts.image_viewer_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, not the fragment, so the image list survives this fragment's
        // view being recreated.
        viewModel = ViewModelProvider(requireActivity())[ImageViewerViewModel::class.java]

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.attributes = activity?.window?.attributes?.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        // Created only once and kept across view recreation; onResume registers it and onPause
        // unregisters it.
        if (uiToggleReceiver == null) {
            uiToggleReceiver = createToolbarReceiver()
        }
        imagePager = view.findViewById(LiveChatIds.siq_imagepager)
        imagePager.setBackgroundColor(Color.BLACK)

        (activity as? ChatActivity)?.setChatToolbarVisibility(View.GONE)

        toolbar = view.findViewById(LiveChatIds.siq_chatimagesview_toolbar)
        // Deferred until the toolbar is attached, so the window's visible frame used for the
        // status bar height is already measured.
        toolbar.post {
            setupToolbar()
        }
    }


    private fun createToolbarReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Each broadcast flips the toolbar: a visible toolbar becomes INVISIBLE with
                // setFullscreen(false), otherwise it is shown with setFullscreen(true).
                toolbar.visibility = if (toolbar.visibility == View.VISIBLE) {
                    FullscreenUtils.setFullscreen(activity, false)
                    View.INVISIBLE
                } else {
                    FullscreenUtils.setFullscreen(activity, true)
                    View.VISIBLE
                }
            }
        }
    }
    private fun formatAbsoluteDate(date: Long): String {
        val yearFormat = SimpleDateFormat("yyyy", Locale.getDefault())
        val now = System.currentTimeMillis()
        // Formatting a value also sets the formatter's internal calendar to that instant, so the
        // YEAR is read back from it after each format call.
        yearFormat.format(now)
        val currentYear = yearFormat.calendar.get(Calendar.YEAR)
        yearFormat.format(date)
        val messageYear = yearFormat.calendar.get(Calendar.YEAR)

        // The year is dropped for messages from the current year; older ones get a two-digit year
        // suffix.
        val pattern = if (currentYear == messageYear) "MMM dd" else "MMM dd, yy"
        val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        return dateFormat.format(date)
    }
    private fun setupToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.attributes = activity?.window?.attributes?.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }

            // Push the toolbar below the status bar area
            val rect = Rect()
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
            // The top of the visible frame is the height taken by the status bar, used as the
            // toolbar's top margin so it sits below it.
            val statusBarHeight = rect.top

            val layoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = statusBarHeight
            toolbar.layoutParams = layoutParams
        }

        if (context != null) {
            toolbar.navigationIcon =
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    LiveChatDrawables.navigation_icon,
                    context?.theme
                )
        }
        toolbar.setNavigationOnClickListener { navigateBack(it) }
        toolbar.inflateMenu(LiveChatMenus.image_viewer_menu)
        toolbar.overflowIcon?.colorFilter =
            PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        toolbar.setOnMenuItemClickListener { menuItem -> onMenuItemSelected(menuItem) }

        arguments?.let {
            chatId = it.getString("chat_id") ?: ""
            messageId = it.getString("message_id") ?: ""
            displayName = it.getString("display_name")
            fileName = it.getString("file_name") ?: ""
            messageTime = it.getLong("time")
            mimeType = mimeTypeOf(fileName)
        }

        viewModel.loadImages(chatId)
        adapter = ImagePagerAdapter(requireActivity(), emptyList())
        imagePager.adapter = adapter
        viewLifecycleOwner.lifecycleScope.launch {
            // On each emitted list the adapter gets the whole list, then the pager jumps without
            // animation to the image whose id matches messageId. Since page selection updates
            // messageId, a new emission keeps the user on the image they are viewing.
            viewModel.getImages().collectLatest { items ->
                adapter.setItems(items)
                adapter.notifyDataSetChanged()
                val index = items.indexOfFirst { it.imageId == messageId }
                if (index >= 0) {
                    downloadFile = items[index].file
                    imagePager.setCurrentItem(index, false)
                }
            }
        }
        toolbar.title = displayName
        toolbar.setSubtitleText(
            formatTimestamp(messageTime) + ", " + ConnectivityChecker.formatTime(messageTime)
        )

        imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

            override fun onPageSelected(position: Int) {
                // Reads the latest list straight from the view model rather than the adapter, then
                // refreshes every per-image field so the menu actions and toolbar follow the
                // visible page.
                viewModel.getImages().value.takeIf { position <= it.size }?.let { list ->
                    val item = list[position]
                    if (item != null) {
                        messageId = item.imageId
                        fileName = item.fileName ?: ""
                        messageTime = item.time
                        mimeType = mimeTypeOf(fileName)
                        downloadFile = item.file
                        toolbar.title = item.displayName
                        toolbar.setSubtitleText(
                            formatTimestamp(messageTime) + ", " + ConnectivityChecker.formatTime(messageTime)
                        )
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) = Unit
        })
    }

    /**
     * If the name has no dot, lastIndexOf returns -1 and the whole name becomes the extension; an
     * unknown extension gives an empty type.
     */
    private fun mimeTypeOf(fileName: String): String {
        val fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension) ?: ""
    }

    private fun navigateBack(view: View) {
        onBackPressed()
    }

    private fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        val list = viewModel.getImages().value
        // The file comes from the view model's list at the pager's current index, not from the
        // stored downloadFile.
        val file = list[imagePager.currentItem].file
        var fileName = fileName
        if (fileName.contains(".")) {
            // The local copy keeps only the extension with its dot, e.g. "photo.png" becomes
            // ".png", and only the share call uses it; save uses the full field name.
            fileName = fileName.substring(fileName.lastIndexOf("."))
        }

        if (menuItem.itemId == LiveChatIds.share) {
            FileShareUtils.shareFile(requireContext(), fileName, null, file)
        } else if (menuItem.itemId == LiveChatIds.save) {
            // Below Android Q, saving needs WRITE_EXTERNAL_STORAGE. If it is not granted yet, the
            // save is put off to onPermissionResult and this call returns early.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val granted = ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    awaitingStoragePermission = true
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    return false
                }
            }
            FileShareUtils.saveFile(requireContext(), null, this.fileName, file)
        }
        // Always reports the item as not consumed, whichever branch ran.
        return false
    }

    /**
     * Pops this fragment off the activity's back stack at once; returns false when detached or
     * when nothing was popped.
     */
    override fun onBackPressed(): Boolean = activity?.supportFragmentManager?.popBackStackImmediate() ?: false

    private fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            // Saves downloadFile under the stored fileName, so it uses the values of the page that
            // was visible when the request started.
            FileShareUtils.saveFile(requireContext(), null, fileName, downloadFile)
        } else ToastUtils.showToast(resources.getString(LiveChatStrings.permission_storagedenied), Toast.LENGTH_SHORT)
    }

    /**
     * Labels a time relative to the start of today (T): after T gives "today"; from the start of
     * yesterday (T minus one day) up to and including T gives "yesterday"; at or before the start
     * of yesterday gives the absolute date. A time exactly at T therefore shows as yesterday.
     */
    fun formatTimestamp(date: Long): String? {
        val today = Calendar.getInstance().clearTimeOfDay()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
            .clearTimeOfDay()
        // The fragment's resources throw when it is not attached, so the failure is caught and the
        // labels fall back to the application's resources from the init provider.
        val res = runCatching { resources }.getOrNull()

        return when {
            date > today.timeInMillis ->
                (res ?: MobilistenInitProvider.application()?.resources)?.getString(LiveChatStrings.today)
            date <= yesterday.timeInMillis ->
                formatAbsoluteDate(date)
            else ->
                (res ?: MobilistenInitProvider.application()?.resources)?.getString(LiveChatStrings.yesterday)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Restores the default cutout mode that onViewCreated and setupToolbar changed to short
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.attributes = activity?.window?.attributes?.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
        }
    }


    override fun onPause() {
        super.onPause()
        if (activity != null) {
            val broadcastManager = LocalBroadcastManager.getInstance(requireActivity())
            // Non-null here because the receiver is created in onViewCreated, before the first
            // onResume registers it.
            broadcastManager.unregisterReceiver(uiToggleReceiver!!)

            // The restore step below is skipped while a permission dialog is showing, so the
            // viewer's setup stays in place for the resume that follows.
            if (!awaitingStoragePermission) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                }
                (activity as? ChatActivity)?.setChatToolbarVisibility(View.VISIBLE)
                FullscreenUtils.setFullscreen(activity, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Any permission dialog has closed by now, so the next onPause restores the chat screen
        // normally.
        awaitingStoragePermission = false
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
            (activity as? ChatActivity)?.setChatToolbarVisibility(View.GONE)
            val broadcastManager = LocalBroadcastManager.getInstance(requireActivity())
            // Registers for the local action "201", which triggers the toolbar toggle; it is
            // unregistered in onPause.
            broadcastManager.registerReceiver(uiToggleReceiver!!, IntentFilter("201"))
        }
    }
}
