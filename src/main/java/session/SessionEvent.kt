/*
 * Groups an event's type with its session data and application info.
 */
package session

data class SessionEvent(val eventType: SessionEventType,val sessionData: SessionData,val applicationInfo: ApplicationInfo)
