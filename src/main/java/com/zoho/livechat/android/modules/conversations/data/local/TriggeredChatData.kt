/*
 * A triggered chat that waits until its bot may start.
 */
package com.zoho.livechat.android.modules.conversations.data.local

data class TriggeredChatData(val botId: String?, val botName: String?, val isIntelligentTrigger: Boolean)
