/*
 * Error codes the chat server answers with that the chat screen explains in their own words.
 */
package errors

enum class ChatErrorCode(val code: Int) {
    NO_ONLINE_USER_IN_DEPARTMENT(1301),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(1302)
}
