/*
 * Use case over the messages repository that app/chatimage/MessageRepository builds; no caller
 * reaches a member of it yet.
 */
package app.message.usecase

import messages.MessagesRepository

class DraftStore(
    private val messagesRepository: MessagesRepository,
)
