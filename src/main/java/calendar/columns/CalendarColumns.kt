/*
 * Holds fixed column lists (projections) for querying the Android calendar content provider:
 * calendars, event occurrences, recurrence data, attendees and reminders. Each list is private to
 * the companion object and exposed through a getter, so callers need no instance. When a
 * projection is passed to a content resolver query, the returned cursor's columns follow the
 * array's order. Code that reads a cursor by index therefore depends on the positions fixed here.
 */
package calendar.columns

import android.provider.CalendarContract

class CalendarColumns {
    companion object {
        /**
         * Full calendar row, ending with IS_PRIMARY as the eighth column.
         */
        private val accountProjection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.CALENDAR_COLOR ,
            CalendarContract.Calendars.IS_PRIMARY
        )

        /**
         * Same first seven columns as accountProjection, in the same order, but without
         * IS_PRIMARY. Index-based reads of those seven columns work with either list.
         */
        private val accountProjectionBasic = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.CALENDAR_COLOR
        )

        /**
         * Mixes Instances and Events column names, which suits a query on the Instances table.
         * There, each row is one occurrence with its own BEGIN and END alongside the parent
         * event's fields such as RRULE and EVENT_TIMEZONE.
         */
        private val eventProjection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.RDATE,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.CUSTOM_APP_URI,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.EVENT_END_TIMEZONE,
            CalendarContract.Events.AVAILABILITY,
            CalendarContract.Events.STATUS
        )

        /**
         * EVENT_ID comes first, then the rule and LAST_DATE, then the bounds of the single
         * occurrence.
         */
        private val recurrenceProjection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.LAST_DATE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END
        )

        private val attendeeProjection = arrayOf(
            CalendarContract.Attendees._ID,
            CalendarContract.Attendees.EVENT_ID,
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarContract.Attendees.ATTENDEE_TYPE,
            CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
            CalendarContract.Attendees.ATTENDEE_STATUS
        )

        /**
         * Only two columns: the owning event and the minutes before start.
         */
        private val reminderProjection = arrayOf(
            CalendarContract.Reminders.EVENT_ID,
            CalendarContract.Reminders.MINUTES
        )

        /**
         * Every getter returns the shared array itself, not a copy, so writing into the result
         * changes it for all later callers.
         */
        fun getAttendeeProjection(): Array<String> {
            return attendeeProjection
        }

        fun getAccountProjection(): Array<String> {
            return accountProjection
        }
        fun getAccountProjectionBasic(): Array<String> {
            return accountProjectionBasic
        }

        fun getRecurrenceProjection(): Array<String> {
            return recurrenceProjection
        }

        fun getEventProjection(): Array<String> {
            return eventProjection
        }

        fun getReminderProjection(): Array<String> {
            return reminderProjection
        }
    }
}
