/*
 * The chat screen for one chat (arguments "chid" and "conversation_id"): the message list, the
 * input with its send button, the network, queue, timer and "connected to" views, and the help
 * list of departments. It follows the local broadcast "receivelivechat", which
 * ChatBroadcastCoroutine turns into calls of the members below; the ChatFragment.* files beside it
 * are its lookups and its small jobs.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatimage.MessageRepository
import chat.Message
import chat.UploadFileType
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import config.DeviceConfig
import dialog.AlertDialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livechat.help.HelpItems
import livechat.help.HelpItemsAdapter
import livechat.listener.AttachmentListener
import livechat.settings.SettingsManager
import livechat.util.setSubtitleText
import state.SharedState
import triggers.TriggeredChatStore
import java.io.File

/**
 * Drives one chat screen from its fragment arguments. onViewCreated binds the views, the adapters
 * and the broadcast receiver, then starts three collectors scoped to the view: one feeds the view
 * model's messages to the adapter, one mirrors SharedState into the connected banner, and one
 * loads the chat from the store, shows it and then offers departments. showChat points the
 * adapter, the view model's stored-message stream and a forced sync at a chat, and the salesIQChat
 * setter calls it when a different chat replaces the current one. Timers and jobs live in fields
 * so that a new one can cancel the one before it. The lateinit holder and view model exist only
 * after onViewCreated, and the receiver is registered after both are set.
 */
class ChatFragment : Fragment(), AttachmentListener {

    /** The views ChatBroadcastCoroutine and the fragment update. */
    class ChatViewHolder(view: View) {
        val networkStatusView: TextView = view.findViewById(R.id.siq_network_status)
        val bannerView: TextView = view.findViewById(R.id.siq_connected_banner)
        val queueLayout: LinearLayout = view.findViewById(R.id.siq_queue_layout)
        val queueText: TextView = view.findViewById(R.id.siq_queue_text)
        val chatTimerLayout: LinearLayout = view.findViewById(R.id.siq_chat_timer_layout)
        val chatTimerText: TextView = view.findViewById(R.id.siq_chat_timer_text)
        val messageList: RecyclerView = view.findViewById(R.id.siq_chat_messages)
        val helpList: RecyclerView = view.findViewById(R.id.siq_help_list)
        /**
         * Unlike the other views this one is nullable, so every read and write of the input below
         * goes through a safe call and does nothing when the layout has no such view.
         */
        val messageEditText: EditText? = view.findViewById(R.id.siq_message_edittext)
        val sendButton: Button = view.findViewById(R.id.siq_send_button)
    }

    /** The shown chat; once it holds another chat (refreshchat's offlinecase), the screen shows that one. */
    var salesIQChat: SalesIQChat? = null
        set(value) {
            val previous = field
            field = value
            // The setter re-shows only when both the old and the new chat are non-null and their
            // ids differ. The first assignment from null and a refresh of the same chat do not
            // re-show, which is why onViewCreated calls showChat itself.
            if (value != null && previous != null && value.chid != previous.chid) showChat(value)
        }
    /**
     * These start as the fragment arguments and are overwritten by showChat. The getters fall back
     * to them only while salesIQChat is null or lacks the id.
     */
    private var chatId: String? = null
    private var conversationId: String? = null

