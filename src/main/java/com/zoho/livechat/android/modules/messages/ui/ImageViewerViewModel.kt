/*
 * The images of one chat for the image viewer, oldest first, read from the chat's image messages.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.message.usecase.ChatMessageQuery
import app.repository.MessageRepositoryImpl
import chat.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import dg.ImageItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

/**
 * Holds one chat's images as a StateFlow that starts empty; loadImages fills it inside
 * viewModelScope, so a load that is still running stops when the view model is cleared.
 */
class ImageViewerViewModel(application: Application) : AndroidViewModel(application) {
    private val chatMessageQuery = ChatMessageQuery(MessageRepositoryImpl.getInstance(application))
    private val images = MutableStateFlow<List<ImageItem>>(emptyList())

    fun getImages(): StateFlow<List<ImageItem>> = images

    /**
     * Each call replaces the whole list with the image messages found for chatId, mapped one to
     * one into ImageItem.
     */
    fun loadImages(chatId: String) {
        viewModelScope.launch {
            val result = chatMessageQuery.loadChatMessages(Message.MessageType.Image.stringValue, chatId)
            // A failed query is only logged, and the list keeps whatever it held before.
            if (!result.isSuccess) return@launch LiveChatUtil.log(result.error)
            // The time is serverTime when it is above zero, else clientTime: serverTime 0 and
            // clientTime 500 give 500. The file name comes from the attachment, then from the
            // local file name.
            images.value = result.data.map { message ->
                ImageItem(
                    imageId = message.id,
                    fileName = message.attachment?.fileName ?: message.extras?.localFileName,
                    time = if (message.serverTime > 0) message.serverTime else message.clientTime,
                    file = message.extras?.localFilePath?.let { File(it) },
                    displayName = message.displayName,
                    url = message.attachment?.url
                )
            }
        }
    }
}
