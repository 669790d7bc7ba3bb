/*
 * Orders messages by serverTime, newest first, for sorting chat lists.
 */
package com.zoho.livechat.android.modules.messages.ui

import chat.Message as Message2

/**
 * Part of [ChatFragment] class.
 * Class based implementation of [Comparator] that compares two [Message2] instances based on their [Message2.serverTime],
 * newest first.
 */
class ChatIdComparator : Comparator<Message2?> {
    override fun compare(val1: Message2?, val2: Message2?): Int {
        // The arguments are swapped to give descending order: times 10 and 20 give
        // compareValues(20, 10) > 0, so 20 comes first; null messages or times sort last.
        return compareValues(val2?.serverTime, val1?.serverTime)
    }
}
