/*
 * Closes the stored inline form of a screen to editing through the messages repository and returns
 * its result.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult

class MessageResender(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun syncInlineForm(screenName: String): SalesIQResult<Unit> =
        messagesRepository.syncInlineForm(screenName)
}
