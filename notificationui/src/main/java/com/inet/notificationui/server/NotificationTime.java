package com.inet.notificationui.server;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The time restriction of a user defined notification: the weekdays, a range of dates and a range of the time of day
 * in which the notification is shown. A missing part does not restrict.
 */
public class NotificationTime
{
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Defaults to all seven days. isActive treats null as unrestricted, but an empty list matches
     * no day, so the notification is then never active.
     */
    private ArrayList<DayOfWeek> weekdays = new ArrayList<>( Arrays.asList( DayOfWeek.values() ) );

    private DateRange            dateRange;

    private TimeRange            timeRange;

    /**
     * @return the weekdays on which the notification is shown, every day by default
     */
    public ArrayList<DayOfWeek> getWeekday()
    {
        return weekdays;
    }

    /**
     * @param weekdays the weekdays on which the notification is shown
     */
    public void setWeekdays( ArrayList<DayOfWeek> weekdays )
    {
        this.weekdays = weekdays;
    }

    /**
     * @return the time of day range or null
     */
    public TimeRange getTimeRange()
    {
        return timeRange;
    }

    /**
     * @param timeRange the time of day range or null
     */
    public void setTimeRange( TimeRange timeRange )
    {
        this.timeRange = timeRange;
    }

    /**
     * @return the date range or null
     */
    public DateRange getDateRange()
    {
        return dateRange;
    }

    /**
     * @param dateRange the date range or null
     */
    public void setDateRange( DateRange dateRange )
    {
        this.dateRange = dateRange;
    }

    /**
     * Checks whether the given moment lies inside this restriction.
     *
     * @param moment the time in milliseconds
     * @return true if the weekday, the date and the time of day of the moment are allowed
     */
    public boolean isActive( long moment )
    {
        // The moment is read in the server's default time zone, so weekday, date and time of day
        // follow the server clock, not the user's.
        LocalDateTime time = LocalDateTime.ofInstant( Instant.ofEpochMilli( moment ), ZoneId.systemDefault() );
        return ( weekdays == null || weekdays.contains( time.getDayOfWeek() ) )
                        && ( dateRange == null || dateRange.contains( time.toLocalDate() ) )
                        && ( timeRange == null || timeRange.contains( time.toLocalTime() ) );
    }

    /**
     * Start and end of the date range as milliseconds of the start of the day, null for an open end.
     */
    public static class DateRange
    {
        private Long startDate;

        private Long endDate;

        /**
         * @param startDate the first day or null
         * @param endDate the last day or null
         */
        public DateRange( Long startDate, Long endDate )
        {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Long getStartDate()
        {
            return startDate;
        }

        public Long getEndDate()
        {
            return endDate;
        }

        private boolean contains( LocalDate day )
        {
            // Both ends are inclusive and only the local date is compared; a range starting and
            // ending on the same day is active that whole day.
            return ( startDate == null || !day.isBefore( toLocalDate( startDate ) ) )
                            && ( endDate == null || !day.isAfter( toLocalDate( endDate ) ) );
        }

        private static LocalDate toLocalDate( long millis )
        {
            return LocalDate.ofInstant( Instant.ofEpochMilli( millis ), ZoneId.systemDefault() );
        }
    }

    /**
     * The date range as the user interface shows it: start and end as date texts.
     */
    public static class DateRangeDescription
    {
        private String startDate;

        private String endDate;

        /**
         * @param startDate the first day as text or null
         * @param endDate the last day as text or null
         */
        public DateRangeDescription( String startDate, String endDate )
        {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public String getStartDate()
        {
            return startDate;
        }

        public String getEndDate()
        {
            return endDate;
        }

        /**
         * @return the pattern of the date texts
         */
        public static String getExtendedDatePattern()
        {
            return DATE_PATTERN;
        }

        /**
         * @param millis a day in milliseconds or null
         * @return the day as text or null
         */
        public static String toDate( Long millis )
        {
            return millis == null ? null : DateRange.toLocalDate( millis ).format( DateTimeFormatter.ISO_LOCAL_DATE );
        }

        /**
         * @param date a day as text
         * @return the start of the day in milliseconds, null if the text is empty or not a valid date
         */
        public static Long parseDate( String date )
        {
            if( date == null || date.isBlank() )
            {
                return null;
            }
            try
            {
                // Gives the start of the day in the system zone, the form DateRange expects;
                // toDate turns it back into the same text while the default zone is unchanged.
                return LocalDate.parse( date.trim(), DateTimeFormatter.ISO_LOCAL_DATE ).atStartOfDay( ZoneId.systemDefault() ).toInstant().toEpochMilli();
            }
            catch( DateTimeParseException e )
            {
                // An invalid date text is treated like an empty one, which leaves that end of the
                // range open.
                return null;
            }
        }
    }

    /**
     * Start and end of the time of day as "HH:mm", null or empty for an open end. A start after the end spans midnight.
     */
    public static class TimeRange
    {
        private String startTime;

        private String endTime;

        /**
         * @param startTime the start time or null
         * @param endTime the end time or null
         */
        public TimeRange( String startTime, String endTime )
        {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        private boolean contains( LocalTime time )
        {
            // Seconds are dropped so the end minute is inclusive, e.g. end "17:00" still matches
            // 17:00:59.
            LocalTime minute = time.truncatedTo( ChronoUnit.MINUTES );
            LocalTime start = parseTime( startTime );
            LocalTime end = parseTime( endTime );
            boolean afterStart = start == null || !minute.isBefore( start );
            boolean beforeEnd = end == null || !minute.isAfter( end );
            // When start is after end the range spans midnight, e.g. "22:00" to "06:00" matches
            // 23:30 and 05:00 but not 12:00. If only one end is set, that end alone restricts.
            return start != null && end != null && start.isAfter( end ) ? afterStart || beforeEnd : afterStart && beforeEnd;
        }

        private static LocalTime parseTime( String time )
        {
            try
            {
                // An unparsable time counts as an open end instead of failing.
                return time == null || time.isBlank() ? null : LocalTime.parse( time.trim() );
            }
            catch( DateTimeParseException e )
            {
                return null;
            }
        }
    }
}