    /**
     * Both are assigned in onViewCreated before the receiver registers. Reading either one earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var chatViewHolder: ChatViewHolder
    lateinit var chatViewModelInstance: ChatViewModel
    private var chatAdapter: ChatAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var helpAdapter: HelpItemsAdapter? = null

    /**
     * Each slot keeps at most the latest timer or job. countDown, showConnectedToBanner and
     * checkBotTrigger cancel the stored one before replacing it.
     */
    private var countDownTimer: CountDownTimer? = null
    private var waitingTimer: CountDownTimer? = null
    private var queueTimer: CountDownTimer? = null
    private var triggeredChatJob: Job? = null
    private var bannerDismissJob: Job? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast gets its own coroutine in the fragment's lifecycleScope, not the
            // view's, and hands that scope to ChatBroadcastCoroutine. Two quick broadcasts may
            // therefore interleave at their suspension points.
            lifecycleScope.launch { ChatBroadcastCoroutine(intent, this@ChatFragment)(this) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.siq_chat_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chatId = arguments?.getString("chid")
        conversationId = arguments?.getString("conversation_id")
        chatViewHolder = ChatViewHolder(view)
        // The view model is scoped to the fragment rather than its view, so its messages and any
        // running sync outlive a destroyed and recreated view.
        chatViewModelInstance = ViewModelProvider(this)[ChatViewModel::class.java]

        chatAdapter = ChatAdapter(this)
        // With reverseLayout set to true, position 0 sits at the bottom, which matches the
        // adapter's newest-first list. The last position, the load-more row, ends up at the top.
        linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        chatViewHolder.messageList.layoutManager = linearLayoutManager
        chatViewHolder.messageList.adapter = chatAdapter
        // The first callback reveals the message list. The trailing one records the picked
        // department, which also reveals the list.
        helpAdapter = HelpItemsAdapter({ invokeShowChat() }, null) { department -> onDepartmentSelected(department) }
        chatViewHolder.helpList.layoutManager = LinearLayoutManager(context)
        chatViewHolder.helpList.adapter = helpAdapter

        chatViewHolder.sendButton.setOnClickListener { sendTypedMessage() }
        // Each edit is stored under the key draft_<chatId>, and an emptied field stores null.
        // Because sendTypedMessage clears the field with setText(""), sending also clears the
        // stored draft.
        chatViewHolder.messageEditText?.doAfterTextChanged { text ->
            getChatId()?.let { SettingsManager.getInstance().put("draft_$it", text?.toString()?.takeIf { t -> t.isNotEmpty() }) }
        }

        // The receiver is paired with the unregister in onDestroyView, so broadcasts only reach a
        // fragment that has a view.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter("receivelivechat"))

        viewLifecycleOwner.lifecycleScope.launch {
            chatViewModelInstance.messages.collect { messages ->
                chatAdapter?.setMessages(messages)
                // the department list never covers a chat that has messages
                if (messages.isNotEmpty()) invokeShowChat()
            }
        }
        // A name shows the formatted "connected to" text. Null hides the banner, and that null is
        // what showConnectedToBanner(false) sets.
        viewLifecycleOwner.lifecycleScope.launch {
            SharedState.getValue().collect { name ->
                chatViewHolder.bannerView.text = name?.let { getString(R.string.siq_connected_to, it) }
                chatViewHolder.bannerView.visibility = if (name == null) View.GONE else View.VISIBLE
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // The lookup runs on IO. Assigning over a null field never triggers the setter's
            // showChat, so the explicit call below is needed.
            salesIQChat = withContext(Dispatchers.IO) { loadChatByConversationOrChatId() }
            val chat = salesIQChat
            if (chat == null) {
                closeIfChatUnavailable()
                return@launch
            }
            // Joining waits for the forced initial sync. onDepartmentsLoaded, which refuses when
            // messages exist, therefore runs only after the first page was stored.
            showChat(chat)?.join()
            // loadDepartments returns null without a screen name. The join is then skipped and
            // departments.value stays null, so nothing is offered.
            chatViewModelInstance.loadDepartments()?.join()
            chatViewModelInstance.departments.value?.let { onDepartmentsLoaded(it) }
        }
        updateNetworkStatus()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        // The timers are cancelled because their ticks and finishes write into this view's
        // TextViews and rows.
        listOf(countDownTimer, waitingTimer, queueTimer).forEach { it?.cancel() }
        super.onDestroyView()
    }

    /** Shows the chat's title, draft, stored messages and status, and syncs its messages. */
    private fun showChat(chat: SalesIQChat): Job? {
        chatId = chat.chid
        // A chat without a conversation id keeps the id known before, for example the one from the
        // fragment arguments.
        conversationId = chat.convID ?: conversationId
        LiveChatUtil.setCurrentChatID(chat.chid)
        chatAdapter?.updateChat(chat)
        activity?.title = chat.title
        setDraftText(chat.chid)
        // loadMessages drops the paging state when the chat id differs from the one shown before,
        // so a new chat starts without a load-more row.
        chatViewModelInstance.loadMessages(chat.convID, chat.chid)
        refreshChatStatus()
        // forceSync cancels any sync still running, such as one for the previous chat. The
        // returned job lets callers wait for the first page.
        return chatViewModelInstance.syncMessages(chat, true, ChatViewModel.SyncType.Initial)
    }

    /** The shown chat's id. */
    fun getChatId(): String? = salesIQChat?.chid ?: chatId

    fun getConversationId(): String? = salesIQChat?.convID ?: conversationId

    internal fun getChatAdapter(): ChatAdapter? = chatAdapter

    fun getLinearLayoutManager(): LinearLayoutManager? = linearLayoutManager

    fun getCountDownTimer(): CountDownTimer? = countDownTimer

    fun getWaitingTimer(): CountDownTimer? = waitingTimer

    fun getQueueTimer(): CountDownTimer? = queueTimer

    fun getTriggeredChatJob(): Job? = triggeredChatJob

    /**
     * The toolbar is only available inside ChatActivity. In any other host, every subtitle update
     * silently does nothing.
     */
    fun getToolbar(): Toolbar? = (activity as? ChatActivity)?.toolbar

    fun getActionBar(): ActionBar? = (activity as? AppCompatActivity)?.supportActionBar

    /** Puts the draft kept for the chat back into the input. */
    fun setDraftText(chatId: String?) {
        // This returns without touching the input when chatId is null or no draft is stored, so
        // the field then keeps whatever it held. Setting the text fires the draft listener, which
        // stores the same draft again.
        val draft = chatId?.let { SettingsManager.getInstance().getString("draft_$it") } ?: return
        chatViewHolder.messageEditText?.setText(draft)
    }

    fun setInputEnabled(enabled: Boolean) {
        chatViewHolder.messageEditText?.isEnabled = enabled
        chatViewHolder.sendButton.isEnabled = enabled
        // 0.38f dims the disabled button, and 1.0f restores it.
        chatViewHolder.sendButton.alpha = if (enabled) 1.0f else 0.38f
    }

    /** Shows the message list in place of the help list. */
    fun invokeShowChat() {
        chatViewHolder.helpList.visibility = View.GONE
        chatViewHolder.messageList.visibility = View.VISIBLE
    }

    /** An ended (4) or missed (3) chat takes no more input; any other chat does while online. */
    fun invokeCloseChat() {
        val closed = salesIQChat?.status == 4 || salesIQChat?.status == 3
        // For example, status 2 while offline gives false and disables input. Status 4 gives false
        // even while online.
        setInputEnabled(!closed && DeviceConfig.isConnected())
    }

    fun updateNetworkStatus() {
        chatViewHolder.networkStatusView.visibility = if (DeviceConfig.isConnected()) View.GONE else View.VISIBLE
    }

    /** The app's availability, as the settings hold it, shows as the subtitle when no one attends. */
    fun updateAppStatus() {
        // The default of true means an app with no stored availability shows as online.
        val online = SettingsManager.getInstance().getBoolean("app_online", true)
        // When an attender exists, the subtitle is left to updateSubtitle.
        if (salesIQChat?.attenderName == null) {
            getToolbar()?.setSubtitleText(getString(if (online) R.string.siq_app_online else R.string.siq_app_offline))
        }
    }

    /** The attender, or else the chat's title, as the store now holds them. */
    fun updateSubtitle() {
        lifecycleScope.launch {
            // Assigning a chat with a different chid also re-shows it through the setter.
            loadChatOrCurrent()?.let { salesIQChat = it }
            getToolbar()?.setSubtitleText(salesIQChat?.attenderName ?: salesIQChat?.title)
        }
    }

    /** Queue, closed state and subtitle follow the chat's status. */
    fun refreshChatStatus() {
        lifecycleScope.launch {
            loadChatOrCurrent()?.let { salesIQChat = it }
            val chat = salesIQChat ?: return@launch
            // For example, a start of 1_000_000 ms and an embed waiting time of 60 s give
            // waitingEnds = 1_060_000 ms.
            val waitingEnds = chat.waitingTimerStartTime + LiveChatUtil.getEmbedWaitingTime() * 1000
            if (chat.canShowQueue()) {
                chatViewHolder.queueText.text = getString(R.string.siq_queue_position, chat.queuePosition)
                chatViewHolder.queueLayout.visibility = View.VISIBLE
            } else if (chat.waitingTimerStartTime <= 0 || waitingEnds <= System.currentTimeMillis()) {
                // the row also shows the waiting time while it runs
                chatViewHolder.queueLayout.visibility = View.GONE
                queueTimer?.cancel()
            }
            // The input state and the subtitle are recomputed last, after salesIQChat holds the
            // freshest stored chat. updateSubtitle launches its own lookup.
            invokeCloseChat()
            updateSubtitle()
        }
    }

    /** Counts down the chat's end timer: timeSeconds from startTime. */
    fun updateCountdown(startTime: Long, timeSeconds: Int) {
        // For example, a start of 1_000_000 and 300 s give an end of 1_300_000 ms. Multiplying by
        // 1000L keeps the arithmetic in Long, so large second counts do not overflow Int.
        countDownTimer = countDown(countDownTimer, startTime + timeSeconds * 1000L, chatViewHolder.chatTimerLayout, chatViewHolder.chatTimerText, R.string.siq_chat_ends_in)
    }

    /** Counts down the time the visitor was asked to wait, in the queue row. */
    fun startWaitingTimer(startTime: Long, waitingSeconds: Long) {
        waitingTimer = countDown(waitingTimer, startTime + waitingSeconds * 1000L, chatViewHolder.queueLayout, chatViewHolder.queueText, R.string.siq_waiting_time)
    }

    /** Replaces previous with a timer that shows the minutes and seconds left until endTime in row. */
    private fun countDown(previous: CountDownTimer?, endTime: Long, row: View, text: TextView, format: Int): CountDownTimer? {
        // The old timer is cancelled first, so two timers never write into the same row.
        previous?.cancel()
        val remaining = endTime - System.currentTimeMillis()
        // An end already in the past returns the cancelled old timer and leaves the row's
        // visibility as it was.
        if (remaining <= 0) return previous
        row.visibility = View.VISIBLE
        return object : CountDownTimer(remaining, 1000) {
            override fun onTick(left: Long) {
                // For example, 125_000 ms left shows 2 minutes and 5 seconds. The timer ticks
                // about once per 1000 ms.
                text.text = getString(format, left / 60000, left / 1000 % 60)
            }

            override fun onFinish() {
                // When the countdown ends, the row disappears; for the waiting timer that is the
                // queue row too.
                row.visibility = View.GONE
            }
        }.start()
    }

    /** Shows who joined the chat for five seconds; a new banner replaces the pending dismiss. */
    fun showConnectedToBanner(show: Boolean, attenderName: String?) {
        // Hiding only clears SharedState, and the collector in onViewCreated then hides the
        // banner.
        if (!show) return SharedState.setValue(null)
        SharedState.setValue(attenderName)
        // A new banner cancels the pending dismiss, so an earlier timeout cannot hide the newer
        // name early.
        bannerDismissJob?.cancel()
        bannerDismissJob = lifecycleScope.launch { dismissBannerAfterDelay() }
    }

    /** Offers the departments while the chat has no messages yet. */
    fun onDepartmentsLoaded(departments: List<HelpItems>) {
        // The method returns when no departments arrived or the message list already has rows, so
        // the department picker never replaces a running conversation.
        if (departments.isEmpty() || chatViewModelInstance.messages.value.isNotEmpty()) return
        // The department rows are shown beneath a single header item.
        helpAdapter?.setItems(listOf(HelpItems.ItemHeader(HelpItems.ItemHeader.ItemType.Article, HelpItems.ItemHeader.HeaderType.Department, false)) + departments)
        chatViewHolder.helpList.visibility = View.VISIBLE
    }

    private fun onDepartmentSelected(department: HelpItems) {
        // Any item that is not a DepartmentItem, such as the header, is ignored.
        val title = (department as? HelpItems.DepartmentItem)?.title ?: return
        // The title is stored under the "department" setting and picked up by later chat requests.
        SettingsManager.getInstance().put("department", title)
        invokeShowChat()
    }

    /** While a triggered chat waits for its bot the input is off; after 30 s it gives up. */
    fun checkBotTrigger() {
        if (TriggeredChatStore.pendingTriggeredChat == null) return
        chatViewHolder.messageEditText?.isEnabled = false
        chatViewHolder.sendButton.alpha = 0.38f
        // A repeated call restarts the full 30-second wait instead of adding a second timer.
        triggeredChatJob?.cancel()
        triggeredChatJob = lifecycleScope.launch {
            delay(30_000)
            TriggeredChatStore.pendingTriggeredChat = null
            // After the wait, the chat is fetched again by id. If a different chat comes back, the
            // setter shows it.
            chatId?.let { id -> fetchChatById(id)?.let { salesIQChat = it } }
            // The input is re-enabled or kept closed according to the chat's status and the
            // network.
            invokeCloseChat()
        }
    }

    suspend fun reloadChat() {
        // The chat from the store is preferred, and the current one is used when the store returns
        // null. Without either, nothing happens.
        val chat = loadChat() ?: salesIQChat ?: return
        salesIQChat = chat
        // showChat runs here even for the same chat, so it reloads stored messages and forces a
        // new initial sync.
        showChat(chat)
    }

    suspend fun validateConversationForDeletion() {
        closeIfChatUnavailable()
    }

    /** Captures the screen and sends it to the chat as an image; a file of 50 MB or more is refused. */
    fun uploadCapturedImage() {
        // Without a window, and so without a decor view, nothing is captured.
        val root = activity?.window?.decorView ?: return
        val chid = chatId ?: return
        lifecycleScope.launch {
            val chat = getChatById(chid) ?: return@launch
            val file = File(requireContext().cacheDir, "screenshot_${System.currentTimeMillis()}.png")
            // createBitmap throws for a zero width or height, so both are held to at least 1 px
            // before a layout pass.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // Drawing the decor view copies what the whole window currently shows into the bitmap.
            root.draw(Canvas(bitmap))
            // Compressing to PNG ignores the quality value, because PNG is lossless.
            withContext(Dispatchers.IO) { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            // For example, a file of exactly 50_000_000 bytes is refused, while 49_999_999 bytes
            // is sent.
            if (file.length() >= MAX_FILE_SIZE) return@launch MessageRepository.showSizeLimitError()
            // sendAttachments hands its arguments on by position: acknowledgement key, chat,
            // conversation, message id and text
            MessageRepository.sendAttachments(
                chat.visitorid ?: "", chat.chid, chat.convID ?: "", System.currentTimeMillis().toString(), "",
                Message.MessageType.Image,
                Message.Attachment(fileName = file.name, size = file.length(), type = "image/png"),
                Message.Extras(localFilePath = file.absolutePath, localFileName = file.name, localFileSize = file.length(), uploadFileType = UploadFileType.Image),
                file
            )
        }
    }

    private fun sendTypedMessage() {
        // The text is trimmed, so a message of only spaces becomes empty and is not sent.
        val text = chatViewHolder.messageEditText?.text?.toString()?.trim().orEmpty()
        val chat = salesIQChat ?: return
        if (text.isEmpty()) return
        // The field is cleared before sending, and it is not refilled when the send fails.
        chatViewHolder.messageEditText?.setText("")
        lifecycleScope.launch {
            val result = chatViewModelInstance.sendMessage(chat, text)
            if (!result.isSuccess) {
                // The code falls back to -1 when the chat has no conversation id or no stored chat
                // matches it.
                val code = chat.convID?.let { getChatByConversationId(it)?.sendErrorCode } ?: -1
                showErrorToast(code)
            }
        }
    }

    override fun onMessageLongClick(message: Message) {
        // The message text is copied as plain text with the label "message", and null text is
        // passed on as it is.
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("message", message.message))
        Toast.makeText(context, R.string.siq_message_copied, Toast.LENGTH_SHORT).show()
    }

    override fun onLoadMore(message: Message) {
        val chat = salesIQChat ?: return
        // forceSync cancels any running sync and fetches the page older than the oldest loaded
        // message with a server time.
        val sync = chatViewModelInstance.syncMessages(chat, true, ChatViewModel.SyncType.LoadMore)
        // the row shows its label again once the page came, or failed to come
        lifecycleScope.launch {
            sync?.join()
            // In the reversed layout, the last adapter position is the load-more row at the top,
            // so only that row rebinds.
            chatAdapter?.let { it.notifyItemChanged(it.itemCount - 1) }
        }
    }

    companion object {
        /**
         * The limit is 50,000,000 bytes, counted in decimal megabytes.
         */
        private const val MAX_FILE_SIZE = 50000000L

        @JvmStatic
        fun getChatId(fragment: ChatFragment): String? = fragment.getChatId()

        @JvmStatic
        fun getConversationId(fragment: ChatFragment): String? = fragment.getConversationId()

        @JvmStatic
        fun getChat(fragment: ChatFragment): SalesIQChat? = fragment.salesIQChat

        @JvmStatic
        fun showDialog(
            fragment: ChatFragment,
            title: String,
            buttonText: String,
            onClick: (DialogInterface?, Int) -> Unit,
            onDismiss: (DialogInterface?) -> Unit
        ) {
            // The method does nothing once the fragment is detached and has no context. The
            // positive button and any dismissal each forward to their own callback.
            val context = fragment.context ?: return
            AlertDialogHelper.createBuilder(context)
                .setTitle(title)
                .setPositiveButton(buttonText) { dialog, which -> onClick(dialog, which) }
                .setOnDismissListener { onDismiss(it) }
                .show()
        }
    }
}
