/*
 * Running media uploads, keyed chatId + "_" + messageId, so that an upload can be cancelled.
 */
package ui

import kotlinx.coroutines.Job

object ChatPreferences {
    @JvmStatic
    val uploadJobs = HashMap<String, Job>()
}
