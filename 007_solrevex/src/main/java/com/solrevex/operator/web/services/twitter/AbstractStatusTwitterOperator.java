/*
 * Turns a list of twitter4j statuses into an example set with twelve fixed columns, one row per
 * status. Subclasses supply getStatuses, which fetches the statuses. createExampleSet derives a
 * page count from the limit parameter, passes it to getStatuses, and stops adding rows once the
 * limit is reached. getGeneratedMetaData describes the same columns before execution, so its names
 * and types must stay in step with those created in createExampleSet. addPagingParameterTypes
 * offers the limit, since_id and max_id parameters for subclasses to register.
 */
package com.solrevex.operator.web.services.twitter;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import twitter4j.GeoLocation;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * This abstract class contains all the common methods and constants used in other Twitter
 * operators (search, timeline).
 * 
 *
 */
public abstract class AbstractStatusTwitterOperator extends AbstractTwitterOperator {

	public static final String PARAMETER_LIMIT = "limit";
	public static final String PARAMETER_SINCE_ID = "since_id";
	public static final String PARAMETER_MAX_ID = "max_id";

	public static final String ATTRIBUTE_ID = "Id";
	public static final String ATTRIBUTE_CREATED_AT = "Created-At";
	public static final String ATTRIBUTE_FROM_USER = "From-User";
	public static final String ATTRIBUTE_FROM_USER_ID = "From-User-Id";
	public static final String ATTRIBUTE_TO_USER = "To-User";
	public static final String ATTRIBUTE_TO_USER_ID = "To-User-Id";
	public static final String ATTRIBUTE_LANGUAGE = "Language";
	public static final String ATTRIBUTE_SOURCE = "Source";
	public static final String ATTRIBUTE_GEO_LOCATION_LATITUDE = "Geo-Location-Latitude";
	public static final String ATTRIBUTE_GEO_LOCATION_LONGITUDE = "Geo-Location-Longitude";
	public static final String ATTRIBUTE_TEXT = "Text";
	public static final String ATTRIBUTE_RETWEET_COUNT = "Retweet-Count";

	/**
	 * Page size used to turn the limit into a page count in createExampleSet.
	 */
	public static final int TWITTER_API_MAX_COUNT_SEARCH = 100;

