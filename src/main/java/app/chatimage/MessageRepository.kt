/*
 * Gathers message operations behind one object. Each use case is built on first access around a
 * single shared repository, which is itself built on first access. Sending an attachment goes
 * through the sender use case, and reading it forces the repository to be created. The dialog
 * method reads the current activity from the live chat application manager. No call order is
 * required, except that the init provider must yield a non-null value by the time any use case is
 * first used.
 */
package app.chatimage

import chat.Message
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.R.string as LiveChatStrings
import com.zoho.livechat.android.provider.MobilistenInitProvider
import dialog.AlertDialogHelper
import manager.ApplicationManager
import app.repository.MessageRepositoryImpl
import app.message.usecase.ChatMessageQuery
import app.message.usecase.DraftStore
import app.message.usecase.FileStore
import app.message.usecase.MessageBatchSender
import app.message.usecase.MessageCleaner
import app.message.usecase.MessageDeleter
import app.message.usecase.MessageDeletionMarker
import app.message.usecase.MessageEditor
import app.message.usecase.MessageFinder
import app.message.usecase.MessageForwarder
import app.message.usecase.MessageLoader
import app.message.usecase.MessageLoaderPaged
import app.message.usecase.MessageMarker
import app.message.usecase.MessageResender
import app.message.usecase.MessageSender
import app.message.usecase.MessageStatusUpdater
import app.message.usecase.MessageStore
import app.message.usecase.MessageTextFetcher
import app.message.usecase.SyncStore
import java.io.File

/**
 * Singleton holding lazily created message use cases that all share one [MessageRepositoryImpl].
 */
object MessageRepository {

    /**
     * Kotlin lazy is synchronized by default, so concurrent first callers get one repository. If
     * the provider yields null, the !! throws NullPointerException, nothing is cached, and the
     * next access tries again.
     */
    private val repository: MessageRepositoryImpl by lazy {
        MessageRepositoryImpl.getInstance(MobilistenInitProvider.application()!!)
    }

    /**
     * Every use case below wraps the same repository instance, so they all work on shared state,
     * and none is constructed until it is first read.
     */
    private val messageDeleter by lazy { MessageDeleter(repository) }

    private val messageFinder by lazy { MessageFinder(repository) }

    private val messageDeletionMarker by lazy { MessageDeletionMarker(repository) }

    private val messageStore by lazy { MessageStore(repository) }

    private val messageEditor by lazy { MessageEditor(repository) }

    private val messageTextFetcher by lazy { MessageTextFetcher(repository) }

    private val fileStore by lazy { FileStore(repository) }

    private val draftStore by lazy { DraftStore(repository) }

    private val messageResender by lazy { MessageResender(repository) }

    private val messageCleaner by lazy { MessageCleaner(repository) }

    private val messageSender by lazy { MessageSender(repository) }

    private val chatMessageQuery by lazy { ChatMessageQuery(repository) }

    private val messageStatusUpdater by lazy { MessageStatusUpdater(repository) }

    private val messageBatchSender by lazy { MessageBatchSender(repository) }

    private val messageMarker by lazy { MessageMarker(repository) }

    private val messageLoader by lazy { MessageLoader(repository) }

    private val messageLoaderPaged by lazy { MessageLoaderPaged(repository) }

    private val messageForwarder by lazy { MessageForwarder(repository) }

    private val syncStore by lazy { SyncStore(repository) }

    internal suspend fun sendAttachments(
        acknowledgementKey: String,
        chatId: String,
        conversationId: String,
        messageId: String,
        message: String,
        messageType: Message.MessageType,
        attachment: Message.Attachment,
        extras: Message.Extras,
        file: File?
    ) {
        // A null file is passed on as a null list rather than an empty one, while a present file
        // becomes a one-element list. What a missing list means is left to the sender.
        messageSender.send(
            acknowledgementKey,
            chatId,
            conversationId,
            messageId,
            message,
            messageType,
            attachment,
            extras,
            files = file?.let { listOf(it) }
        )
    }

    internal suspend fun showSizeLimitError() {
        val applicationManager: ApplicationManager? = ZohoLiveChat.getApplicationManager()
        // Nothing is shown when there is no application manager or no current activity. Otherwise
        // the alert text and positive button label are resolved as string resources with that
        // activity as context.
        applicationManager?.currentActivity?.let { context ->
            AlertDialogHelper.showDialog(
                context,
                context.getString(LiveChatStrings.L2),
                buttonText = context.getString(LiveChatStrings.x2)
            )
        }
    }
}
