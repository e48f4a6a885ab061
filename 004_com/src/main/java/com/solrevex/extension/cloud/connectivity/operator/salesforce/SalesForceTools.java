package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.tools.Ontology;
import com.sforce.soap.partner.SoapType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the Salesforce operators: the SOAP-to-value-type mapping, the UTC date
 * formatters and the per-call record limit.
 */
public class SalesForceTools {
	/**
	 * Filled only in the static initializer and only read afterwards.
	 */
	private static final Map<SoapType, Integer> mappingSoapToValueTypes;

	static {
		mappingSoapToValueTypes = new HashMap<>();
		mappingSoapToValueTypes.put(SoapType._boolean, Ontology.NOMINAL);
		mappingSoapToValueTypes.put(SoapType._double, Ontology.REAL);
		mappingSoapToValueTypes.put(SoapType._int, Ontology.INTEGER);
		mappingSoapToValueTypes.put(SoapType.anyType, Ontology.NOMINAL);
		mappingSoapToValueTypes.put(SoapType.base64Binary, Ontology.NOMINAL);
		mappingSoapToValueTypes.put(SoapType.date, Ontology.DATE);
		mappingSoapToValueTypes.put(SoapType.dateTime, Ontology.DATE_TIME);
		mappingSoapToValueTypes.put(SoapType.ID, Ontology.NOMINAL);
		mappingSoapToValueTypes.put(SoapType.string, Ontology.NOMINAL);
		mappingSoapToValueTypes.put(SoapType.time, Ontology.TIME);
	}

	/** Returns the value type for the given SOAP type, falling back to polynominal. */
	public static int getValueTypeForSoapType(SoapType type) {
		Integer valueType = mappingSoapToValueTypes.get(type);
		// SOAP types without an entry, and a null type, fall back to POLYNOMINAL instead of
		// failing.
		if (valueType == null) {
			valueType = Ontology.POLYNOMINAL;
		}
		return valueType;
	}

	// ************* Data formatters for SOAP types

	/** Returns a Date-Only format: "yyyy-MM-dd" */
	public static final ThreadLocal<DateFormat> DATE_FORMATTER = new ThreadLocal<DateFormat>() {

		// Each thread gets its own instance because SimpleDateFormat keeps mutable state and is
		// not thread-safe.
		@Override
		protected DateFormat initialValue() {
			return SalesForceTools.initializeUTCDateFormat("yyyy-MM-dd");

		}
	};

	/** Returns a Time-Only format: "HH:mm:ss.SSSX" */
	public static final ThreadLocal<DateFormat> TIME_FORMATTER = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			return SalesForceTools.initializeUTCDateFormat("HH:mm:ss.SSSX");

		}
	};

	/** Returns a DateTime format: "yyyy-MM-dd'T'HH:mm:ss.SSSX" */
	public static final ThreadLocal<DateFormat> DATETIME_FORMATTER = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			return SalesForceTools.initializeUTCDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");

		}
	};

	/**
	 * Creates a format for the String and sets the time zone to UTC.
	 * 
	 * @param format
	 *            the date pattern
	 * @return the format
	 */
	private final static DateFormat initializeUTCDateFormat(String format) {
		DateFormat c = new SimpleDateFormat(format);
		// All three formatters use UTC, so the X pattern always writes the zone as "Z" and parsing
		// needs no local offset.
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		return c;
	}

	public static final String[] BASIC_SOQL_DIALECT = { "SELECT", "WHERE", "FROM", "AND", "OR", "ORDER BY", "GROUP BY",
			"AS", "NULL", "LIMIT", "ASC", "DESC", "COUNT(", "COUNT()", "SUM(", "AVG(", "MAX(", "MIN(", "IN (",
			"NOT IN (", "INCLUDES (", "EXCLUDES (", "LIKE", "HAVING", "TYPEOF" };

	// limits

	/** Maximum number of records sent in one call */
	public static final Integer MAX_ENTRIES = 200;

}
