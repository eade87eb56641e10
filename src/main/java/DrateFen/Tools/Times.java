/*
 * Provides date and time helpers: calendar arithmetic, differences, parsing and formatting with
 * user-selected patterns, recurrence stepping, weekday names, DST adjustments and compact text
 * summaries of date lists. A fixed base date (30 Dec 1899) marks "no date": time-only values are
 * moved onto it, and anything not after it counts as unspecified. Static methods reach one Times
 * instance through getInstance, which keeps it in the LibOrgContext context; that instance holds
 * the timezone offset and the current pattern templates, most paired with a ThreadLocal cache of
 * per-thread SimpleDateFormat copies. The setters replace templates and ThreadLocals, and
 * updateDateTime rebuilds the combined date-time templates, so getters lazily build fresh formats
 * from the new patterns. Many format getters first call setTimeFormat24hrFrCa, which swaps the
 * time template depending on locale and the Canada French flag.
 */
package DrateFen.Tools;

import com.alrorel.libcontext.LibOrgContext;
import com.alrorel.multilingual.StaticResourceUtil;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.springframework.util.CollectionUtils;

public class Times
{
                        /**
                         * Year, zero-based month (Calendar's 11 is December) and day of the base
                         * date. timePart, parseTimeLength and parseTime move a value onto this
                         * date to keep only its clock time, and toDateTimeInDefaultTimeZone checks
                         * the same year, month and day as literals, so those checks must change
                         * together with these fields.
                         */
                        public static final int base_year = 1899;
                        public static final int base_month = 11;
                        public static final int base_day = 30;
    /**
     * Local midnight of the base date in the JVM default zone, in epoch milliseconds, written once
     * by the static block. It stays 0 when that block fails, and baseDate takes 0 to mean "not
     * initialised" and returns null.
     */
    @TrulyStatic("base_date is not org_specific")
      private static long base_date_millis = 0;
    /**
     * The same instant as a shared Date, compared with after() by isDateSpecified, isTimeSpecified
     * and both three-argument-free and locale formatDateTime methods; it is handed around without
     * copying, so it must not be mutated.
     */
    @TrulyStatic("base_date is not org_specific")
      private static Date times_base_date = null;

              static
              {
                try
              {
                  Calendar c = Calendar.getInstance();
                            // clearTime runs before set because set(year, month, day) leaves hour,
                            // minute, second and millisecond alone; without it the base instant
                            // would carry the clock time at which the class loaded.
                            clearTime(c);
                            c.set(base_year, base_month, base_day);
                            base_date_millis = c.getTime().getTime();

                  times_base_date = new Date(base_date_millis);
              }
               catch (Exception e)
              {
                // A failure is only printed: base_date_millis stays 0 and times_base_date stays
                // null, and class loading carries on.
                System.out.println("!!! Exception initializing base date: " + e.toString());
              }
              }

                /**
                 * Returns a new Date on each call so a caller can change it without moving the
                 * shared base instant; null means the static block failed.
                 */
                public static Date baseDate()
              {
                if(base_date_millis == 0)
                  return(null);
                else
                  return(new Date(base_date_millis));
              }
                public static long baseDateMillis()
              {
                return(base_date_millis);
              }


    /**
     * Shared pattern holders for each layout. SimpleDateFormat keeps mutable state while
     * formatting and parsing, so the code below mostly clones these or rebuilds fresh instances
     * from toPattern() instead of formatting through them directly.
     */
    public static final SimpleDateFormat DATE_FORMAT_US = new SimpleDateFormat("MMM d, yyyy");
    public static final SimpleDateFormat DATE_FORMAT_CA = new SimpleDateFormat("d MMM yyyy");
    public static final SimpleDateFormat DATE_FORMAT_CH = new SimpleDateFormat("yyyy MMM d");

    public static final SimpleDateFormat DATE_FORMAT_LONG_US = new SimpleDateFormat("MMMM d, yyyy");
    public static final SimpleDateFormat DATE_FORMAT_LONG_CA = new SimpleDateFormat("d MMMM yyyy");
    public static final SimpleDateFormat DATE_FORMAT_LONG_CH = new SimpleDateFormat("yyyy MMMM d");

    public static final SimpleDateFormat MONTH_FORMAT_US = new SimpleDateFormat("MMM, yyyy");
    public static final SimpleDateFormat MONTH_FORMAT_CA = new SimpleDateFormat("MMM yyyy");
    public static final SimpleDateFormat MONTH_FORMAT_CH = new SimpleDateFormat("yyyy MMM");

    public static final SimpleDateFormat MONTH_FORMAT_LONG_US = new SimpleDateFormat("MMMM, yyyy");
    public static final SimpleDateFormat MONTH_FORMAT_LONG_CA = new SimpleDateFormat("MMMM yyyy");
    public static final SimpleDateFormat MONTH_FORMAT_LONG_CH = new SimpleDateFormat("yyyy MMMM");

    public static final SimpleDateFormat MONTH_DATE_FORMAT_US = new SimpleDateFormat("MMM d");
    public static final SimpleDateFormat MONTH_DATE_FORMAT_CA = new SimpleDateFormat("d MMM");

    public static final SimpleDateFormat MONTH_DATE_FORMAT_LONG_US = new SimpleDateFormat("MMMM d");
    public static final SimpleDateFormat MONTH_DATE_FORMAT_LONG_CA = new SimpleDateFormat("d MMMM");

    public static final SimpleDateFormat TIME_FORMAT_12HR = new SimpleDateFormat("h:mm a");
    public static final SimpleDateFormat TIME_FORMAT_24HR = new SimpleDateFormat("H:mm");
    /**
     * Produces month, day, hour and minute as eight digits with no separators, e.g. 7 March at
     * 14:30 becomes 03071430.
     */
    public static final SimpleDateFormat TIME_FORMAT_24HR_CH = new SimpleDateFormat("MMddHHmm");
    /**
     * Renders 24-hour time with a literal h between hours and minutes, e.g. 14:05 becomes "14 h
     * 05"; it takes the place of the chosen time pattern when the Canada French flag is on.
     */
    public static final SimpleDateFormat TIME_FORMAT_24HR_FR_CA = new SimpleDateFormat("H 'h' mm");

    /**
     * Labels for a day-of-month choice, paired by index with value_days_of_month; the last label,
     * "end of the month", pairs with value 0, so both arrays must keep the same length and order.
     */
    public static final String[] des_days_of_month = {"1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th", "11th", "12th", "13th", "14th", "15th", "16th", "17th", "18th", "19th", "20th", "21st", "22nd", "23rd", "24th", "25th", "26th", "27th", "28th", "29th", "30th", "31st", "end of the month"};
    public static final int[] value_days_of_month = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,0};

    public static final String[] des_weeks_of_month = {"1st","2nd","3rd","4th", "Last"};

                  /**
                   * Only getInstance constructs Times; it stores the instance in the LibOrgContext
                   * context, so every static method of that context reads the same timezone and
                   * pattern settings.
                   */
                  private Times()
                {
                }

                public static final int millis_per_second=1000;
                public static final int seconds_per_day=86400;
                public static final long millis_per_day=86400000L;
                /**
                 * A fixed 365-day year, 365 × 86,400,000 ms; seconds_per_year uses the same day
                 * count.
                 */
                public static final long millis_per_year=31536000000L;
                public static final long millis_per_minute=60000L;
                public static final long millis_per_hour=3600000L;
                public static final long millis_per_half_hour=1800000L;
                public static final int minutes_per_hour=60;
                public static final int seconds_per_hour=3600;
                public static final int minutes_per_day=1440;
                public static final int seconds_per_year=31536000;
                /**
                 * A flat four weeks per month rather than the calendar average of about 4.35.
                 */
                public static final float weeks_per_month = (float)4.0;

                    /**
                     * Set once minimumName has built the short names of every WeekDay; it is
                     * tested before taking the lock and again under it, so later calls skip
                     * locking entirely.
                     */
                    @TrulyStatic("WeekDay enum, minimum_name values not org-specific")
                    private static boolean WeekDay_initialized_min_names = false;
                    /**
                     * Serialises the first computation of minimum names across threads.
                     */
                    @TrulyStatic("WeekDay enum, minimum_name values not org-specific")
                    private static ReentrantLock WeekDay_initializing_names = new ReentrantLock();

                              /**
                               * Recurrence periods, each with an English description and a
                               * resource key for translated labels. getNext steps a date by any
                               * period, while getNextDueDate steps only the month-based ones and
                               * leaves the day-based ones unchanged.
                               */
                              public static enum DateInterval
                              {
                  /**
                   * none has empty text for both fields; every_three_months steps the same as
                   * quarterly but uses a key with a different prefix.
                   */
                  none("", ""), weekly("Weekly", "common.billingtype.weekly"), bi_weekly("Every other week", "common.billingtype.everyotherweek"), twice_monthly("Twice a month", "common.billingtype.twiceamonth"),
                  monthly("Monthly","common.billingtype.monthly"), quarterly("Quarterly","common.billingtype.quarterly"), every_four_weeks("Every four weeks", "common.billingtype.everyfourweeks"), every_three_months("Every three months", "common.frequency.everythreemonths"),
                  every_six_months("Every six months", "common.frequency.everysixmonths"), every_twelve_months("Every twelve months", "common.frequency.everytwelvemonths");

                                public final String description;
                                public final String multilingualKey;

                                            /**
                                             * The description doubles as the resource key in this
                                             * form.
                                             */
                                            DateInterval(String description)
                                            {
                                  this.description = description;
                                  this.multilingualKey = description;
                                }


                                            DateInterval(String description, String label)
                                            {
                                    this.description = description;
                                    this.multilingualKey = label;
                                 }

                                 public Date getNext(Date d)
                                 {
                                   return getNext(d, 1);
                                 }

                                 /**
                                  * Reads year, month and day from d (today when d is null, through
                                  * specificCalendar), adds the period to one field and writes them
                                  * back, keeping the time of day. Calendar.getInstance gives a
                                  * lenient calendar, so overflow rolls forward: 28 Jan plus
                                  * twice_monthly gives day 43 of January, which becomes 12 Feb.
                                  * none falls to default and returns d's date unchanged.
                                  */
                                 public Date getNext(Date d, int duration)
                                 {
                                   Calendar c = specificCalendar(d);

                                   int year = c.get(Calendar.YEAR);
                                   int month = c.get(Calendar.MONTH);
                                   int day = c.get(Calendar.DAY_OF_MONTH);

                                   // duration multiplies the step, so 2 with weekly moves 14 days
                                   // and a negative value steps backward.
                                   switch(this)
                                   {
                                     case weekly:
                                               day+=7*duration;
                                               break;

                                     case bi_weekly:
                                               day+=14*duration;
                                               break;

                                     // A fixed 15 days rather than half of the actual month, so
                                     // repeated steps drift against calendar halves.
                                     case twice_monthly:
                                               day+=15*duration;
                                               break;

                                                 case every_four_weeks:
                                                                          day+=28*duration;
                                                                          break;

                                     case monthly:
                                               month+=1*duration;
                                               break;

                                     case quarterly:
                                               month+=3*duration;
                                               break;
                                     case every_three_months:
                                                                      month+=3*duration;

                                                                      break;
                                     case every_six_months:
                                                                                                              month+=6*duration;
                                                                                                              break;
                                     case every_twelve_months:
                                                                      month+=12*duration;

                                                                      break;

                                     default:
                                               break;
                                   }

                                   // One set call with all three fields lets the calendar
                                   // normalise them together, e.g. month 13 becomes February of
                                   // the next year.
                                   c.set(year, month, day);
                                   return(c.getTime());
                                 }

                                 public Date getNextDueDate(Date d)
                                 {
                                   return getNextDueDate(d, 1);
                                 }

                                 /**
                                  * Only month-based periods move the date; weekly, bi_weekly,
                                  * twice_monthly, every_four_weeks and none fall to default and
                                  * return d's date unchanged. The day of month is kept and
                                  * normalised leniently, so 31 Jan plus monthly asks for 31 Feb
                                  * and yields 3 Mar, or 2 Mar in a leap year.
                                  */
                                 public Date getNextDueDate(Date d, int duration)
                                 {
                                   Calendar c = specificCalendar(d);

                                   int year = c.get(Calendar.YEAR);
                                   int month = c.get(Calendar.MONTH);
                                   int day = c.get(Calendar.DAY_OF_MONTH);

                                   switch(this) {
                                           case monthly:
                                                      month+=1*duration;
                                                      break;

                                           case quarterly:
                                           case every_three_months:
                                                      month+=3*duration;
                                                      break;

                                           case every_six_months:
                                                      month+=6*duration;
                                                      break;

                                           case every_twelve_months:
                                                      month+=12*duration;
                                                      break;

                                           default:
                                                      break;
                                   }

                                   c.set(year, month, day);
                                   return(c.getTime());
                                 }
                  }


                    /**
                     * Ordinals line up with Calendar's day numbers: none is 0 and Sunday through
                     * Saturday are 1 to 7, matching Calendar.SUNDAY to Calendar.SATURDAY.
                     * getWeekDay indexes values() by DAY_OF_WEEK and htmlSelectOptions uses
                     * ordinals as option values, so this declaration order must not change.
                     */
                    public static enum WeekDay implements SortableItem
{
                      none(0),
                      Sunday(Calendar.SUNDAY), Monday(Calendar.MONDAY), Tuesday(Calendar.TUESDAY), Wednesday(Calendar.WEDNESDAY), Thursday(Calendar.THURSDAY), Friday(Calendar.FRIDAY), Saturday(Calendar.SATURDAY);

