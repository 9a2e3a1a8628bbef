package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.text.SASFormat;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A specialized class that is used to read date and time values from a number according to a SAS format 
 * and materialize that value into a java representation of the date to be displayed on the local host.
 */
public class DateAndTimeUtil {
	
	/** Public constant that defines the GMT Time Zone */
	public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
	
	/** The time zone used to convert the date to the local environment.  By default this is the GMT time zone. */
	private TimeZone _targetZone = GMT_ZONE;

	/** The SASDateTimeFormat instance for time values */
	private SASDateTimeFormat _timeFormatter = null;

	/** The SASDateTimeFormat instance for date values */
	private SASDateTimeFormat _dateFormatter = null;

	/** The SASDateTimeFormat instance for date & time values */
	private SASDateTimeFormat _datetimeFormatter = null;

	/** The Local to be used when formatting the date & time values */
	private Locale _locale;
	
	/**
	 * Create a DateAndTimeUtil instance 
	 */
	public DateAndTimeUtil ()
	{
		this(null);
	}

	/**
	 * Create a DateAndTimeUtil instance with the locale specified.
	 */
	public DateAndTimeUtil (Locale locale)
	{
		_locale = locale;
	}
	
	/**
	 * Set the Local to be used when formatting the date & time values
	 * @param value  The new locale
	 */
	public void setLocale(Locale value)
	{
		if( _locale != value )
		{
			_locale = value;
		}
	}

	/**
	 * Get the Local to be used when formatting the date & time values
	 * @return  The current locale for this object
	 */
	public Locale getLocale()
	{
		return _locale;
	}
	
	/**
	 * Lazily constructed time formatter which creates a java representation 
	 * of a SAS time value
	 */
	public synchronized SASDateTimeFormat getTimeFormatter()
	{
		if( _timeFormatter == null )
		{
			// Argument 5 selects the default time format text; 4 and 6 below select date and
			// datetime.
			String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(5);
			SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, getLocale());
			// The cast through Object allows an instanceof test between these types; if the format
			// is not a SASDateTimeFormat the field stays null and is retried on the next call.
			if( (Object)formatter instanceof SASDateTimeFormat )
			{
				_timeFormatter = (SASDateTimeFormat)(Object)formatter;
			}
		}
		return _timeFormatter;
	}
	
	/**
	 * Lazily constructed date formatter which creates a java representation 
	 * of a SAS date value
	 */
	public synchronized SASDateTimeFormat getDateFormatter()
	{
		if( _dateFormatter == null )
		{
			String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(4);
			SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, getLocale());
			if( (Object)formatter instanceof SASDateTimeFormat )
			{
				_dateFormatter = (SASDateTimeFormat)(Object)formatter;
			}
		}
		return _dateFormatter;
	}
	
	/**
	 * Lazily constructed date-time formatter which creates a java representation 
	 * of a SAS date-time value
	 */
	public synchronized SASDateTimeFormat getDateTimeFormatter()
	{
		if( _datetimeFormatter == null )
		{
			String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(6);
			SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, getLocale());
			if( (Object)formatter instanceof SASDateTimeFormat )
			{
				_datetimeFormatter = (SASDateTimeFormat)(Object)formatter;
			}
		}
		return _datetimeFormatter;
	}
	
	/**
	 * Create a java Date by interpreting the SAS time value according to the target TimeZone.
	 * @param value  The numeric SAS time value.
	 */
	public Date createJavaDateFromSASTime (double value)
	{
		// If no formatter is available, the current time is returned rather than a converted
		// value.
		Date date = new Date();
		SASDateTimeFormat formatter = getTimeFormatter();
		if( formatter != null )
		{
			TimeZone oldZone = formatter.getTimeZone();
			long javaValue;
			// the time zone is switched temporarily, so guard the conversion on the class
			synchronized(SASDateTimeFormat.class)
			{
				formatter.setTimeZone( _targetZone );
				javaValue = SASDateTimeFormat.SASTimeToJavaDate(value);
				// The previous zone is restored so other users of the formatter see it unchanged.
				formatter.setTimeZone( oldZone );
			}
			date.setTime(javaValue);
		}
		return date;
	}
	
	/**
	 * Create a java Date by interpreting the SAS date value according to the target TimeZone.
	 * @param value  The numeric SAS date value.
	 */
	public Date createJavaDateFromSASDate (double value)
	{
		Date date = new Date();
		SASDateTimeFormat formatter = getDateFormatter();
		if( formatter != null )
		{
			TimeZone oldZone = formatter.getTimeZone();
			long javaValue;
			// the time zone is switched temporarily, so guard the conversion on the class
			synchronized(SASDateTimeFormat.class)
			{
				formatter.setTimeZone( _targetZone );
				javaValue = SASDateTimeFormat.SASDateToJavaDate(value);
				formatter.setTimeZone( oldZone );
			}
			date.setTime(javaValue);
		}
		return date;
	}

	/**
	 * Create a java Date by interpreting the SAS datetime value according to the target TimeZone.
	 * @param value  The numeric SAS datetime value.
	 */
	public Date createJavaDateFromSASDateTime (double value)
	{
		Date date = new Date();
		SASDateTimeFormat formatter = getDateTimeFormatter();
		if( formatter != null )
		{
			TimeZone oldZone = formatter.getTimeZone();
			long javaValue;
			// the time zone is switched temporarily, so guard the conversion on the class
			synchronized(SASDateTimeFormat.class)
			{
				formatter.setTimeZone( _targetZone );
				javaValue = SASDateTimeFormat.SASDateTimeToJavaDate(value);
				formatter.setTimeZone( oldZone );
			}
			date.setTime(javaValue);
		}
		return date;
	}
	
	/**
	 * A helper method to return a displayable SAS format text for the filter item.
	 * @param filterItem An object which can be a FilterItem, FilterItemInterface, a DataItemFormattingExpression, or just a DataItem with a format attribute.
	 * @return A SAS format text or null if one could not be identified.
	 */
	public static String getFilterItemSASFormatText (Object filterItem)
	{
		if( filterItem == null ) return null;

		String result = null;
		Object item = filterItem;
		// Unwrapping runs in order: interface wrapper, formatting expression, filter item, then
		// data item; only a DataItem at the end yields a format.
		if( item instanceof FilterItemInterface )
		{
			item = ((FilterItemInterface)item).getItem();
		}
		if( item instanceof DataItemFormattingExpression )
		{
			item = ((DataItemFormattingExpression)item).getDataItem();
		}
		if( item instanceof FilterItem )
		{
			item = ((FilterItem) item).getExpression();
		}
		if( item instanceof DataItem )
		{
			result = ((DataItem)item).getFormat();
		}
		return result;
	}
}
