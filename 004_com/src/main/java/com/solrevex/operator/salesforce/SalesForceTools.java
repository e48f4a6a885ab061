/*
 * Holds shared helpers for the Salesforce operators: a fixed lookup from SOAP field types to
 * Ontology value types, per-thread UTC date formatters, a list of SOQL keyword tokens and the
 * batch size. Everything is static and filled when the class loads, so callers need no setup.
 */
package com.solrevex.operator.salesforce;

import com.solrevex.tools.Ontology;
import com.sforce.soap.partner.SoapType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class provides several static methods with helper functions which are used by other Salesforce relevant classes.
 * 
 */
public class SalesForceTools {

	/**
	 * Filled once in the static block below and never changed afterwards; it holds exactly ten
	 * SOAP types.
	 */
	private static final Map<SoapType, Integer> mappingSoapToValueTypes;

	static {
		mappingSoapToValueTypes = new HashMap<SoapType, Integer>();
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

	/**
	 * Looks the type up in the map and falls back to POLYNOMINAL when it is not there. For
	 * example, SoapType.time gives TIME, while any SoapType not among the ten entries gives
	 * POLYNOMINAL; so does null, because HashMap.get(null) returns null here.
	 */
	public static int getValueTypeForSoapType(SoapType type) {
		Integer valueType = mappingSoapToValueTypes.get(type);
		if (valueType == null) {
			valueType = Ontology.POLYNOMINAL;
		}
		return valueType;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created lazily on
	 * first get().
	 */
	public static final ThreadLocal<DateFormat> DATE_FORMATTER = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			return initializeUTCDateFormat("yyyy-MM-dd");
		};
	};

	public static final ThreadLocal<DateFormat> TIME_FORMATTER = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			// The pattern letter X writes an ISO 8601 zone, which for UTC prints as "Z".
			return initializeUTCDateFormat("HH:mm:ss.SSSX");
		};
	};

	public static final ThreadLocal<DateFormat> DATETIME_FORMATTER = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			return initializeUTCDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
		};
	};

	public static final String[] BASIC_SOQL_DIALECT = { "SELECT", "WHERE", "FROM", "AND", "OR", "ORDER BY", "GROUP BY",
			"AS", "NULL", "LIMIT", "ASC", "DESC", "COUNT(", "COUNT()", "SUM(", "AVG(", "MAX(", "MIN(", "IN (",
			"NOT IN (", "INCLUDES (", "EXCLUDES (", "LIKE", "HAVING", "TYPEOF" };

	public static final Integer MAX_ENTRIES = 200;

	/**
	 * Every formatter is forced to UTC, so output does not depend on the JVM's default time zone.
	 */
	private static final DateFormat initializeUTCDateFormat(String pattern) {
		DateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