                    private final String full_name;
                    private final String short_name;
                    private final int calendar_day_of_week;
                    /**
                     * Filled lazily for all constants at once by minimumName; it is mutable state
                     * on a JVM-wide enum constant.
                     */
                    @TrulyStatic("Valid enum non-final, minimum name set after all enum values have been initialized")
                    private String minimum_name = "";

                                  /**
                                   * Sets DAY_OF_WEEK on a calendar for the current week and
                                   * formats it with "EEEE" and "EE" in the JVM default locale when
                                   * the enum loads, so names follow that locale and never change
                                   * afterwards. none (0) and any other value get empty names and
                                   * day number -1.
                                   */
                                  WeekDay(int val)
                                  {
                                       Calendar c = Calendar.getInstance();

                                    switch(val)
                                    {
                                      case Calendar.SUNDAY:
                                                            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                                            break;

                                      case Calendar.MONDAY:
                                                            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                                            break;

                                      case Calendar.TUESDAY:
                                                            c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                                                            break;

                                      case Calendar.WEDNESDAY:
                                                            c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                                                            break;

                                      case Calendar.THURSDAY:
                                                            c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                                                            break;

                                      case Calendar.FRIDAY:
                                                            c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                                                            break;

                                      case Calendar.SATURDAY:
                                                            c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                                                            break;

                                      default:
                                                            c=null;
                                                            break;
                                    }

                                    if(c!=null) {
                                                    full_name = new SimpleDateFormat("EEEE").format(c.getTime());
                                                    short_name = new SimpleDateFormat("EE").format(c.getTime());
                                                    calendar_day_of_week = c.get(Calendar.DAY_OF_WEEK);
                                    }
                                    else
                                    {
                                                    full_name = "";
                                                    short_name = "";
                                                    calendar_day_of_week = -1;
                                    }
                              }


                            /**
                             * Compares Calendar day numbers, so the week runs Sunday first; none
                             * (-1) comes before every day.
                             */
                            public boolean after(WeekDay passed_day)
                            {
                              return(this.calendar_day_of_week > passed_day.calendar_day_of_week);
                            }

                            public String fullName()
                            {
                          return(full_name);
                        }

                            public String shortName()
                            {
                          return(short_name);
                        }

                            /**
                             * Builds the shortest distinct prefixes of the full names for all days
                             * at once. Each name starts as its first letter; whenever two clash,
                             * both grow by one letter and the scan restarts. With English names:
                             * Tuesday and Thursday clash on "T" and become "Tu" and "Th", then
                             * Saturday and Sunday become "Sa" and "Su", ending with Su, M, Tu, W,
                             * Th, F, Sa.
                             */
                            public String minimumName()
                            {
                              if(! WeekDay_initialized_min_names)
                              {
                                WeekDay_initializing_names.lock();

                                try
                                {
                                  if(! WeekDay_initialized_min_names)
                                  {
                                    boolean changed_name = true;

                                    while(changed_name)
                                    {
                                      changed_name = false;

                                      for(WeekDay wd : values())
                                      {
                                          if(wd != none)
                                          {
                                          // A name is seeded only while empty, so prefixes
                                          // lengthened on an earlier pass survive the restart.
                                          if(wd.minimum_name.length() == 0) wd.minimum_name = wd.full_name.substring(0,1);

                                          for(WeekDay nwd : values())
                                          {
                                              if(wd != none && wd != nwd && wd.minimum_name.equals(nwd.minimum_name))
                                              {
                                              // Both members of the clashing pair grow, then the
                                              // loops break and restart from the top because the
                                              // longer names may now clash with others.
                                              wd.minimum_name = wd.full_name.substring(0,wd.minimum_name.length()+1);
                                              nwd.minimum_name = nwd.full_name.substring(0,nwd.minimum_name.length()+1);

                                              changed_name = true;

                                              break;
                                            }
                                          }

                                                      if(changed_name) break;
                                          }
                                    }
                                    }
                                  }
                                }
                                finally
                                {
                                  // The flag is set in finally, after unlocking, so later calls
                                  // skip the computation even if it threw.
                                  WeekDay_initializing_names.unlock();
                                  WeekDay_initialized_min_names = true;
                                }
                              }

                              // Returns this constant's prefix; none keeps the empty string.
                              return(minimum_name);
                            }

                          public int calendarDayOfWeek()
                          {
                            return(calendar_day_of_week);
                          }



                          /**
                           * Emits an option with value 0 and the given label, followed by the
                           * seven days without none; option elements are left unclosed, relying on
                           * HTML's implied end tags.
                           */
                          public static String htmlSelectOptions(WeekDay selected, String none_option)
                          {
                            StringBuilder options = new StringBuilder();

                                options.append("<option value=\"0\">")
                                      .append(none_option);

                            options.append(htmlSelectOptions(selected, false));

                            return(options.toString());
                          }


                          /**
                           * Option values are ordinals, which equal Calendar day numbers, and
                           * labels are the default-locale full names fixed at enum load; none is
                           * listed only when include_none is true.
                           */
                          public static String htmlSelectOptions(WeekDay selected, boolean include_none)
                          {
                            StringBuilder options = new StringBuilder();

                            WeekDay[] days = WeekDay.values();

                            for(WeekDay wd : days)
                            {
                                  if(wd != WeekDay.none || include_none)
                                  {
                                  options.append("<option value=\"")
                                        .append( wd.ordinal() )
                                        .append("\"");

                                  // Marks at most one option, since each constant appears once; a
                                  // null selection marks none.
                                  if(selected != null && selected == wd) options.append(" selected");

                                  options.append(">").append(wd.full_name);
                                  }

                            }

                            return(options.toString());
                          }


