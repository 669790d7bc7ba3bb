/*
 * Orders messages by serverTime, newest first, for sorting chat lists.
 */
package com.zoho.livechat.android.modules.messages.ui

import chat.Message

/**
 * Part of [ChatFragment] class.
 * Class based implementation of [Comparator] that compares two [Message] instances based on their [Message.serverTime],
 * newest first.
 */
class ServerTimeComparator : Comparator<Message?> {
    override fun compare(first: Message?, second: Message?): Int {
        // The arguments are swapped to give descending order: times 10 and 20 give
        // compareValues(20, 10) > 0, so 20 comes first; null messages or times sort last.
        return compareValues(second?.serverTime, first?.serverTime)
    }
}
