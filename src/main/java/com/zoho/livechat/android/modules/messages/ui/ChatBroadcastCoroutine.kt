/*
 * Turns one local broadcast intent into updates on a chat fragment. The "message" extra picks a
 * branch in invoke, and each branch reads its own extras, loads chat records on Dispatchers.IO and
 * then calls into the fragment, its view holder, adapter and view model. The fragment's
 * salesIQChat field is the shared state: branches replace it with loaded records and later steps
 * read it back, so the steps must run in the order written. The refreshchat branch ends in
 * finishChatUpdate, which applies the end, mail, timer, banner and translation extras; a consumed
 * triggered_chat ends in postLoadUpdates. Only the loads leave the caller's context, so invoke
 * must run where views may be touched.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.TriggeredChatData
import com.zoho.livechat.android.provider.TimerModel
import com.zoho.livechat.android.utils.LiveChatUtil

import config.DeviceConfig

import dialogs.DialogUtil

import livechat.util.setSubtitleRes
import extensions.ValueUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import requests.TranslationConsentRequest

import triggers.TriggeredChatStore

import ui.ThemeUtil

/**
 * Processes a live-chat broadcast [intent] and applies the resulting UI updates
 * to the supplied [ChatFragment] instance.
 */
internal class ChatBroadcastCoroutine(
    private val intent: Intent,
    private val chatFragment: ChatFragment,
) {
    /**
     * Runs at most one branch per intent. A missing "message" extra matches none of the message
     * literals, so such an intent changes nothing.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val msg = intent.getStringExtra("message")
        // Branch order matters. refreshchat, refreshchatlist, appstatus, triggered_chat and
        // validate_conversation_for_deletion are checked before the status-4 guard, so they still
        // apply to a chat with status 4. Every branch below that guard is skipped for such a chat.
        when {
            msg?.equals("refreshchat", ignoreCase = true) == true -> {
                val refreshedChatId = intent.getStringExtra("chid")
                val refreshedConversationId = intent.getStringExtra("conversation_id")
                // The status is captured before any reload so that finishChatUpdate can tell
                // whether the refresh changed it.
                val status = chatFragment.salesIQChat?.status

                // Returns only when both ids are missing; either id alone is enough to go on.
                if (!ValueUtil.isNotNull(refreshedChatId) && !ValueUtil.isNotNull(refreshedConversationId)) {
                    return
                }
                // The load by chat id stays on in two cases. In the first, the shown chat id
                // passes isNotNull and equals the refreshed chid. In the second, the shown chat id
                // is null while the shown chat still has the temp_chid or trigger_temp_chid
                // placeholder and no form context has started. For example, shown chat id "a" with
                // refreshed chid "b" turns it off. A null chat also counts as not holding a
                // placeholder.
                var loadChatById = true
                if (!ValueUtil.isNotNull(chatFragment.getChatId()) || chatFragment.getChatId() != refreshedChatId) {
                    if (chatFragment.getChatId() != null) {
                        loadChatById = false
                    } else if ((chatFragment.salesIQChat?.chid?.equals("temp_chid", true) != true && chatFragment.salesIQChat?.chid?.equals("trigger_temp_chid", true) != true) || LiveChatUtil.isFormContextStarted()) {
                        loadChatById = false
                    }
                }
                // Intents carrying sentmail skip this load; finishChatUpdate answers them with a
                // toast.
                if (loadChatById && !intent.hasExtra("sentmail")) {
                    val loadedChat =
                        withContext(Dispatchers.IO) { LiveChatUtil.getChat(refreshedChatId) }
                    if (loadedChat != null) {
                        // A lookup that finds nothing keeps the previous chat. The current chat id
                        // is still set to the refreshed one below.
                        chatFragment.salesIQChat = loadedChat
                    }
                    LiveChatUtil.setCurrentChatID(refreshedChatId)
                    if (ValueUtil.isNotNull(chatFragment.salesIQChat)) {
                        if (ValueUtil.isNotNull(chatFragment.salesIQChat?.chid)) {
                            chatFragment.setDraftText(chatFragment.salesIQChat?.chid)
                        }
                    }
                }
                if (!refreshedConversationId.isNullOrEmpty()) {
                    // The conversation id must equal the fragment's conversation id exactly, or
                    // equal the chat's convID ignoring case. Because this reload comes after the
                    // load by chat id, its result wins when both run.
                    if ((ValueUtil.isNotNull(chatFragment.getConversationId()) && chatFragment.getConversationId() == refreshedConversationId) ||
                        (ValueUtil.isNotNull(chatFragment.salesIQChat) && chatFragment.salesIQChat?.convID.equals(refreshedConversationId, true))
                    ) {
                        val loadedChat =
                            withContext(Dispatchers.IO) { LiveChatUtil.getChatFromConvID(refreshedConversationId) }
                        setChatIfPresent(loadedChat)
                    }
                }
                // Passes the pre-refresh status so that status changes can trigger a full adapter
                // redraw.
                finishChatUpdate(refreshedChatId, status)
            }
            ValueUtil.isNotNull(msg) && msg.equals("refreshchatlist", ignoreCase = true) -> {
                chatFragment.invokeCloseChat()
                chatFragment.updateNetworkStatus()
            }
            msg.equals("appstatus", ignoreCase = true) -> {
                chatFragment.updateAppStatus()
            }
            // Unlike the other messages, this one is compared case-sensitively.
            msg == "triggered_chat" -> {
                val botId = intent.getStringExtra("bot_id")
                val botName = intent.getStringExtra("bot_name")
                val isIntelligentTrigger = intent.getBooleanExtra("is_intelligent_trigger", false)
                LiveChatUtil.log(
                    "AnnonId 1 ChatFragment received $botId ${TriggeredChatStore.pendingTriggeredChat} ${intent.getBooleanExtra("has_to_wait", false)}",
                )
                // A trigger that has to wait is parked in TriggeredChatStore, and the fragment is
                // asked to recheck the bot trigger; nothing loads yet. A forced load skips the
                // pending check and postLoadUpdates altogether.
                if (intent.getBooleanExtra("has_to_wait", false)) {
                    TriggeredChatStore.pendingTriggeredChat = TriggeredChatData(botId, botName, isIntelligentTrigger)
                    chatFragment.checkBotTrigger()
                    return
                } else if (intent.getBooleanExtra("must_force_load_triggered_chat", false)) {
                    chatFragment.reloadChat()
                    return
                }
                val currentChatTriggerData = TriggeredChatStore.pendingTriggeredChat
                // A broadcast consumes the pending trigger when its bot_id matches, or when it is
                // an intelligent trigger. For example, pending "b1" with an incoming
                // non-intelligent "b2" is ignored. With nothing pending, a broadcast without
                // bot_id also matches, since null equals null.
                if (currentChatTriggerData?.botId == botId || isIntelligentTrigger) {
                    TriggeredChatStore.pendingTriggeredChat = null
                    chatFragment.reloadChat()
                    postLoadUpdates()
                }
            }
            msg.equals("validate_conversation_for_deletion", ignoreCase = true) -> {
                // Launched in the fragment's lifecycleScope instead of awaited, so invoke returns
                // at once and the validation is cancelled with the fragment's lifecycle.
                chatFragment.lifecycleScope.launch {
                    chatFragment.validateConversationForDeletion()
                }
            }
            // Drops every remaining message type while the shown chat has status 4.
            chatFragment.salesIQChat != null && chatFragment.salesIQChat?.status == 4 -> {
                return
            }
            msg.equals("closeui", ignoreCase = true) -> {
                // A failure from finish is logged, not rethrown. When the fragment has no
                // activity, nothing happens.
                runCatching {
                    chatFragment.activity?.finish()
                }.exceptionOrNull()?.let { LiveChatUtil.log(it) }
            }
            msg.equals("checkandshareScreenshot", ignoreCase = true) -> {
                chatFragment.uploadCapturedImage()
            }
            msg.equals("setTitle", ignoreCase = true) -> {
                chatFragment.updateSubtitle()
            }
            msg.equals("chattimerstart", ignoreCase = true) -> {
                val endTimerStart = ValueUtil.toLong(intent.getStringExtra("endtimerstart"))
                val endTimerTime = ValueUtil.toInt(intent.getStringExtra("endtimertime"))
                val chid = intent.getStringExtra("chid")
                chatFragment.updateCountdown(endTimerStart, endTimerTime)

                // Re-sends the chat id as a refreshchat broadcast on "receivelivechat". This
                // happens only when the application manager and its application are available;
                // otherwise no broadcast is sent.
                val broadcastIntent = Intent("receivelivechat")
                broadcastIntent.putExtra("message", "refreshchat")
                broadcastIntent.putExtra("chid", chid)
                ZohoLiveChat.getApplicationManager()?.application?.let { app ->
                    LocalBroadcastManager.getInstance(app).sendBroadcast(broadcastIntent)
                }
            }
            msg.equals("endchattimer", ignoreCase = true) -> {
                // Hides the timer row and stops the countdown before TimerModel ends the timer for
                // the shown chid.
                chatFragment.chatViewHolder.chatTimerLayout.visibility = View.GONE
                chatFragment.getCountDownTimer()?.cancel()
                chatFragment.salesIQChat?.let {
                    TimerModel.endChatTimerAsync(it.chid)
                }
                // The reloaded value replaces salesIQChat as is, including null, before
                // invokeCloseChat runs.
                val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(chatFragment.salesIQChat?.chid) }
                chatFragment.salesIQChat = chat
                chatFragment.invokeCloseChat()
            }
            msg.equals("ontyping", ignoreCase = true) -> {
                val chid = intent.getStringExtra("chid")
                val typing = intent.getBooleanExtra("typing", false)
                if (ValueUtil.isNotNull(chatFragment.salesIQChat)) {
                    // The typing subtitle needs all of these: the chid equals the chat's rchatid
                    // ignoring case, typing is true, and the status is neither 4 nor 3. Any other
                    // case, such as typing=false, falls through and clears the subtitle.
                    if (chid != null && chid.equals(chatFragment.salesIQChat?.rchatid, ignoreCase = true) && typing && chatFragment.salesIQChat?.status != 4 && chatFragment.salesIQChat?.status != 3) {
                        chatFragment.getToolbar()?.setSubtitleRes(R.string.livechat_typing)
                        return
                    }
                }
                chatFragment.getToolbar()?.setSubtitle(null)
            }
            msg.equals("onInvalidOperation", ignoreCase = true) -> {
                Toast.makeText(ZohoLiveChat.getApplicationManager()?.application, R.string.livechat_invalid_operation, Toast.LENGTH_SHORT).show()
                chatFragment.invokeCloseChat()
            }
            msg.equals("wmsconnect", ignoreCase = true) -> {
                // Input is disabled and the subtitle cleared on every reconnect, whether or not
                // the device is online.
                chatFragment.setInputEnabled(false)
                chatFragment.invokeShowChat()
                chatFragment.getActionBar()?.setSubtitle(null)
                chatFragment.invokeCloseChat()
                if (DeviceConfig.isConnected()) {
                    chatFragment.chatViewHolder.networkStatusView.visibility = View.GONE
                    // A forced Reconnection sync runs when the chat has a visitor id or has status
                    // 7. isStatusSeven passes that second case along. Departments the view model
                    // already holds are then handed to the fragment again.
                    if (ValueUtil.isNotNull(chatFragment.salesIQChat?.visitorid) || chatFragment.salesIQChat?.status == 7) {
                        chatFragment.chatViewModelInstance.syncMessages(
                            chatFragment.salesIQChat!!.convID,
                            chatFragment.salesIQChat!!.visitorid,
                            chatFragment.salesIQChat!!.chid,
                            chatFragment.salesIQChat!!.rchatid,
                            isStatusSeven = chatFragment.salesIQChat?.status == 7,
                            forceSync = true,
                            syncType = ChatViewModel.SyncType.Reconnection,
                        )
                    }
                    chatFragment.chatViewModelInstance.departments.value?.let {
                        chatFragment.onDepartmentsLoaded(it)
                    }
                } else {
                    // Offline leaves the network status view visible and skips the sync.
                    chatFragment.chatViewHolder.networkStatusView.visibility = View.VISIBLE
                }

            }
            // Same online and offline handling as wmsconnect, but without disabling input, showing
            // or closing the chat.
            msg.equals("networkstatus", ignoreCase = true) -> {
                chatFragment.updateNetworkStatus()
                if (DeviceConfig.isConnected()) {
                    chatFragment.chatViewHolder.networkStatusView.visibility = View.GONE
                    if (ValueUtil.isNotNull(chatFragment.salesIQChat?.visitorid) || chatFragment.salesIQChat?.status == 7) {
                        chatFragment.chatViewModelInstance.syncMessages(
                            chatFragment.salesIQChat?.convID,
                            chatFragment.salesIQChat?.visitorid,
                            chatFragment.salesIQChat!!.chid,
                            chatFragment.salesIQChat?.rchatid,
                            isStatusSeven = chatFragment.salesIQChat?.status == 7,
                            forceSync = true,
                            syncType = ChatViewModel.SyncType.Reconnection,
                        )
                    }
                    chatFragment.chatViewModelInstance.departments.value?.let {
                        chatFragment.onDepartmentsLoaded(it)
                    }
                } else {
                    chatFragment.chatViewHolder.networkStatusView.visibility = View.VISIBLE
                }
            }
        }
    }

    /** Sets the chat on the fragment if [chat] is non-null, then sets the draft text for the current chat id. */
    private fun setChatIfPresent(chat: SalesIQChat?) {
        // Keeps the previous chat when the lookup returned null. The draft text then follows
        // whichever chat is current.
        if (chat != null) {
            chatFragment.salesIQChat = chat
        }

        if (ValueUtil.isNotNull(chatFragment.salesIQChat)
        ) {
            if (ValueUtil.isNotNull(chatFragment.salesIQChat?.chid)) {
                chatFragment.setDraftText(chatFragment.salesIQChat?.chid)
            }
        }
    }

    /**
     * Finalises a refreshchat broadcast: reloads the chat if the refreshed chat id matches
     * the displayed chat, updates the view model and adapter, and applies the broadcast's extras.
     */
    private suspend fun finishChatUpdate(refreshedChatId: String?, status: Int?) {
        // Reloads only when the refreshed chid matches the shown chat's chid, ignoring case, so
        // refreshes for other chats never replace the shown one here.
        if (ValueUtil.isNotNull(chatFragment.salesIQChat) &&
            refreshedChatId.equals(chatFragment.salesIQChat?.chid, true)
        ) {
            val refreshedChat =
                withContext(Dispatchers.IO) { LiveChatUtil.getChat(refreshedChatId) }
            if (refreshedChat != null) {
                chatFragment.salesIQChat = refreshedChat
            }
            chatFragment.updateSubtitle()
        }
        if (ValueUtil.isNotNull(chatFragment.salesIQChat)) {
            // Messages and the adapter's chat are refreshed whenever any chat is shown. A full
            // redraw happens only when the status differs from the one captured before the
            // refresh, for example 2 before and 4 after.
            chatFragment.chatViewModelInstance.loadMessages(chatFragment.salesIQChat!!.convID, chatFragment.salesIQChat!!.chid)
            chatFragment.getChatAdapter()?.updateChat(chatFragment.salesIQChat)
            if (status != chatFragment.salesIQChat?.status) {
                chatFragment.getChatAdapter()?.notifyDataSetChanged()
            }
        }
        // Only one of these extras is applied, in this priority: endchat, sentmail,
        // StartWaitingTimer, EndWaitingTimer or the banner, otherwise a plain status refresh. The
        // translation dialog check that follows is independent of them.
        if (ValueUtil.isNotNull(chatFragment.salesIQChat) &&
            refreshedChatId.equals(chatFragment.salesIQChat?.chid, true)
        ) {
            if (intent.hasExtra("endchat")) {
                // Ending the chat stops the waiting, countdown and queue timers and hides the
                // keyboard before the status refresh and redraw.
                chatFragment.chatViewHolder.chatTimerLayout.visibility = View.GONE
                chatFragment.getWaitingTimer()?.cancel()
                chatFragment.getCountDownTimer()?.cancel()
                chatFragment.getQueueTimer()?.cancel()
                LiveChatUtil.hideKeyboard(chatFragment.chatViewHolder.messageEditText)
                chatFragment.refreshChatStatus()
                chatFragment.getChatAdapter()?.notifyDataSetChanged()
                // Scrolls to position 0 only when an adapter exists.
                if (ValueUtil.isNotNull(chatFragment.getChatAdapter())) {
                    chatFragment.getLinearLayoutManager()?.scrollToPosition(0)
                }
            } else if (intent.hasExtra("sentmail")) {
                // The boolean value of sentmail chooses between the sent and the failed message; a
                // missing value counts as failed.
                val messageRes = if (intent.getBooleanExtra("sentmail", false)) {
                    R.string.livechat_mail_sent
                } else {
                    R.string.livechat_mail_failed
                }
                Toast.makeText(chatFragment.context, messageRes, Toast.LENGTH_SHORT).show()
                chatFragment.invokeCloseChat()
            } else if (intent.hasExtra("StartWaitingTimer")) {
                chatFragment.salesIQChat?.let { chat ->
                    if (chat.waitingTimerStartTime > 0L && LiveChatUtil.getEmbedWaitingTime() > 0L) {
                        chatFragment.startWaitingTimer(chat.waitingTimerStartTime, LiveChatUtil.getEmbedWaitingTime())
                    } else if (!chat.canShowQueue()) {
                        chatFragment.chatViewHolder.queueLayout.visibility = View.GONE
                        chatFragment.getQueueTimer()?.cancel()
                    }
                }
                chatFragment.refreshChatStatus()
            } else if (intent.hasExtra("EndWaitingTimer") || intent.hasExtra("show_connected_to_banner")) {
                if (intent.hasExtra("EndWaitingTimer")) {
                    chatFragment.getWaitingTimer()?.cancel()
                }
                chatFragment.refreshChatStatus()
                // The banner needs both the flag and a usable attender name. EndWaitingTimer alone
                // only stops the waiting timer.
                if (intent.hasExtra("show_connected_to_banner") && ValueUtil.isNotNull(intent.getStringExtra("attender_name"))) {
                    chatFragment.showConnectedToBanner(true, intent.getStringExtra("attender_name"))
                }
            } else {
                chatFragment.refreshChatStatus()
            }
            // Shows a translation consent dialog built from the fragment's activity. Without an
            // activity, every builder step is skipped and no dialog appears.
            if (intent.getBooleanExtra("istranslated", false)) {
                val lang = intent.getStringExtra("lang")
                val builder = chatFragment.activity?.let { DialogUtil.getAlertDialogBuilder(it) }
                val layoutInflater = chatFragment.activity?.layoutInflater
                val view = layoutInflater?.inflate(R.layout.dialog_translate_consent, null)
                builder?.setView(view)
                builder?.setTitle(chatFragment.getString(R.string.livechat_googletranslate_title))
                val textView = view?.findViewById<TextView>(R.id.translate_consent_text)
                textView?.typeface = DeviceConfig.getRegularFont()
                textView?.movementMethod = LinkMovementMethod.getInstance()
                val consentText = chatFragment.getString(R.string.livechat_googletranslate_concent)
                val learnMoreText = chatFragment.getString(R.string.livechat_gdpr_learnmore)
                val policyUrl = LiveChatUtil.getGoogleTranslateConsentPolicyUrl()
                // With no policy URL the consent text is shown without a link.
                if (TextUtils.isEmpty(policyUrl)) {
                    textView?.text = consentText
                } else {
                    val spannableText = SpannableString("$consentText $learnMoreText")
                    // The "learn more" part opens the consent policy page.
                    spannableText.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                chatFragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)))
                            }
                        },
                        consentText.length + 1,
                        spannableText.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    // The theme color covers the same range as the link, so the clickable part
                    // stands out.
                    spannableText.setSpan(
                        ForegroundColorSpan(ThemeUtil.getThemeColor(chatFragment.activity)),
                        consentText.length + 1,
                        spannableText.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE,
                    )
                    textView?.text = spannableText
                }
                // Allow sends a consent request only when the consent config is 2. With any other
                // value the dialog has just this button, which sends nothing, and it stays
                // cancelable.
                builder?.setPositiveButton(R.string.livechat_googletranslate_allow) { _, _ ->
                    if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                        TranslationConsentRequest(chatFragment.salesIQChat?.visitorid, lang, true).send()
                    }
                }
                // With config 2 the dialog cannot be cancelled, and deny sends a request with
                // false, so the visitor must answer one way or the other.
                if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                    builder?.setCancelable(false)
                    builder?.setNegativeButton(R.string.livechat_googletranslate_deny) { _, _ ->
                        TranslationConsentRequest(chatFragment.salesIQChat?.visitorid, lang, false).send()
                    }
                }
                val dialog = builder?.create()
                if (dialog != null) {
                    // The positive button is tinted once the dialog is showing, when getButton can
                    // return it.
                    dialog.setOnShowListener {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtil.getThemeColor(chatFragment.activity))
                    }
                    // Touching outside never dismisses the dialog; whether back does depends on
                    // the config check above.
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                }
            }
            // Returning here means the offlinecase extra is read only when no chat is shown or the
            // refreshed chid differs from the shown one.
            return
        }
        if (intent.hasExtra("offlinecase")) {
            // Switches the fragment to the refreshed chat, loaded on Dispatchers.IO, and
            // assigns the result even when it is null.
            chatFragment.salesIQChat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(refreshedChatId) }
            chatFragment.refreshChatStatus()
        }
    }

    /** Cancels the fragment's pending triggered-chat job and re-enables the message input after a triggered chat is loaded. */
    private fun postLoadUpdates() {
        // Stops the fragment's pending triggered-chat job so it cannot act on the chat just
        // loaded. Input is then turned back on and the send button shown at full opacity.
        chatFragment.getTriggeredChatJob()?.cancel()
        chatFragment.chatViewHolder.messageEditText?.isEnabled = true
        chatFragment.chatViewHolder.sendButton.alpha = 1.0f
    }
}