	public AbstractStatusTwitterOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSetMetaData getGeneratedMetaData() {
		ExampleSetMetaData emd = new ExampleSetMetaData();

		// Id gets the id role here, matching the role given to idAttribute at the end of
		// createExampleSet.
		AttributeMetaData amd = new AttributeMetaData(ATTRIBUTE_ID, Ontology.NUMERICAL, Attributes.ID_NAME);
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_CREATED_AT, Ontology.DATE_TIME);
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_FROM_USER, Ontology.NOMINAL);
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_FROM_USER_ID, Ontology.NUMERICAL);
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_TO_USER, Ontology.NOMINAL);
		// An empty MDInteger marks the missing-value count of this and the later columns as
		// unknown, since a status may lack a reply target, language, source, text or location.
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_TO_USER_ID, Ontology.NUMERICAL);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_LANGUAGE, Ontology.NOMINAL);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_SOURCE, Ontology.NOMINAL);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_TEXT, Ontology.STRING);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_GEO_LOCATION_LATITUDE, Ontology.NUMERICAL);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_GEO_LOCATION_LONGITUDE, Ontology.NUMERICAL);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		// The row count cannot be known before the statuses are fetched.
		emd.setNumberOfExamples(new MDInteger());

		amd = new AttributeMetaData(ATTRIBUTE_RETWEET_COUNT, Ontology.INTEGER);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		emd.setNumberOfExamples(new MDInteger());

		return emd;
	}

	/**
	 * This method creates an {@link ExampleSet} from the statuses returned by
	 * {@link #getStatuses(Twitter, int)}. Each row holds the information of one status on Twitter.
	 *
	 * @return An {@link ExampleSet} built from the retrieved statuses
	 * @throws OperatorException
	 */
	public ExampleSet createExampleSet() throws OperatorException {
		// The order of this list fixes the index each value takes in the data arrays below: index
		// 0 is Id and index 11 is Retweet-Count.
		List<Attribute> attributes = new LinkedList<Attribute>();
		Attribute idAttribute = AttributeFactory.createAttribute(ATTRIBUTE_ID, Ontology.NUMERICAL);
		attributes.add(idAttribute);

		Attribute attribute = AttributeFactory.createAttribute(ATTRIBUTE_CREATED_AT, Ontology.DATE_TIME);
		attributes.add(attribute);

		Attribute fromUserAttribute = AttributeFactory.createAttribute(ATTRIBUTE_FROM_USER, Ontology.NOMINAL);
		attributes.add(fromUserAttribute);

		attribute = AttributeFactory.createAttribute(ATTRIBUTE_FROM_USER_ID, Ontology.NUMERICAL);
		attributes.add(attribute);

		Attribute toUserAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TO_USER, Ontology.NOMINAL);
		attributes.add(toUserAttribute);

		attribute = AttributeFactory.createAttribute(ATTRIBUTE_TO_USER_ID, Ontology.NUMERICAL);
		attributes.add(attribute);

		Attribute languageAttribute = AttributeFactory.createAttribute(ATTRIBUTE_LANGUAGE, Ontology.NOMINAL);
		attributes.add(languageAttribute);

		Attribute sourceAttribute = AttributeFactory.createAttribute(ATTRIBUTE_SOURCE, Ontology.NOMINAL);
		attributes.add(sourceAttribute);

		Attribute textAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TEXT, Ontology.STRING);
		attributes.add(textAttribute);

		Attribute latitudeAttribute = AttributeFactory.createAttribute(ATTRIBUTE_GEO_LOCATION_LATITUDE, Ontology.NUMERICAL);
		attributes.add(latitudeAttribute);

		Attribute longitudeAttribute = AttributeFactory.createAttribute(ATTRIBUTE_GEO_LOCATION_LONGITUDE, Ontology.NUMERICAL);
		attributes.add(longitudeAttribute);

		Attribute retweetCount = AttributeFactory.createAttribute(ATTRIBUTE_RETWEET_COUNT, Ontology.INTEGER);
		attributes.add(retweetCount);

		ExampleSetBuilder builder = ExampleSets.from(attributes);
		Twitter twitter = getTwitter();
		int limit = getParameterAsInt(PARAMETER_LIMIT);
		// Rounds up. A limit of 250 gives 250 / 100 = 2 with remainder 50, so 3 pages, while a
		// limit of 100 gives exactly 1 page.
		int maxPages = limit / AbstractStatusTwitterOperator.TWITTER_API_MAX_COUNT_SEARCH;
		if (limit % AbstractStatusTwitterOperator.TWITTER_API_MAX_COUNT_SEARCH > 0) {
			maxPages++;
		}

		try {
			// The returned list may hold more statuses than the limit, for instance when whole
			// pages are fetched, so the counter below stops filling rows at limit.
			List<Status> statuses = getStatuses(twitter, maxPages);

			// A null list leaves a set with every column but no rows.
			if (statuses != null) {
				// Sizes the builder for the rows that will actually be added, e.g. min(250, 300) =
				// 250.
				builder.withExpectedSize(Math.min(limit, statuses.size()));
				int currentSize = 0;
				for (Status status : statuses) {
					if (currentSize >= limit) {
						break;
					}
					// One value per column, in attribute-list order. Dates are stored as epoch
					// milliseconds, strings as the index their attribute's mapping assigns, and
					// absent values as NaN.
					double[] data = new double[attributes.size()];
					data[0] = status.getId();
					Date date = status.getCreatedAt();
					data[1] = date == null ? Double.NaN : date.getTime();

					User user = status.getUser();
					String fromUser = user.getName();
					data[2] = fromUser == null ? Double.NaN : fromUserAttribute.getMapping().mapString(fromUser);

					data[3] = user.getId();

					String toUser = status.getInReplyToScreenName();
					data[4] = toUser == null ? Double.NaN : toUserAttribute.getMapping().mapString(toUser);
					long toUserId = status.getInReplyToUserId();
					// An in-reply-to user id of -1 is treated as no reply target and stored as
					// missing.
					data[5] = (toUserId == -1) ? Double.NaN : toUserId;

					String language = status.getLang();
					data[6] = language == null ? Double.NaN : languageAttribute.getMapping().mapString(language);

					String source = status.getSource();
					data[7] = source == null ? Double.NaN : sourceAttribute.getMapping().mapString(source);

					String text = status.getText();
					data[8] = text == null ? Double.NaN : textAttribute.getMapping().mapString(text);

					GeoLocation geoLocation = status.getGeoLocation();
					if (geoLocation == null) {
						data[9] = Double.NaN;
						data[10] = Double.NaN;
					} else {
						data[9] = geoLocation.getLatitude();
						data[10] = geoLocation.getLongitude();
					}
					data[11] = status.getRetweetCount();

					builder.addRow(data);
					currentSize++;
				}
			}
		} catch (TwitterException e) {
			// A failure while fetching aborts the operator with a user error, and rows built so
			// far are dropped rather than returned as a partial set.
			throw new UserError(this, e, "twitter.api_connection");
		}

		// Gives Id the id role, as declared in getGeneratedMetaData.
		return builder.withRole(idAttribute, Attributes.ID_NAME).build();
	}

	/**
	 * Receives the page count computed from the limit. createExampleSet wraps a TwitterException
	 * into a user error, while UndefinedParameterError and UserError pass through unchanged.
	 */
	public abstract List<Status> getStatuses(Twitter twitter, int maxPages) throws UndefinedParameterError, UserError, TwitterException;

	public void addPagingParameterTypes(List<ParameterType> types) {
		// The limit is at least 1 with a default of 100, so the page count derived from it is
		// never zero.
		types.add(new ParameterTypeInt(PARAMETER_LIMIT, "The limit for the number of results.", 1, Integer.MAX_VALUE, 100));
		// since_id bounds results from below, exclusive, and max_id bounds them from above,
		// inclusive; both range from 0 to Long.MAX_VALUE.
		types.add(new ParameterTypeLong(
				PARAMETER_SINCE_ID,
				"Returns results with an ID greater than (that is, more recent than) the specified ID.", 0,
				Long.MAX_VALUE, true));
		types.add(new ParameterTypeLong(
				PARAMETER_MAX_ID,
				"Returns results with an ID less than (that is, older than) or equal to the specified ID.", 0,
				Long.MAX_VALUE, true));
	}

}
