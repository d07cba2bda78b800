package uk.co.lannono.android;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class MathAndStringUtils
{
    /**
     * 
     * Simple static class for mathematical functions and conversions to common string formats.
     */

    public static final double     EARTH_RADIUS_KM   = 6371;                                                // in kilometres

    /*
     * [DEGREES_TO_RADIANS] is a frequently used 'mathematical constant' for this application. It is
     * based on pi and can be calculated by the following formula:
     * 
     * PI / 180.0
     * 
     * However, it is a constant so we can simply compute it all in advance.
     */
    public static final double     DEGREES_TO_RADIANS = 0.017453292519943295;
    /**
     * Computed in int arithmetic and then widened; 86,400,000 still fits in an int.
     */
    public static final long       MSEC_IN_A_DAY     = 1000 * 60 * 60 * 24;
    public static final long       MSEC_IN_AN_HOUR   = 1000 * 60 * 60;
    public static final long       MSEC_IN_A_MINUTE  = 1000 * 60;
    public static final long       BYTES_IN_A_KILOBYTE     = 1024;
    /**
     * Math.pow returns a double that is exact for these powers, so the casts give 1,048,576 and
     * 1,073,741,824.
     */
    public static final long       BYTES_IN_A_MEGABYTE      = (long) Math.pow(BYTES_IN_A_KILOBYTE, 2);
    public static final long       BYTES_IN_A_GIGABYTE      = (long) Math.pow(BYTES_IN_A_KILOBYTE, 3);

    /**
     * Shared by all callers. It drops trailing zeros, so 1536 bytes gives "1.5 KB" and 1024 gives
     * "1 KB".
     */
    private static final DecimalFormat VOLUME_FORMAT = new DecimalFormat("0.##");

    /**
     * Given a duration specified in msec format, convert it to a string of days, hours and
     * minutes.
     * 
     * @return String containing the textual representation of the time duration.
     */

    public static String getTextDurationFromMsec(long milliseconds)
    {
        // For example, 90,061,000 ms gives "1d 1h 1m". Days appear only when non-zero, so 30 s
        // gives "0h 0m".
        double minutes = Math.floor(milliseconds / 60000.0) % 60;
        double hours = Math.floor(milliseconds / 3600000.0) % 24;
        double days = Math.floor(milliseconds / 86400000.0);

        StringBuilder builder = new StringBuilder();

        if (days > 0)
        {
            builder.append(Integer.toString((int) days) + "d");
            builder.append(" ");
        }
        builder.append(Integer.toString((int) hours) + "h");
        builder.append(" ");
        builder.append(Integer.toString((int) minutes) + "m");

        return builder.toString();
    }

    /**
     * Format a number of bytes to a string of size GB, MB, KB or B depending on the total size of
     * the data used.
     * 
     * @param dataUse
     *            The amount of data used by the application.
     * @return String containing the textual representation of the data appropriately units
     */
    public static String formatDataUseToString(long dataUse)
    {
        // Units are binary (1024). Anything from 1 GB upward stays in GB, and negative values fall
        // into the bytes branch.
        String dataSize = "";

        // what's the granularity of this data? The base units are bytes.
        if (dataUse < BYTES_IN_A_KILOBYTE)
        {
            // size in bytes.
            dataSize = String.valueOf(dataUse) + " B";
        }
        else if (dataUse >= BYTES_IN_A_KILOBYTE && dataUse < BYTES_IN_A_MEGABYTE)
        {
            // size in kilobytes.
            double kilobytes = (double) dataUse / (double) BYTES_IN_A_KILOBYTE;
            dataSize = String.valueOf(VOLUME_FORMAT.format(kilobytes)) + " KB";
        }
        else if (dataUse >= BYTES_IN_A_MEGABYTE && dataUse < BYTES_IN_A_GIGABYTE)
        {
            double megaBytes = (double) dataUse / (double) BYTES_IN_A_MEGABYTE;
            dataSize = String.valueOf(VOLUME_FORMAT.format(megaBytes)) + " MB";
        }
        else
        {
            double gigaBytes = (double) dataUse / (double) BYTES_IN_A_GIGABYTE;
            dataSize = String.valueOf(VOLUME_FORMAT.format(gigaBytes)) + " GB";
        }

        return dataSize;
    }

    /**
     * Format the given currency object with the pricing amount, in the given currency, as a
     * formatted string appropriate to be displayed within the application.
     * 
     * @param currType
     *            The type of currency to display the string as.
     * @param currAmount
     *            An internationalised value for the pricing (e.g. 0.99, 1.50, etc.)
     * @return String containing the currency amount, correctly formatted.
     */
    public static String formatCurrencyAsString(CurrencyChoiceClass.CurrencyChoice currType, double currAmount)
    {
        StringBuilder sb = new StringBuilder();

        // Always two decimals with half-even rounding. Only the decimal separator is swapped, so
        // GBP 0.99 gives "£0.99".
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols dfSym = df.getDecimalFormatSymbols();
        dfSym.setDecimalSeparator(currType.getSeparator());
        df.setDecimalFormatSymbols(dfSym);

        if (currType.isLeading())
        {
            sb.append(currType.getSymbol());
        }
        sb.append(df.format(currAmount));

        if (!currType.isLeading())
        {
            // Suffix symbols are preceded by a space; prefix symbols are not.
            sb.append(" " + currType.getSymbol());
        }

        return sb.toString();
    }

    /**
     * Formats a duration period and a date in English as a string.
     * 
     * @param durationInMsec
     *            The duration period, in milliseconds.
     * @param endTimeMsec
     *            End date of the period, in milliseconds since the epoch.
     * @return String containing a formatted date/time.
     */
    public static String formatDurationAsEnglish(long durationInMsec, long endTimeMsec)
    {
        String englishDate = null;
        float figure;
        String measure;
        boolean useDate = false;

        String prefix = "in ~";

        if (durationInMsec < 90 * MSEC_IN_A_MINUTE)
        {
            // Under 90 minutes the figure is in minutes, so 60 minutes reads "in ~60 mins". The
            // singular form is used only when the rounded figure is exactly 1.
            figure = (int) Math.round((double) durationInMsec / (double) MSEC_IN_A_MINUTE);
            measure = "mins";
            if (figure == 1)
            {
                measure = "min";
            }
        }
        else if (durationInMsec < 0.8 * MSEC_IN_A_DAY)
        {
            // Hours apply below 0.8 of a day (19.2 hours). 90 minutes rounds to "in ~2 hours".
            figure = (int) Math.round((double) durationInMsec / (double) MSEC_IN_AN_HOUR);
            measure = "hours";
            if (figure == 1)
            {
                measure = "hour";
            }
        }
        else if (durationInMsec < 31 * MSEC_IN_A_DAY)
        {
            // Days apply below 31 days. 19.2 hours rounds to 1, giving "in ~1 day".
            figure = (int) Math.round((double) durationInMsec / (double) MSEC_IN_A_DAY);
            measure = "days";
            if (figure == 1)
            {
                measure = "day";
            }
        }
        else
        {
            // Only this branch uses endTimeMsec, and durationInMsec is ignored here. The leading
            // space gives " by " plus a month abbreviation and day, in the default locale and time
            // zone.
            prefix = " by ";
            figure = -1;
            useDate = true;
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
            Date date = new Date(endTimeMsec);
            measure = sdf.format(date);
        }

        if (useDate)
        {
            englishDate = prefix + measure;
        }
        else
        {
            englishDate = prefix + String.valueOf((int) figure) + " " + measure;
        }

        return englishDate;
    }

    /**
     * Form the greater circle distance between a lat/lon point and another lat/lon point.
     * 
     * @param startLat
     *            Latitude of one end of the line.
     * @param startLon
     *            Longitude of one end of the line.
     * @param stopLat
     *            Latitude of the other end of the line.
     * @param stopLon
     *            Longitude of the other end of the line.
     * @return Great circle distance between the two, in metres, eg. use this as the shortest
     *         distance around a spherical earth.
     */
    public static double greatCircleDistance(double startLat, double startLon, double stopLat,
                    double stopLon)
    {
        // Spherical law of cosines with the longitude difference expanded. stepOne plus stepTwo
        // equals cos(lat1)cos(lat2)cos(lon1 − lon2). Inputs are in degrees.
        double stepOne = Math.cos(startLat * DEGREES_TO_RADIANS)
                        * Math.cos(startLon * DEGREES_TO_RADIANS)
                        * Math.cos(stopLat * DEGREES_TO_RADIANS)
                        * Math.cos(stopLon * DEGREES_TO_RADIANS);
        double stepTwo = Math.cos(startLat * DEGREES_TO_RADIANS)
                        * Math.sin(startLon * DEGREES_TO_RADIANS)
                        * Math.cos(stopLat * DEGREES_TO_RADIANS)
                        * Math.sin(stopLon * DEGREES_TO_RADIANS);
        double stepThree = Math.sin(startLat * DEGREES_TO_RADIANS)
                        * Math.sin(stopLat * DEGREES_TO_RADIANS);
        // Rounding can take the sum for two equal points just above 1, where acos gives NaN.
        double aCos = Math.acos(Math.min(1, stepOne + stepTwo + stepThree));

        // The angle in radians times the radius in km, times 1000 for metres. One degree of
        // latitude comes to about 111,195 m.
        double result = ((aCos) * EARTH_RADIUS_KM) * 1000;
        return Math.abs(result);
    }

    /**
     * Converts an XML date string (in the form yyyy-MM-d'T'HH:mm:ss with an optional zone) to a
     * Java Date instance.
     * 
     * @param xsdDate
     *            String in the appropriate XSD format.
     * @return Date instance if the date was successfully parsed, otherwise null.
     */
    public static Date parseXSDDateTime(String xsdDate)
    {
        Date date = null;

        // Formats are tried in order and the first successful parse wins; the result is null when
        // neither matches. The zoned form expects an RFC 822 offset such as +0100, and comes first
        // because the zoneless form would accept the same text and drop the offset.
        String[] formats = { "yyyy-MM-d'T'HH:mm:ssZ", "yyyy-MM-d'T'HH:mm:ss"

        };
        for (String possibleFormat : formats)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(possibleFormat);
            try
            {
                date = sdf.parse(xsdDate);
                break;
            }
            catch (ParseException pe)
            {
                // non-fatal, we'll simply try the next format
            }
        }
        return date;
    }
    
    /**
     * Convert from the typical value returned by the Android GSM signal strength count
     * and convert to a decibels relative to milliwatt (dBm); this is the common format
     * of signal-strength representation.
     * 
     * @param gsmSignalStrengthCount Signal strength returned from telephony API.
     * @return Signal strength in dBm format.
     */
    public static Integer dbmFromGsmSignal(int gsmSignalStrengthCount) {
    	// A linear mapping: 0 gives -113 dBm and 31 gives -51 dBm.
    	Integer dbm = gsmSignalStrengthCount * 2 - 113; // -> dBm    
    	return dbm;    	
    }

	public static boolean isDayToday(Date date)
	{
		boolean result;
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		
		Calendar thisMorning = Calendar.getInstance();
		// Midnight is taken in the default time zone, so "today" means that zone's calendar day.
		thisMorning.set(Calendar.HOUR_OF_DAY, 0);
		thisMorning.set(Calendar.MINUTE, 0);
		thisMorning.set(Calendar.SECOND, 0);
		thisMorning.set(Calendar.MILLISECOND, 0);
		
		// start of the next day
		Calendar tomorrowMorning = (Calendar) thisMorning.clone();
		tomorrowMorning.add(Calendar.DAY_OF_YEAR, 1);
		
		// Moving midnight back 1 ms lets after() include exactly midnight, while before() excludes
		// the next midnight. The window is therefore today 00:00 inclusive to tomorrow 00:00
		// exclusive.
		thisMorning.add(Calendar.MILLISECOND, -1);
		result = (date.after(thisMorning.getTime()) && date.before(tomorrowMorning.getTime())); 
		
		return result;
	}
}