                    /**
                     * Sorting through SortableItem follows after, so days order Sunday first; the
                     * argument must be a WeekDay or the cast throws ClassCastException.
                     */
                    @Override public boolean greaterThan(SortableItem si)
                      {
                      return(after((WeekDay)si));
                    }

        }


    /**
     * Milliseconds to add to the system clock so that values formatted in the JVM default zone
     * read as wall-clock time in time_zone; 0 when no zone is set.
     */
    private int timezone_offset = 0;
    /**
     * Configured zone id, or null to use the JVM default zone.
     */
    private String time_zone = null;

    /**
     * Per-thread cache filled lazily by dateFormat from date_format_template; setDateFormatType
     * replaces the ThreadLocal itself, which drops every thread's cached copy at once.
     */
    private ThreadLocal<SimpleDateFormat> date_formats = createNewFormatThreadLocal();
    private SimpleDateFormat date_format_template = DATE_FORMAT_US;

    private ThreadLocal<SimpleDateFormat> long_date_formats = createNewFormatThreadLocal();
    private SimpleDateFormat long_date_format_template = DATE_FORMAT_LONG_US;

    private ThreadLocal<SimpleDateFormat> month_formats = createNewFormatThreadLocal();
    private SimpleDateFormat month_format_template = MONTH_FORMAT_US;

    private ThreadLocal<SimpleDateFormat> long_month_formats = createNewFormatThreadLocal();
    private SimpleDateFormat long_month_format_template = MONTH_FORMAT_LONG_US;

    private ThreadLocal<SimpleDateFormat> month_date_formats = createNewFormatThreadLocal();
    private SimpleDateFormat month_date_format_template = MONTH_DATE_FORMAT_US;

    private ThreadLocal<SimpleDateFormat> long_month_date_formats = createNewFormatThreadLocal();
    private SimpleDateFormat long_month_date_format_template = MONTH_DATE_FORMAT_LONG_US;

    private ThreadLocal<SimpleDateFormat> month_date_time_formats = createNewFormatThreadLocal();
    /**
     * Starts as the US month-day pattern plus the 12-hour or, with the Canada French flag, the
     * French 24-hour time pattern; updateDateTime later rebuilds it from the current parts.
     */
    private SimpleDateFormat month_date_time_format_template = new SimpleDateFormat(MONTH_DATE_FORMAT_US.toPattern() + " " +
            (LibOrgContext.getOrgContext().isEnableCanadaFrenchTimeFormat() ? TIME_FORMAT_24HR_FR_CA.toPattern() : TIME_FORMAT_12HR.toPattern()));

    private ThreadLocal<SimpleDateFormat> date_time_formats = createNewFormatThreadLocal();
    private SimpleDateFormat date_time_format_template = new SimpleDateFormat(DATE_FORMAT_US.toPattern() + " " +
            (LibOrgContext.getOrgContext().isEnableCanadaFrenchTimeFormat() ? TIME_FORMAT_24HR_FR_CA.toPattern() : TIME_FORMAT_12HR.toPattern()));

    private ThreadLocal<SimpleDateFormat> long_date_time_formats = createNewFormatThreadLocal();
    private SimpleDateFormat long_date_time_format_template = new SimpleDateFormat(DATE_FORMAT_LONG_US.toPattern() + " " +
            (LibOrgContext.getOrgContext().isEnableCanadaFrenchTimeFormat() ? TIME_FORMAT_24HR_FR_CA.toPattern() : TIME_FORMAT_12HR.toPattern()));

    private ThreadLocal<SimpleDateFormat> time_formats = createNewFormatThreadLocal();
    /**
     * The active time pattern; it is either selected_time_format or, for Canada French calls with
     * the flag on, TIME_FORMAT_24HR_FR_CA.
     */
    private SimpleDateFormat time_format_template = Times.TimeFormatType.time_format_12hr.format();

    private ThreadLocal<SimpleDateFormat> flex_date_time_formats = createNewFormatThreadLocal();
    /**
     * Numeric month, day and year plus a 24-hour time; updateDateTime and the type setters never
     * touch it, so its pattern stays as built when the instance was created.
     */
    private SimpleDateFormat flex_date_time_format_template = new SimpleDateFormat("MM/d/yyyy " +
            (LibOrgContext.getOrgContext().isEnableCanadaFrenchTimeFormat() ? TIME_FORMAT_24HR_FR_CA.toPattern() : TIME_FORMAT_24HR.toPattern()));
    /**
     * The user's chosen time format, kept apart from time_format_template so setTimeFormat24hrFrCa
     * can return to it after a Canada French call.
     */
    private SimpleDateFormat selected_time_format = Times.TimeFormatType.time_format_12hr.format();

        /**
         * Bundles six related patterns per layout. The descriptions show field order only; the
         * actual patterns use month names, e.g. "MMM d, yyyy". date_format_ch reuses the US
         * month-day formats.
         */
        public static enum DateFormatType
        {
            date_format_us("MM/DD/YYYY", DATE_FORMAT_US, DATE_FORMAT_LONG_US, MONTH_FORMAT_US, MONTH_FORMAT_LONG_US, MONTH_DATE_FORMAT_US, MONTH_DATE_FORMAT_LONG_US),
            date_format_ca("DD/MM/YYYY", DATE_FORMAT_CA, DATE_FORMAT_LONG_CA, MONTH_FORMAT_CA, MONTH_FORMAT_LONG_CA, MONTH_DATE_FORMAT_CA, MONTH_DATE_FORMAT_LONG_CA),
            date_format_ch("YYYY/MM/DD", DATE_FORMAT_CH, DATE_FORMAT_LONG_CH, MONTH_FORMAT_CH, MONTH_FORMAT_LONG_CH, MONTH_DATE_FORMAT_US, MONTH_DATE_FORMAT_LONG_US);

            private final String description;
            private final SimpleDateFormat format;
            private final SimpleDateFormat long_format;
            private final SimpleDateFormat month_format;
            private final SimpleDateFormat long_month_format;
            private final SimpleDateFormat month_date_format;
            private final SimpleDateFormat month_date_long_format;

            DateFormatType(String description, SimpleDateFormat format, SimpleDateFormat long_format, SimpleDateFormat month_format, SimpleDateFormat long_month_format, SimpleDateFormat month_date_format, SimpleDateFormat long_month_date_format)
            {
                this.description = description;

                this.format = format;
                this.long_format = long_format;
                this.month_format = month_format;
                this.long_month_format = long_month_format;
                this.month_date_format = month_date_format;
                this.month_date_long_format = long_month_date_format;
            }

            public String description()
            {
                return(description);
            }

            /**
             * Each accessor returns a clone so callers can change the copy or use it on their own
             * thread without touching the shared constants.
             */
            public SimpleDateFormat format()
            {
                return (SimpleDateFormat) format.clone();
            }

            public SimpleDateFormat longFormat()
            {
                return (SimpleDateFormat) long_format.clone();
            }

            public SimpleDateFormat monthFormat()
            {
                return (SimpleDateFormat) month_format.clone();
            }

            public SimpleDateFormat longMonthFormat()
            {
                return (SimpleDateFormat) long_month_format.clone();
            }

            public SimpleDateFormat monthDateFormat()
            {
                return (SimpleDateFormat) month_date_format.clone();
            }

            public SimpleDateFormat longMonthDateFormat()
            {
                return (SimpleDateFormat) month_date_long_format.clone();
            }

            /**
             * A null current selects US. Option values are ordinals and the match is by
             * description text; the value attribute is not quoted and elements are left unclosed.
             */
            public static String toDateFormatTypeOptions(DateFormatType current)
            {
                if(current == null) current = date_format_us;

                StringBuilder options = new StringBuilder();

                for(DateFormatType format : values())
                {
                    options.append("<option value=")
                              .append(format.ordinal());

                    if(format.description().equals(current.description())) options.append(" selected");

                    options.append(">").append(format.description());
                }

                return(options.toString());
            }
        }


        /**
         * Selectable time patterns; each description is a sample rendering of one in the afternoon
         * shown to users.
         */
        public static enum TimeFormatType
        {
            time_format_12hr("1:00 PM", TIME_FORMAT_12HR),
            time_format_24hr("13:00", TIME_FORMAT_24HR);

            private final String description;
            private final SimpleDateFormat format;

            TimeFormatType(String description, SimpleDateFormat format)
            {
                this.description = description;
                this.format = format;
            }

            public String description()
            {
                return(description);
            }

            public SimpleDateFormat format()
            {
                return (SimpleDateFormat) format.clone();
            }

            /**
             * When the flag is on and locale is Canada French, the French 24-hour pattern is
             * returned whatever this constant is, even time_format_12hr; otherwise this constant's
             * pattern is cloned. Either result passes through convertDateTime for localized
             * symbols.
             */
            public SimpleDateFormat format(Locale locale)
            {
                // In a Canada French locale with the org flag on, a copy of the static 24-hour
                // French pattern is converted.
                if (LibOrgContext.getOrgContext().isEnableCanadaFrenchTimeFormat() && locale.equals(Locale.CANADA_FRENCH)) {
                    return convertDateTime((SimpleDateFormat) TIME_FORMAT_24HR_FR_CA.clone(), locale);
                } else {
                    SimpleDateFormat formatInstance = ((SimpleDateFormat) format.clone());
                    return convertDateTime(formatInstance, locale);
                }
            }

            /**
             * Same option layout as toDateFormatTypeOptions, with a null current selecting the
             * 12-hour format.
             */
            public static String toTimeFormatTypeOptions(TimeFormatType current)
            {
                if(current == null) current = time_format_12hr;

                StringBuilder options = new StringBuilder();

                for(TimeFormatType format : values())
                {
                    options.append("<option value=")
                              .append(format.ordinal());

                    if(format.description().equals(current.description())) options.append(" selected");

                    options.append(">").append(format.description());
                }

                return(options.toString());
            }
        }



    /**
     * Looks for the instance already stored in the org context and creates and stores one on first
     * use, so settings changed through the setters persist for later calls that see the same
     * context.
     */
    private static Times getInstance() {
        Times times = LibOrgContext.getOrgContext().getTimes();
        if (times != null) {
            return times;
        }
        times = new Times();
        LibOrgContext.getOrgContext().setTimes(times);
        System.out.println("Created new Times instance");
        return times;
    }

    public static void setTimezone(String new_time_zone) {
        Times.getInstance().instanceSetTimezone(new_time_zone);
    }

    /**
     * A null or empty id clears both the zone and the offset. Otherwise the offset is target minus
     * default, each including DST at the current moment: with a UTC default and a zone five hours
     * behind in winter, it is 0 vs -18,000,000, giving -18,000,000. It is not recomputed when
     * either zone later enters or leaves DST.
     */
    private void instanceSetTimezone(String new_time_zone) {
        this.time_zone = (new_time_zone != null && new_time_zone.length() > 0 ? new_time_zone : null);
        this.timezone_offset = 0;

        // Determine timezone offset from timezone passed in
        if (this.time_zone != null) {
            TimeZone tz = TimeZone.getDefault();
            Calendar c = Calendar.getInstance(tz);
            int my_offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown id
            // yields the GMT offset.
            tz = TimeZone.getTimeZone(this.time_zone);
            c = Calendar.getInstance(tz);
            int target_offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
            this.timezone_offset = (-my_offset) + target_offset;
        }
    }

    public static int getTimezoneOffset() {
        return Times.getInstance().timezone_offset;
    }

    /**
     * The raw system clock, without the timezone offset or any override date.
     */
    public static long currentLocalTime() {
        return System.currentTimeMillis();
    }

    /**
     * Returns system milliseconds shifted by the timezone offset. When
     * LibGlobals.override_thread_current_date holds a date, the calendar day comes from it and the
     * clock time from now, through combineDateTime, before the same shift is applied.
     */
    public static long currentTime() {
        Date override_current_date = LibGlobals.override_thread_current_date.get();
        if (override_current_date != null) {
            Date d = combineDateTime(override_current_date, new Date());
            return (d.getTime() + Times.getTimezoneOffset());
        } else {
            return System.currentTimeMillis() + Times.getTimezoneOffset();
        }
    }

    public static Date currentDate() {
        return new Date(currentTime());
    }

    /**
     * Subtracts the default zone's raw offset (DST not included) from now; it ignores the
     * configured zone and any override date.
     */
    public static Date currentDateUTC() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MILLISECOND, -TimeZone.getDefault().getRawOffset());

        return c.getTime();
    }

    /**
     * A null date falls back to today(), which honours the override date and offset.
     */
    public static Calendar specificCalendar(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d != null ? d : Times.today());
        return c;
    }

    /**
     * month is zero-based as in Calendar; the result is local midnight of that day.
     */
    public static Calendar specifiedCalendar(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        clearTime(c);
        c.set(year, month, day);
        return c;
    }

    /**
     * With no offset and no override, the plain system calendar is returned; otherwise one built
     * from currentDate(), so the override and offset reach today, now and everything built on
     * them.
     */
    public static Calendar currentCalendar() {
        Date override_current_date = LibGlobals.override_thread_current_date.get();
        return Times.getTimezoneOffset() == 0 && override_current_date == null ? Calendar.getInstance() : specificCalendar(currentDate());
    }

    /**
     * Local midnight of the current, possibly shifted or overridden, day.
     */
    public static Date today() {
        Calendar c = currentCalendar();
        clearTime(c);
        return c.getTime();
    }

    public static Date now() {
        Calendar c = currentCalendar();
        return c.getTime();
    }

    public static int getYear(Date d) {
        Calendar c = specificCalendar(d);
        return c.get(Calendar.YEAR);
    }

    public static int getMonth(Date d) {
        Calendar c = specificCalendar(d);
        return c.get(Calendar.MONTH);
    }

    /**
     * Uses the configured zone's raw offset only, so during DST the result is an hour away from
     * the true UTC instant; utcDateToClient is the exact inverse.
     */
    public static Date clientDateToUTC(Date client_date) {
        return new Date(client_date.getTime() - Times.getTimeZone().getRawOffset());
    }

    public static Date utcDateToClient(Date utc_date) {
        return new Date(utc_date.getTime() + Times.getTimeZone().getRawOffset());
    }

    /**
     * Reinterprets the wall-clock time of input as a time in the JVM default zone. With input in
     * UTC+2 (offset 7,200,000) and a UTC default, tzo is -7,200,000 and two hours are added, so
     * 10:00 in UTC+2 becomes 10:00 UTC.
     */
    public static Date toDateTimeInDefaultTimeZone(Calendar input) {
        if (input.getTimeZone() == TimeZone.getDefault()) {
            return input.getTime();
        }

        TimeZone target_tz = TimeZone.getDefault();
        Calendar c = Calendar.getInstance(target_tz);
        int target_offset = target_tz.getOffset(c.getTimeInMillis());

        TimeZone input_tz = input.getTimeZone();
        c = Calendar.getInstance();
        // Both offsets are taken at the current moment rather than at input's instant, so an input
        // on the other side of a DST change uses today's offsets.
        int input_offset = input_tz.getOffset(c.getTimeInMillis());

        int tzo = target_offset - input_offset;

        // for a "time only" value (on the base date), also take off the DST savings
        if ((input.get(Calendar.YEAR) == 1899) && (input.get(Calendar.MONTH) == 11) && (input.get(Calendar.DAY_OF_MONTH) == 30)) {
            // c is a default-zone calendar here, so the amount removed is the default zone's DST
            // savings, 0 for a zone without DST.
            tzo -= c.getTimeZone().getDSTSavings();
        }

        Date new_d = new Date(input.getTime().getTime() - tzo);

        return new_d;
    }

    /**
     * Falls back to the JVM default zone when none is configured.
     */
    public static TimeZone getTimeZone() {
        Times times = Times.getInstance();
        return ((times.time_zone == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(times.time_zone));
    }

    /**
     * Adds a fixed millis_per_day to today's midnight; theDayAfter moves by a calendar day
     * instead.
     */
    public static Date tomorrow() { // TODO: test DST
        Calendar c = currentCalendar();
        clearTime(c);
        return new Date(c.getTime().getTime() + millis_per_day);
    }

    public static Date yesterday() { // TODO: test DST
        Calendar c = currentCalendar();
        clearTime(c);
        return new Date(c.getTime().getTime() - millis_per_day);
    }

    /**
     * Returns a new Date at local midnight of d in the default zone; datePart does the same.
     */
    public static Date clearTime(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        clearTime(c);
        return c.getTime();
    }

    /**
     * Changes c in place and returns the same calendar; getMinimum of these fields is 0 in
     * GregorianCalendar.
     */
    public static Calendar clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
        clearMinutes(c);
        return c;
    }

    public static Date clearMinutes(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        clearMinutes(c);
        return c.getTime();
    }

    public static Calendar clearMinutes(Calendar c) {
        c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
        return c;
    }

    /**
     * Leaves month, day and time alone, so only the year field moves to the calendar's minimum.
     */
    public static void clearYear(Calendar c) {
        c.set(Calendar.YEAR, c.getMinimum(Calendar.YEAR));
    }

    /**
     * A zero count returns the same Date object rather than a copy. Adding calendar days keeps the
     * wall-clock time across a DST change, so a day can last 23 or 25 elapsed hours.
     */
    public static Date addDate(Date d, int days) {
        if (days == 0) {
            return d;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    public static Date addYears(Date d, int years) {
        if (years == 0) {
            return d;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    public static Date addMonths(Date d, int months) {
        if (months == 0) {
            return d;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }
    /**
     * Calendar.HOUR adds elapsed hours, so a DST change shows up as a shifted clock reading.
     */
    public static Date addHour(Date d, int hours) {
        if (hours == 0) {
            return d;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.HOUR, hours);
        return c.getTime();
    }
    public static Date addMinutes(Date d, int minutes) {
        if (minutes == 0) {
            return d;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }
    public static Date addSeconds(Date d, int seconds) {
        if (seconds == 0) {
            return d;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.SECOND, seconds);
        return c.getTime();
    }


    /**
     * minutes is multiplied by a long, so large values do not overflow int; 90 gives 01:30 on the
     * base date when that date has no DST shift.
     */
    public static Date minutesToDate(int minutes) {
        return(new Date(base_date_millis + minutes * millis_per_minute));
    }


    public static long diffTimes(Date start, Date end) {
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        return diffTimes(s, e);
    }

    /**
     * Adds each calendar's full zone offset at its own instant, so the difference is in wall-clock
     * time: from 00:00 to 12:00 across a spring-forward night, 11 hours elapse but 12 hours are
     * returned.
     */
    public static long diffTimes(Calendar s, Calendar e) {
        long startL = s.getTimeInMillis() + s.getTimeZone().getOffset(s.getTimeInMillis());
        long endL = e.getTimeInMillis() + e.getTimeZone().getOffset(e.getTimeInMillis());

        return endL - startL;
    }

    public static int diffDates(Date start, Date end) {
        return diffDates(Times.specificCalendar(start), Times.specificCalendar(end));
    }

    /**
     * Clears the time on both passed calendars in place, then divides by a full day and truncates
     * toward zero; 23:00 Monday to 01:00 Tuesday gives 1, and an end before start gives a negative
     * count.
     */
    public static int diffDates(Calendar start, Calendar end) {
        clearTime(start);
        clearTime(end);

        return (int) (diffTimes(start, end) / millis_per_day);
    }


          public static int diffHours(Date start, Date end)
          {
            return(diffHours(Times.specificCalendar(start), Times.specificCalendar(end)));
    }

          /**
           * Clears minutes first, so 10:59 to 11:01 counts as 1 hour; the passed calendars are
           * changed.
           */
          public static int diffHours(Calendar start, Calendar end)
          {
            clearMinutes(start);
            clearMinutes(end);

              return((int)(diffTimes(start, end) / millis_per_hour));
          }


          /**
           * Counts calendar months and ignores the day, so 31 Jan to 1 Feb gives 1; getMonth is
           * zero-based, hence the +1 for YearMonth.
           */
          public static int diffMonths(Date start, Date end)
          {
            return((int) ChronoUnit.MONTHS.between(YearMonth.of(getYear(start), (getMonth(start)+1)), YearMonth.of(getYear(end), (getMonth(end)+1))));
          }

          /**
           * Subtracts year numbers only, so 31 Dec to the next 1 Jan gives 1.
           */
          public static int diffYears(Date start, Date end)
          {
            return(getYear(end)-getYear(start));
          }



        /**
         * Counts both end days, so the same day gives 1.
         */
        public static int diffDatesInclusive(Date start, Date end)
        {
            return diffDates(start, end) + 1;
        }

        /**
         * c is changed in place as well as returned as a Date.
         */
        public static Date combineDateTime(Calendar c, Date time) { // copies just the time portion from time to the Calendar c
            Calendar t = Calendar.getInstance();
            t.setTime(time);

            c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
            c.set(Calendar.SECOND, t.get(Calendar.SECOND));
            c.set(Calendar.MILLISECOND, t.get(Calendar.MILLISECOND));

            return c.getTime();
        }

    public static Date combineDateTime(Date d, Date time) { // date portion from d, time portion from time
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        Calendar t = Calendar.getInstance();
        t.setTime(time);

        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, t.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, t.get(Calendar.MILLISECOND));

        return c.getTime();
    }

    public static Date datePart(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        clearTime(c);
        return c.getTime();
    }

    /**
     * Keeps the clock time and moves it onto the base date; a midnight value then equals the base
     * instant.
     */
    public static Date timePart(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Times.base_year, Times.base_month, Times.base_day);
        return c.getTime();
    }

    /**
     * Dates on or before the base date, such as time-only values, count as having no date, as does
     * null.
     */
    public static boolean isDateSpecified(Date d) {
        return (d != null) && datePart(d).after(times_base_date);
    }

    /**
     * Because timePart of midnight equals the base instant, a midnight value counts as having no
     * time.
     */
    public static boolean isTimeSpecified(Date d) {
        return (d != null) && timePart(d).after(times_base_date);
    }

    /**
     * Counts the calendar weeks the span touches. With Sunday as first day, Wednesday to the
     * following Tuesday is 7 days: offset is 4, (7-4)/7 is 0 plus 1 for the remainder, plus 1 for
     * the partial first week, giving 2.
     */
    public static int diffWeeksInclusive(Date start, Date end) { // partial weeks at either end count as whole weeks
        int days = diffDatesInclusive(start, end);

        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);

        // Days from start up to the next first day of the week; 0 when start is itself the first
        // day.
        int offset = s.getFirstDayOfWeek() - s.get(Calendar.DAY_OF_WEEK);
        if (offset < 0) {
            offset += 7;    // days until the start of the next week
        }

        int weeks = ((days - offset) / 7);
        if (((days - offset) % 7) > 0) {
            weeks++;
        }

        if (offset > 0) {
            weeks++;
        }
        return weeks;
    }

        /**
         * Calendar is lenient, so out-of-range parts roll over, e.g. 0 hours and 90 minutes gives
         * 01:30 on the base date.
         */
        public static Date parseTimeLength(int hours, int minutes, int seconds) throws NumberFormatException {
        Calendar c = Calendar.getInstance();
        clearTime(c);
        c.set(Times.base_year, Times.base_month, Times.base_day, hours, minutes, seconds);
        return c.getTime();
    }

    /**
     * Accepts only "HH:mm:ss" text and rethrows ParseException as NumberFormatException so callers
     * handle one exception type.
     */
    public static Date parseTimeLength(String time_string) throws NumberFormatException {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date now = Times.times_base_date;

        try {
                      now = formatter.parse(time_string);
            } catch (ParseException ex) {
                throw new NumberFormatException(ex.getMessage());
            }

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        // SimpleDateFormat gives a time-only parse the epoch day, so the date is moved to the base
        // date to match other time-only values.
        c.set(Times.base_year, Times.base_month, Times.base_day);
        return c.getTime();
    }

    public static String convert2DDHHMM(int duration_minutes){
        return convert2DDHHMMMultilingual(duration_minutes, null);
    }

  /**
   * Splits minutes into days, hours and minutes and joins only non-zero parts. 1505 gives 1 day
   * (1440), then 65 left is 1 hour and 5 minutes: "1 day 1 hour 5 minutes". A null locale uses
   * English words, otherwise the resource keys.
   */
  public static String convert2DDHHMMMultilingual(int duration_minutes, Locale locale){
    String result = "";
    String day_text, hour_text, minute_text;
    int days = 0, hours = 0, mins = 0;

    days = duration_minutes /  Times.minutes_per_day;
    duration_minutes = duration_minutes % Times.minutes_per_day;
    hours = duration_minutes / Times.minutes_per_hour;
    mins = duration_minutes % Times.minutes_per_hour;

    if(days >0 ) {
      day_text = days > 1 ? "days" : "day";
      if (locale != null) {
        day_text = StaticResourceUtil.getResource(days > 1 ? "common.days" : "common.day", locale);
      }
      result += (days + " " + day_text + " ");
    }

    if(hours >0 ) {
      hour_text = hours > 1 ? "hours" : "hour";
      if (locale != null) {
        hour_text = StaticResourceUtil.getResource(hours > 1 ? "common.hours" : "common.hour", locale);
      }
      result += (hours + " " + hour_text + " ");
    }

    if(mins >0 ) {
      minute_text = mins > 1 ? "minutes" : "minute";
      if (locale != null) {
        minute_text = StaticResourceUtil.getResource(mins > 1 ? "common.minutes" : "common.minute", locale);
      }
      result += (mins + " " + minute_text + " ");
    }
    // Drops the trailing space; zero or negative input leaves every part empty and yields "0
    // minute(s)".
    return result.length() > 0 ? result.substring(0, result.length() - 1) : "0 minute(s)";
  }

    /**
     * Formats as 24-hour "HH:mm:ss"; null gives the empty string.
     */
    public static String getTimeLength(Date date) {
       if (date == null){
           return "";
       }
       SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

       return formatter.format(date);
    }
    /**
     * Tries the three DateFormatType patterns, then the JVM's short, medium and long date styles,
     * returning the first that parses; parse(String) succeeds when a leading part matches, so
     * trailing text is ignored. Null or empty gives null, and failure of all of them throws
     * NumberFormatException carrying the long style's message.
     */
    public static Date parseDate(String d) throws NumberFormatException
        {
        if (d == null){
            return null;
        }
                if (d.length() == 0){
                    return null;
                }

               for(Times.DateFormatType ftype : Times.DateFormatType.values()) {
                          try {
                                return ftype.format().parse(d);
                              } catch (ParseException ex) {}
        }
        DateFormat df = null;
        try {
                   df = DateFormat.getDateInstance(DateFormat.SHORT);
                   return df.parse(d);
                } catch (ParseException ex) {}

        try {
                   df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                   return df.parse(d);
                } catch (ParseException ex) {}

        try {
                   df = DateFormat.getDateInstance(DateFormat.LONG);
                   return df.parse(d);
                } catch (ParseException ex) {
                        throw new NumberFormatException(ex.getMessage());
                    }
    }

    /**
     * Swallows parse failure and returns default_value for null, empty or unparseable text.
     */
    public static Date parseDate(String d, Date default_value) {
        Date date = null;
        try {
            date = Times.parseDate(d);
            } catch (NumberFormatException e) {
            }
        if (date == null){
        return default_value;
        }
        return date;
        }

	/**
	 * The given format is tried first; on failure parseDate runs and may still throw
	 * NumberFormatException.
	 */
	public static Date parseDate(String d, DateFormat format, Date default_value) throws NumberFormatException {
		if (d == null){
			return default_value;
		}

		if (d.length() == 0){
			return default_value;
		}

        try {
            return format.parse(d);
        } catch (ParseException ex) {
            return Times.parseDate(d);
        }

	}

    /**
     * Tries "h:mma" (e.g. "2:30PM"), then each TimeFormatType; parse with a ParsePosition returns
     * null on failure instead of throwing. "14:05" fails both 12-hour patterns at the missing
     * AM/PM marker and parses as "H:mm". A result is moved onto the base date; nothing parsed
     * gives default_value.
     */
    public static Date parseTime(String t, Date default_value) {
        if (t == null){
            return default_value;
        }
        if (t.length() == 0){
            return default_value;
                }

        Date date = null, time = null;

        try {
                        SimpleDateFormat sdf = new SimpleDateFormat("h:mma");
                        time = sdf.parse(t, new ParsePosition(0));

        } catch (Exception e) {
        }


        if(time == null) {
            // The formats are tried in order and the first that parses wins.
            for (Times.TimeFormatType ftype : Times.TimeFormatType.values()) {
                try {
                    time = ftype.format().parse(t, new ParsePosition(0));
                } catch (Exception e) {
                }
                if (time != null)
                    break;
            }
        }


        if (time != null) {
           Calendar c = Calendar.getInstance();
           c.setTime(time);

           // Moves the parsed time from the epoch day onto the base date so isTimeSpecified and
           // formatDateTime read it as time-only.
           c.set(Times.base_year, Times.base_month, Times.base_day);
           date = c.getTime();
        }
        if (date == null) {
            return default_value;
        }
        return date;
    }

    public static String getDisplayDayOfWeek(Date date){
        return getDisplayDayOfWeek(date, false);
    }

    /**
     * Names come from WeekDay, which fixed them in the JVM default locale when it loaded.
     */
    public static String getDisplayDayOfWeek(Date date, boolean full_name){
        Times.WeekDay wd = Times.getWeekDay(date);
        return full_name ? wd.fullName() : wd.shortName();
    }

    /**
     * Indexes values() by DAY_OF_WEEK, which works because WeekDay ordinals equal Calendar day
     * numbers.
     */
    public static Times.WeekDay getWeekDay(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int week_day = cal.get(Calendar.DAY_OF_WEEK);
        return Times.WeekDay.values()[week_day];
    }

    public static int getDayOfWeek(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Uses the current time pattern with spaces removed in US locale, lowercased, e.g. "2:05pm"
     * under the 12-hour pattern; it also resets the time template through setTimeFormat24hrFrCa.
     */
    public static String getTimeOfDay(Date date) {
        SimpleDateFormat format_24 = timeFormatWithoutSpace(Locale.US);
        String tod = format_24.format(date).toLowerCase();

        return tod;
    }

    public static String formatDateTime(Date date) {
        return formatDateTime(date, "--");
    }

    /**
     * Picks the pattern by which parts count as specified: a date at midnight prints the date
     * only, a time on the base date prints the time only, and the base date at midnight gives
     * default_value.
     */
    public static String formatDateTime(Date date, String default_value) {
        if (date == null) {
            return default_value;
        } else {
            Date date_part = datePart(date);
            Date time_part = timePart(date);

            if (date_part.after(times_base_date)) { // specified date
                if (time_part.after(Times.baseDate())) { // specified time
                    return dateTimeFormat().format(date);
                } else { // no specified time
                    return dateFormat().format(date);
                }
            } else { // no specified date
                if (time_part.after(times_base_date)) { // specified time
                    return timeFormat().format(date);
                } else { // no specified date or time
                    return default_value;
                }
            }
        }
    }

        /**
         * Splits a span into whole years, then whole months, then whole weeks, dropping leftover
         * days. 20 Jan to 15 Mar of the same year: years 0, months 2 overshoots to 20 Mar so
         * becomes 1 (s at 20 Feb), and 23 days remain in a common year, giving {0, 1, 3}.
         */
        public static int[] getDiffs(Date start, Date end){
        int[] results = {0, 0, 0};
        Calendar s = specificCalendar(start);
        Calendar e = specificCalendar(end);

        int years = e.get(Calendar.YEAR) - s.get(Calendar.YEAR);
        s.add(Calendar.YEAR, years);
        // Adding the year difference can pass end when end's month and day come earlier, so one
        // year is taken back.
        if (s.compareTo(e) > 0) {
            years--;
            s.add(Calendar.YEAR, -1);
        }

        int months = (e.get(Calendar.YEAR)*12 + e.get(Calendar.MONTH)) - (s.get(Calendar.YEAR)*12 + s.get(Calendar.MONTH));
        s.add(Calendar.MONTH, months);
        if (s.compareTo(e) > 0) {
            months--;
            s.add(Calendar.MONTH, -1);
        }

        // diffTimes measures wall-clock time, so a DST change inside the span does not shorten the
        // week count.
        int weeks = (int)(diffTimes(s, e) / millis_per_day/7);

        results[0] = years;
        results[1] = months;
        results[2] = weeks;

        return results;

    }

    /**
     * Compares calendar days with today(), which honours the override date and offset.
     */
    public static boolean isToday(Calendar cal) {
        return diffDates(new Date(cal.getTime().getTime()), Times.today()) == 0;
    }

    /**
     * Subtracting DAY_OF_WEEK days (1 to 7) lands on the Saturday before each week, so weeks run
     * Sunday to Saturday whatever the locale's first day; a Wednesday steps back 4 days.
     */
    public static boolean isCurrentWeek(Calendar cal) {
        Calendar c = currentCalendar();
        Date this_week_start = Times.addDate(c.getTime(), -c.get(Calendar.DAY_OF_WEEK));
        Date cal_week_start = addDate(cal.getTime(), -cal.get(Calendar.DAY_OF_WEEK));

        return Times.diffDates(this_week_start, cal_week_start) == 0;
    }

    /**
     * Returns true when range 1's start or end lies inside range 2, or range 2 lies within range
     * 1, with both ends inclusive; any null bound gives false.
     */
    public static boolean dateRangesIntersect(Date range1_start, Date range1_end, Date range2_start, Date range2_end) {
        if ((range1_start == null) || (range1_end == null) || (range2_start == null) || (range2_end == null)) {
            return false;
        }

        return ((range1_start.getTime() >= range2_start.getTime()) && (range1_start.getTime() <= range2_end.getTime())) || ((range1_end.getTime() >= range2_start.getTime()) && (range1_end.getTime() <= range2_end.getTime())) || ((range2_start.getTime() >= range1_start.getTime())
        && (range2_end.getTime() <= range1_end.getTime()));
    }

    /**
     * Requires all three values to carry a real date, so time-only values give false; both bounds
     * are inclusive.
     */
    public static boolean intersect(Date check_date, Date range_start, Date range_end) {
        if (! isDateSpecified(check_date) || ! isDateSpecified(range_start) || ! isDateSpecified(range_end)) {
            return false;
        }

        return ((check_date.getTime() >= range_start.getTime()) && (check_date.getTime() <= range_end.getTime()));
    }

    /**
     * Milliseconds are not checked, so 00:00:00.500 still counts as midnight; isWholeHour likewise
     * ignores them and the hour.
     */
    public static boolean isMidnight(Calendar cal) {
        if ((cal.get(Calendar.HOUR_OF_DAY) == 0) && (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMidnight(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return isMidnight(cal);
    }

    public static boolean isWholeHour(Calendar cal) {
        if ((cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isWholeHour(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return isWholeHour(cal);
    }

    /**
     * Counts weeks from the first first-day-of-week on or after 1 Jan 1990, returning 0 before it.
     * Full weeks of every earlier year are summed, then c's own week number is added. It sets c's
     * minimal days in first week to 7, changing the caller's calendar.
     */
    public static int numberOfWeeks(Calendar c)
  {
    Calendar base = Calendar.getInstance();
    base.set(1990,0,1);
    while(base.get(Calendar.DAY_OF_WEEK)!=base.getFirstDayOfWeek())
      base.add(Calendar.DAY_OF_YEAR, 1);
    if(c.before(base))
      return 0;
    int weeks = 0;
    Calendar cal = Calendar.getInstance();
    // With 7 minimal days, week 1 of a year is its first full week, so getActualMaximum counts
    // only weeks that begin in that year.
    cal.setMinimalDaysInFirstWeek(7);
    for(int i=1990; i<c.get(Calendar.YEAR); i++)
    {

      cal.set(i, 0, 1, 0, 0, 0);
      weeks += cal.getActualMaximum(Calendar.WEEK_OF_YEAR);
    }
    c.setMinimalDaysInFirstWeek(7);
    // Early January days still in the previous year's last week report week 52 or 53; that week
    // was already summed, so they add nothing.
    if(c.get(Calendar.MONTH) != 0 || c.get(Calendar.WEEK_OF_YEAR) < 52)
      weeks += c.get(Calendar.WEEK_OF_YEAR);
    return weeks;
  }

  /**
   * Inverse of numberOfWeeks: week 1 is the first first-day-of-week on or after 1 Jan 1990 at
   * midnight, and each further week adds seven days.
   */
  public static Calendar getDateFromNumberOfWeeks(int num_weeks)
  {
    Calendar c = Calendar.getInstance();
    c.setMinimalDaysInFirstWeek(7);
    c.set(1990,0,1,0,0,0);
    while(c.get(Calendar.DAY_OF_WEEK)!=c.getFirstDayOfWeek())
      c.add(Calendar.DAY_OF_YEAR, 1);
    c.add(Calendar.WEEK_OF_YEAR, num_weeks - 1);
    return c;
  }

  /**
   * Copies fields one by one, leaving the XML timezone undefined; any failure, such as no
   * DatatypeFactory available, returns null.
   */
  public static XMLGregorianCalendar getXMLGregorianCalendar(Calendar c)
    {
            try {
            DatatypeFactory dtf = DatatypeFactory.newInstance();
            XMLGregorianCalendar xgc = dtf.newXMLGregorianCalendar();
            xgc.setYear(c.get(Calendar.YEAR));
            xgc.setDay(c.get(Calendar.DAY_OF_MONTH));
            // XML months run 1 to 12 while Calendar months run 0 to 11.
            xgc.setMonth(c.get(Calendar.MONTH) + 1);
            xgc.setHour(c.get(Calendar.HOUR_OF_DAY));
            xgc.setMinute(c.get(Calendar.MINUTE));
            xgc.setSecond(c.get(Calendar.SECOND));
            xgc.setMillisecond(c.get(Calendar.MILLISECOND));
            return xgc;
                } catch (Exception e) {
                        return null;
                }
        }

  /**
   * Moves by a calendar day and keeps the wall-clock time; a null date starts from today.
   */
  public static Date theDayAfter(Date date) {
    Calendar c = Times.specificCalendar(date);
    c.add(Calendar.DAY_OF_YEAR, 1);
    return c.getTime();
    }

  public static Date theDayBefore(Date date) {
    Calendar c = Times.specificCalendar(date);
    c.add(Calendar.DAY_OF_YEAR, -1);
    return c.getTime();
    }

  /**
   * Minutes from date to the same clock time next day: normally 1440, but 1380 or 1500 across a
   * one-hour DST change; null gives 1440.
   */
  public static int durationOfDayInMinute(Date date) {
    if(date==null) return 24*60;
    return Times.durationInMinute(date, theDayAfter(date));
    }

  /**
   * Integer division truncates toward zero, so a partial minute is dropped.
   */
  public static int durationInMinute(Date start, Date end)
    {
    return (int)((end.getTime() - start.getTime())/millis_per_minute);
    }

  public static Date theDurationAfter(Date date, int minute) {
    Calendar c = Times.specificCalendar(date);
    c.add(Calendar.MINUTE, minute);
    return c.getTime();
    }

    /**
     * Builds text such as "Jan 1-3, 7, Feb 4, Y" for days 1, 2, 3 and 7 of January and 4 of
     * February of year Y. Years and months ascend, runs of consecutive days collapse to ranges,
     * and month names follow the default locale; null or empty input gives "".
     */
    public static String summaryOfDatePortion(List<Date> dates) {
        String result = "";
        if (CollectionUtils.isEmpty(dates)) {
            return result;
        }
        // distinct removes equal instants only; two times on the same day both remain but set the
        // same day bit later.
        dates = dates.stream().distinct().sorted().collect(Collectors.toList());
        TreeMap<Integer, TreeMap<Integer, List<Date>>> group = groupingByYearMonth(dates);
        result = getComplexSummary(group);
        return result;
    }

    /**
     * TreeMaps keep years and months ascending; months are stored 1-based. One Calendar is reused,
     * which relies on forEach over a sequential list.
     */
    private static TreeMap<Integer, TreeMap<Integer, List<Date>>> groupingByYearMonth(List<Date> dates) {
        TreeMap<Integer, TreeMap<Integer, List<Date>>> group = new TreeMap<Integer, TreeMap<Integer, List<Date>>>();
        Calendar calendar = Calendar.getInstance();
        dates.forEach(p -> {
            calendar.setTime(p);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            if ( !group.containsKey(year)) {
                group.put(year, new TreeMap<Integer, List<Date>>());
            }

            if ( !group.get(year).containsKey(month)) {
                group.get(year).put(month, new ArrayList<Date>());
            }

            group.get(year).get(month).add(p);
        });
        return group;
    }

    private static String getComplexSummary(TreeMap<Integer, TreeMap<Integer, List<Date>>> group) {
        String summary = "";
        Set<Integer> group_set = group.keySet();
        Iterator<Integer> group_iter = group_set.iterator();
        while (group_iter.hasNext()) {
            Integer year = group_iter.next();
            TreeMap<Integer, List<Date>> month_hash_map = group.get(year);
            String yearSummary = getYearSummary(month_hash_map);
            yearSummary += ", " + year;
            if ( !summary.isEmpty()) {
                summary += ", ";
            }

            summary += yearSummary;
        }

        return summary;
    }

    private static String getYearSummary(TreeMap<Integer, List<Date>> month_hash_map) {
        String yearSummary = "";
        Set<Integer> month_set = month_hash_map.keySet();
        Iterator<Integer> month_iter = month_set.iterator();
        while (month_iter.hasNext()) {
            Integer month = month_iter.next();
            List<Date> month_dates = month_hash_map.get(month);
            String monthSummary = getMonthSummary(month_dates);
            if ( !yearSummary.isEmpty()) {
                yearSummary += ", ";
            }

            yearSummary += monthSummary;
        }

        return yearSummary;
    }

    /**
     * Index 0 is the 1st, so index is day of month minus 1.
     */
    private static boolean[] getBitmapOfMonth(List<Date> month_dates) {
        Calendar calendar = Calendar.getInstance();
        boolean[] bitMap = new boolean[31];
        month_dates.stream().forEach(p -> {
            calendar.setTime(p);
            int dateOfMonth = calendar.get(Calendar.DATE) - 1;
            bitMap[dateOfMonth] = true;
        });
        return bitMap;
    }

    /**
     * The month name comes from the first date, which is fine because every date in the list
     * shares the month.
     */
    protected static String getMonthSummary(List<Date> month_dates) {
        String monthSummary = "";
        if ( !month_dates.isEmpty()) {
            SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM");
            String monthName = sdfMonth.format(month_dates.get(0));
            boolean[] bitMap = getBitmapOfMonth(month_dates);
            TreeMap<Integer, List<Integer>> blocks = groupingByContinuousBlocks(bitMap);
            String dates_summary = getDatesSummaryInSameMonth(blocks);
            monthSummary += monthName + " " + dates_summary;
        }

        return monthSummary;
    }

    /*bitMap: bitMap of a month, TRUE means the date is existing,
     *  FALSE means it is not existing
     * return results desc:
     *  <first item index, [the indexes of items that are continuous with the first item]>
     */
    protected static TreeMap<Integer, List<Integer>> groupingByContinuousBlocks(boolean[] bitMap) {
        // A block opens at index 0 or wherever the previous day is absent, and each present day
        // joins the latest block. Days 1, 2, 3 and 7 (indexes 0, 1, 2, 6) give {0: [0, 1, 2], 6:
        // [6]}.
        int the_first_item_of_block = 0;
        TreeMap<Integer, List<Integer>> blocks = new TreeMap<Integer, List<Integer>>();
        for (int index = 0; index < bitMap.length; index++) {
            if (bitMap[index] && !blocks.containsKey(index)) {
                if (index == 0) {
                    blocks.put(index, new ArrayList<Integer>());
                    the_first_item_of_block = index;
                } else if ((index > 0) && (!bitMap[index - 1])) {
                    blocks.put(index, new ArrayList<Integer>());
                    the_first_item_of_block = index;
                }
            }
            if (bitMap[index]) {
                blocks.get(the_first_item_of_block).add(index);
            }
        }

        return blocks;
    }

    /**
     * A one-day block prints its day, a longer one prints first-last, converting indexes back to
     * 1-based days.
     */
    protected static String getDatesSummaryInSameMonth(TreeMap<Integer, List<Integer>> blocks) {
        Set<Integer> keySet = blocks.keySet();
        Iterator<Integer> iter = keySet.iterator();
        String dates_summary = "";
        while (iter.hasNext()) {
            Integer key = iter.next();
            List<Integer> list = blocks.get(key);
            if ( !dates_summary.isEmpty()) {
                dates_summary += ", ";
            }
            if (list.size() == 1) {
                dates_summary += (list.get(0) + 1);
            } else if (list.size() > 1) {
                dates_summary += String.format("%s-%s", list.get(0) + 1, list.get(list.size() - 1) + 1);
            }
        }

        return dates_summary;
    }

    /**
     * Builds a new instance on each call from the current template with the given locale's
     * symbols; it is not cached.
     */
    public static SimpleDateFormat getDateFormat (Locale locale) {
        return convertDateTime (new SimpleDateFormat(Times.getInstance().date_format_template.toPattern(), locale), locale);
    }

    /**
     * setTimeFormat24hrFrCa runs first because it rewrites the time and date-time templates for
     * this locale before they are read.
     */
    public static SimpleDateFormat getDateTimeFormat(Locale locale) {
        Times.setTimeFormat24hrFrCa(locale);
        return convertDateTime(new SimpleDateFormat(Times.getInstance().date_time_format_template.toPattern(), locale), locale);
    }

    public static SimpleDateFormat getTimeFormat(Locale locale) {
        Times.setTimeFormat24hrFrCa(locale);
        return convertDateTime(new SimpleDateFormat(Times.getInstance().time_format_template.toPattern(), locale), locale);
    }

  /**
   * Removes spaces from the time pattern, so "h:mm a" becomes "h:mma".
   */
  public static SimpleDateFormat timeFormatWithoutSpace(Locale locale)
  {
    Times.setTimeFormat24hrFrCa(locale);
    return convertDateTime (new SimpleDateFormat(Times.getInstance().time_format_template.toPattern().replace(" ", ""), locale), locale);
  }

    public static SimpleDateFormat getLongDateFormat (Locale locale) {
        return convertDateTime (new SimpleDateFormat(Times.getInstance().long_date_format_template.toPattern(), locale), locale);

    }
    
    public static SimpleDateFormat convertDateTime(SimpleDateFormat simpleDateFormat, Locale locale) {
        return convertDateTime(simpleDateFormat, locale, LibOrgContext.getOrgContext().isEnableCanadaFrenchTimeFormat());
    }
    
    /**
     * Replaces symbols only for Canada French and Spanish (US); other locales keep theirs.
     */
    public static SimpleDateFormat convertDateTime(SimpleDateFormat simpleDateFormat, Locale locale, boolean enableCanadaFrenchTimeFormat)  {

        // getDateFormatSymbols hands back a copy, so the changed symbols take effect only through
        // the setDateFormatSymbols call below.
        DateFormatSymbols dateFormatSymbols = simpleDateFormat.getDateFormatSymbols();

        if (Locale.CANADA_FRENCH.equals(locale)) {
            dateFormatSymbols.setAmPmStrings(new String[]{"A.M.", "P.M."});
            // Month arrays hold 13 entries because Calendar has a thirteenth month slot, left
            // empty here.
            dateFormatSymbols.setMonths(new String[]{"janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août", "septembre", "octobre", "novembre", "décembre", ""});
            dateFormatSymbols.setShortMonths(new String[]{"janv.", "févr.", "mars", "avr.", "mai", "juin", "juill.", "août", "sept.", "oct.", "nov.", "déc.", ""});
            // Weekday arrays start with an empty entry so indexes match Calendar day numbers,
            // Sunday being 1.
            dateFormatSymbols.setWeekdays(new String[]{"", "dimanche", "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi"});
            dateFormatSymbols.setShortWeekdays(new String[]{"", "dim", "lun", "mar", "mer", "jeu", "ven", "sam"});
        }

        if (Locale.forLanguageTag("es-US").equals(locale)) {
            dateFormatSymbols.setAmPmStrings(new String[]{"A.M.", "P.M."});
            dateFormatSymbols.setMonths(new String[]{"Enero", "Febrero", "Marzo", "Abril", "May", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre", ""});
            dateFormatSymbols.setShortMonths(new String[]{"Ene", "Feb", "Mar", "Abr", "May", "Jun", "Jul", "Ago", "Sep", "Oct", "Nov", "Dic", ""});
            dateFormatSymbols.setWeekdays(new String[]{"", "Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado"});
            dateFormatSymbols.setShortWeekdays(new String[]{"", "Dom", "Lun", "Mar", "Mié", "Jue", "Vie", "Sáb"});
        }
                    simpleDateFormat.setDateFormatSymbols(dateFormatSymbols);
        return simpleDateFormat;

    }

    /**
     * Formats a weekday with the given locale and converted symbols; a value outside
     * Calendar.SUNDAY to Calendar.SATURDAY gives "".
     */
    public static String getWeekDayName(int val, Locale locale, boolean isShort) {
        Calendar c = Calendar.getInstance();

        switch(val)
        {
            case Calendar.SUNDAY:
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                break;

            case Calendar.MONDAY:
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                break;

            case Calendar.TUESDAY:
                c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                break;

            case Calendar.WEDNESDAY:
                c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                break;

            case Calendar.THURSDAY:
                c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                break;

            case Calendar.FRIDAY:
                c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                break;

            case Calendar.SATURDAY:
                c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                break;

            default:
                c=null;
                break;
        }

        if(c!=null) {
            if (isShort) {
                return (convertDateTime(new SimpleDateFormat("EE", locale), locale).format(c.getTime()));
            } else {
                return (convertDateTime(new SimpleDateFormat("EEEE", locale), locale).format(c.getTime()));
            }
        } else {
            return "";
        }
    }

      /**
       * Same choice as formatDateTime(Date, String), but each pattern is a locale-converted copy.
       */
      public static String formatDateTime(Date date, String default_value, Locale locale) {
      if (date == null) {
        return default_value;
      } else {
        Date date_part = datePart(date);
        Date time_part = timePart(date);

        if (date_part.after(times_base_date)) { // specified date
          if (time_part.after(Times.baseDate())) { // specified time
            return dateTimeFormat(locale).format(date);
          } else { // no specified time
            return dateFormat(locale).format(date);
          }
        } else { // no specified date
          if (time_part.after(times_base_date)) { // specified time
            return timeFormat(locale).format(date);
          } else { // no specified date or time
            return default_value;
          }
        }
      }
    }

    /**
     * Tries the three date patterns and skips results that are not after the base date; when none
     * yields a real date it returns baseDate(), so callers get the "no date" value rather than
     * null.
     */
    public static Date formatDate(String answer) {
        for (int i = 0; i < Times.DateFormatType.values().length; i++) {
            try {
                SimpleDateFormat dateFormat = Times.DateFormatType.values()[i].format();
                Date date = dateFormat.parse(answer);
                if (! Times.isDateSpecified(date)) {
                    continue;
                } else {
                    return date;
                }
            } catch (ParseException e) {
            }
        }
        return Times.baseDate();
    }

    /**
     * The parsed time keeps the epoch day rather than moving onto the base date; if nothing
     * parses, baseDate() is returned.
     */
    public static Date formatTime(String answer) {
        List<SimpleDateFormat> collect = Arrays.stream(TimeFormatType.values()).map(Times.TimeFormatType::format).collect(Collectors.toList());
        // The 24-hour Canada French pattern is tried last, through a copy of the shared one.
        collect.add((SimpleDateFormat) TIME_FORMAT_24HR_FR_CA.clone());
        for (int i = 0; i < collect.size(); i++) {
            try {
                SimpleDateFormat dateFormat = collect.get(i);
                return dateFormat.parse(answer);

            } catch (ParseException e) {
             
            }
        }
        return Times.baseDate();
    }
    
    /**
     * Sets the org-wide Canada French flag, then both types; a null type is ignored by its setter.
     */
    public static void setConfigForCUI(boolean enableFrenchTimeFormat, DateFormatType dtype, TimeFormatType ftype) {
        LibOrgContext.getOrgContext().setEnableCanadaFrenchTimeFormat(enableFrenchTimeFormat);
        setDateFormatType(dtype);
        setTimeFormatType(ftype);
    }

    /**
     * A fresh empty ThreadLocal; swapping one in is how setters make every thread rebuild its
     * cached format from the new template.
     */
    private static ThreadLocal<SimpleDateFormat> createNewFormatThreadLocal() {
        return new ThreadLocal<SimpleDateFormat>();
    }

        /**
         * Returns the thread's cached instance itself, so a caller that changes it (zone,
         * leniency) affects later calls on that thread; the locale variants clone it first.
         */
        public static SimpleDateFormat dateFormat()
    {
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.date_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().date_format_template.toPattern());
            times.date_formats.set(sdf);
        }
        return sdf;
    }

     /**
      * Clones before converting so localized symbols do not leak into the thread cache.
      */
     public static SimpleDateFormat dateFormat(Locale locale)
    {
        return convertDateTime((SimpleDateFormat) Times.dateFormat().clone(), locale);
    }

    public static SimpleDateFormat longDateFormat()
    {
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.long_date_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().long_date_format_template.toPattern());
            times.long_date_formats.set(sdf);
        }
        return sdf;
    }

    public static SimpleDateFormat longDateFormat(Locale locale)
    {
        return convertDateTime((SimpleDateFormat) Times.longDateFormat().clone(), locale);
    }

       public static SimpleDateFormat monthFormat()
    {
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.month_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().month_format_template.toPattern());
            times.month_formats.set(sdf);
        }
        return sdf;
    }

    public static SimpleDateFormat longMonthFormat()
    {
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.long_month_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().long_month_format_template.toPattern());
            times.long_month_formats.set(sdf);
        }
        return sdf;
    }

    public static SimpleDateFormat monthDateFormat(Locale locale)
    {
        return convertDateTime((SimpleDateFormat) Times.monthDateFormat().clone(), locale);
    }
    
    public static SimpleDateFormat monthDateFormat() {
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.month_date_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().month_date_format_template.toPattern());
            times.month_date_formats.set(sdf);
        }
        return sdf;
    }

    public static SimpleDateFormat longMonthDateFormat(Locale locale)
    {
        return convertDateTime((SimpleDateFormat) Times.longMonthDateFormat().clone(), locale); 
    }
    
    public static SimpleDateFormat longMonthDateFormat()
    {
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.long_month_date_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().long_month_date_format_template.toPattern());
            times.long_month_date_formats.set(sdf);
        }
        return sdf;
    }

    /**
     * setTimeFormat24hrFrCa always calls updateDateTime, which replaces this ThreadLocal, so the
     * cached copy is rebuilt on each call; the clone keeps locale symbols off the cache.
     */
    public static SimpleDateFormat monthDateTimeFormat(Locale locale)
    {
        setTimeFormat24hrFrCa(locale);

        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.month_date_time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().month_date_time_format_template.toPattern());
            times.month_date_time_formats.set(sdf);
        }
        return convertDateTime((SimpleDateFormat) sdf.clone(), locale);
    }
    
    /**
     * Passing Locale.US restores the selected time pattern, undoing any earlier Canada French
     * swap.
     */
    public static SimpleDateFormat monthDateTimeFormat()
    {
        setTimeFormat24hrFrCa(Locale.US);

        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.month_date_time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().month_date_time_format_template.toPattern());
            times.month_date_time_formats.set(sdf);
        }
        return sdf;
    }

    public static SimpleDateFormat dateTimeFormat()
    {
        setTimeFormat24hrFrCa(Locale.US);

        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.date_time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().date_time_format_template.toPattern());
            times.date_time_formats.set(sdf);
        }
        return sdf;
    }

    public static SimpleDateFormat dateTimeFormat(Locale locale)
    {
        setTimeFormat24hrFrCa(locale);
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.date_time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().date_time_format_template.toPattern());
            times.date_time_formats.set(sdf);
        }
        return convertDateTime((SimpleDateFormat) sdf.clone(), locale);
    }

        public static SimpleDateFormat longDateTimeFormat(Locale locale)
    {
        setTimeFormat24hrFrCa(locale);
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.long_date_time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().long_date_time_format_template.toPattern());
            times.long_date_time_formats.set(sdf);
        }
        return convertDateTime((SimpleDateFormat) sdf.clone(), locale);
    }

    public static SimpleDateFormat longDateTimeFormat()
    {
        setTimeFormat24hrFrCa(Locale.US);
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.long_date_time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().long_date_time_format_template.toPattern());
            times.long_date_time_formats.set(sdf);
        }
        return sdf;
    }

    public static SimpleDateFormat timeFormat(Locale locale)
    {
        setTimeFormat24hrFrCa(locale);
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().time_format_template.toPattern());
            times.time_formats.set(sdf);
        }
        return convertDateTime((SimpleDateFormat) sdf.clone(), locale);
    }

    public static SimpleDateFormat timeFormat()
    {
        setTimeFormat24hrFrCa(Locale.US);
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().time_format_template.toPattern());
            times.time_formats.set(sdf);
        }
        return sdf;
    }

    /**
     * Its template is not rebuilt by updateDateTime, so the setTimeFormat24hrFrCa call does not
     * change this pattern.
     */
    public static SimpleDateFormat flexDateTimeFormat(Locale locale)
    {
        setTimeFormat24hrFrCa(locale);
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.flex_date_time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().flex_date_time_format_template.toPattern());
            times.flex_date_time_formats.set(sdf);
        }
        return convertDateTime( (SimpleDateFormat) sdf.clone(), locale);
    }

    public static SimpleDateFormat flexDateTimeFormat()
    {
        setTimeFormat24hrFrCa(Locale.US);
        Times times = Times.getInstance();
        SimpleDateFormat sdf = times.flex_date_time_formats.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(Times.getInstance().flex_date_time_format_template.toPattern());
            times.flex_date_time_formats.set(sdf);
        }
        return sdf;
    }

    /**
     * Replaces all six date templates with clones from ftype and gives each a fresh ThreadLocal,
     * then updateDateTime rebuilds the combined date-time templates; a null ftype changes nothing.
     */
    public static void setDateFormatType(DateFormatType ftype)
    {
        if(ftype != null)
        {
            Times times = Times.getInstance();
            times.date_format_template = ftype.format();
            times.date_formats = createNewFormatThreadLocal();
            times.long_date_format_template = ftype.longFormat();
            times.long_date_formats = createNewFormatThreadLocal();
            times.month_format_template = ftype.monthFormat();
            times.month_formats = createNewFormatThreadLocal();
            times.long_month_format_template = ftype.longMonthFormat();
            times.long_month_formats = createNewFormatThreadLocal();
            times.month_date_format_template = ftype.monthDateFormat();
            times.month_date_formats = createNewFormatThreadLocal();
            times.long_month_date_format_template = ftype.longMonthDateFormat();
            times.long_month_date_formats = createNewFormatThreadLocal();
            times.updateDateTime();
        }
    }

    /**
     * Sets both the active template and selected_time_format so setTimeFormat24hrFrCa can restore
     * the choice later.
     */
    public static void setTimeFormatType(TimeFormatType ftype)
    {
        if(ftype != null)
        {
            Times times = Times.getInstance();
            times.time_format_template = ftype.format();
            times.time_formats = createNewFormatThreadLocal();
            times.selected_time_format = ftype.format();
            times.updateDateTime();
        }
    }

    /**
     * The French 24-hour pattern is used only when the flag is on, the locale is Canada French and
     * the chosen format equals a copy of the 24-hour one; in every other case the chosen format
     * returns. Both branches drop the cached time formats and rebuild the combined templates.
     */
    public static void setTimeFormat24hrFrCa(Locale locale) {
        Times times = Times.getInstance();
        if (LibOrgContext.getOrgContext().isEnableCanadaFrenchTimeFormat() && Locale.CANADA_FRENCH.equals(locale)
                && times.selected_time_format.equals(TimeFormatType.time_format_24hr.format())) {
            times.time_format_template = TIME_FORMAT_24HR_FR_CA;
            times.time_formats = createNewFormatThreadLocal();
            times.updateDateTime();
        } else {
            times.time_format_template = times.selected_time_format;
            times.time_formats = createNewFormatThreadLocal();
            times.updateDateTime();
        }
    }

    /**
     * Each combined pattern is the part's pattern, a space, then the time pattern, e.g. "MMM d,
     * yyyy" and "h:mm a" give "MMM d, yyyy h:mm a"; fresh ThreadLocals make threads rebuild them.
     */
    private void updateDateTime()
    {
        this.date_time_format_template = new SimpleDateFormat(this.date_format_template.toPattern() + " " + this.time_format_template.toPattern());
        this.date_time_formats = createNewFormatThreadLocal();
        this.long_date_time_format_template = new SimpleDateFormat(this.long_date_format_template.toPattern() + " " + this.time_format_template.toPattern());
        this.long_date_time_formats = createNewFormatThreadLocal();
        this.month_date_time_format_template = new SimpleDateFormat(this.month_date_format_template.toPattern() + " " + this.time_format_template.toPattern());
        this.month_date_time_formats = createNewFormatThreadLocal();
    }
    
    /**
     * An independent instance with the current date pattern that the caller may change without
     * touching the cached one.
     */
    public static DateFormat getNewDateFormat() {
        return new SimpleDateFormat(Times.dateFormat().toPattern());
    }

  /**
   * Omits the year when date falls in the current, possibly overridden, year; both getters reset
   * the time template to the selected one.
   */
  public static String formatRecentlyDateTime(Date date)
  {
    Calendar dc = Times.specificCalendar(date);
    Calendar cur = Times.currentCalendar();

    SimpleDateFormat format = null;
    if(dc.get(Calendar.YEAR)==cur.get(Calendar.YEAR)) //this year
    {
      format = Times.monthDateTimeFormat();
    } else {
      format = Times.dateTimeFormat();
    }
    return format.format(date);
  }

    /**
     * Acts only when input is outside DST but the hour before it is inside, which happens just
     * after DST ends; the time is then rebuilt from midnight by adding the original hour and
     * minute, and true is returned.
     */
    public static boolean dstTimeFix(Calendar input) { // re-applies hour and minute when the hour before input lies in DST and input does not
        // DST_OFFSET is in milliseconds; converting to minutes only matters for the zero test
        // below.
        int dst_offset = (int) (input.get(Calendar.DST_OFFSET) / millis_per_minute);

        if (dst_offset == 0) {
            Calendar dst_hour_before = ((Calendar) input.clone());
            dst_hour_before.add(Calendar.HOUR_OF_DAY, -1);

            if (dst_hour_before.get(Calendar.DST_OFFSET) != 0) {
                // we have a hr that's out-of-range - fix it
                int h = input.get(Calendar.HOUR_OF_DAY);
                int m = input.get(Calendar.MINUTE);

                // Adding hours and minutes from midnight makes the calendar resolve the clock
                // reading by elapsed time from the start of the day.
                Times.clearTime(input);
                input.add(Calendar.HOUR_OF_DAY, h);
                input.add(Calendar.MINUTE, m);
                return true;
            } else {
                // we have a nice safe hour for a change
                return false;
            }
        } else {
            // we have a nice DST valid hr for a change
            return false;
        }
    }

  /**
   * Returns the last second of toDate's day (toDate plus 24 hours minus one second) adjusted for
   * DST; a null bound gives baseDate(). With no DST change, a toDate at midnight yields 23:59:59
   * of the same day.
   */
  public static Date adjustForDSTChanges(Date fromDate, Date toDate) {
    if (fromDate == null || toDate == null) {
      return Times.baseDate();
    } else {
      GregorianCalendar fromCal = new GregorianCalendar();
      fromCal.setTime(fromDate);

      GregorianCalendar toCal = new GregorianCalendar();
      toCal.setTime(toDate);

      //save off the original toDate
      int _toDate = toCal.get(Calendar.DATE);

      //goto next day and subtract 1 second
      toCal.add(Calendar.HOUR_OF_DAY, 24);
      // With the hour added above, this gives the end of the day when toDate is at midnight; other
      // clock times carry through.
      toCal.add(Calendar.SECOND, -1);
      boolean modifyFlag = false;

      //first, let's adjust for if a new DST period begins or ends in the future.
      if (fromCal.get(Calendar.DATE) == _toDate) {
        TimeZone tz = toCal.getTimeZone();
        if (!tz.inDaylightTime(fromDate) && tz.inDaylightTime(toCal.getTime())) {
          // modifyFlag records this shift so adjustForDaylightTimeChanges does not apply the
          // savings a second time.
          toCal.add(Calendar.MILLISECOND, -(tz.getDSTSavings()));
          modifyFlag = true;
        }
        if (tz.inDaylightTime(fromDate) && !tz.inDaylightTime(toCal.getTime())) {
          toCal.add(Calendar.MILLISECOND, (tz.getDSTSavings()));
          modifyFlag = true;
        }
      }
      adjustForDaylightTimeChanges(toCal, toDate, modifyFlag);
      return toCal.getTime();
    }
  }

  //Purpose: Check if currently in DST and should add back in the offset, or if currently not in DST but should subtract the DST offset.
  protected static void adjustForDaylightTimeChanges(GregorianCalendar toCal, Date toDate, boolean modifyFlag) {
    // Uses the default zone, taken from a fresh GregorianCalendar; the savings are shifted when
    // toDate and the computed end differ in DST state and the first pass made no change.
    GregorianCalendar initialToCal = new GregorianCalendar();
    initialToCal.setTime(toDate);
    TimeZone tz = initialToCal.getTimeZone();

    if (!tz.inDaylightTime(initialToCal.getTime()) && tz.inDaylightTime(toCal.getTime()) && !modifyFlag) {
      // subtract the dst offset
      toCal.add(Calendar.MILLISECOND, -(tz.getDSTSavings()));
    }

    if (tz.inDaylightTime(initialToCal.getTime()) && !tz.inDaylightTime(toCal.getTime()) && !modifyFlag) {
      // x = x + dstOffset
      toCal.add(Calendar.MILLISECOND, (tz.getDSTSavings()));
    }
  }

  /**
   * Exposes the active date pattern, e.g. "MMM d, yyyy" before any setDateFormatType call.
   */
  public static String getPattern() {
    return Times.getInstance().date_format_template.toPattern();
  }
}
