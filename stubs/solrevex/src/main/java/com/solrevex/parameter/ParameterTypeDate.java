// Stand-in for the SolreVex host core (not in this repository, served by no registry): a date parameter, stored as yyyy-MM-dd HH:mm:ss (or yyyy-MM-dd).
package com.solrevex.parameter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class ParameterTypeDate extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public ParameterTypeDate(String key, String description) {
		super(key, description);
	}

	/** The date set for the key; a value in neither form is an error in the parameter. */
	public static Date getParameterAsDate(String key, Operator operator) throws UndefinedParameterError, UserError {
		String value = operator.getParameterAsString(key);
		if (value == null) {
			throw new UndefinedParameterError(key, operator);
		}
		for (String format : new String[] { DATE_FORMAT, "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat(format);
				parser.setLenient(false);
				return parser.parse(value.trim());
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new UndefinedParameterError(key, operator, "'" + value + "' is not a date of the form " + DATE_FORMAT);
	}
}
