/*
 * The parts of a SessionEvent: the kind of event, the session it belongs to, and the app it ran in.
 */
package session

enum class SessionEventType { SessionStarted, SessionEnded }

data class SessionData(val sessionId: String, val startTime: Long)

data class ApplicationInfo(val packageName: String, val versionName: String?)
