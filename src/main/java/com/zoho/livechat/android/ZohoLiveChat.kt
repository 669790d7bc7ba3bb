/*
 * The library's entry point for its own parts: the one ApplicationManager.
 */
package com.zoho.livechat.android

import manager.ApplicationManager

object ZohoLiveChat {
    private val applicationManager = ApplicationManager()

    @JvmStatic
    fun getApplicationManager(): ApplicationManager? = applicationManager
}
