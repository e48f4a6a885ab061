package com.solrevex.extension.socialmedia.operator.web.services.twitter;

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
 * All twitter operators that return status messages should extend this class. It calculates the
 * number of pages to query and creates the result {@link ExampleSet} according to the result
 * attributes.
 *
 */
public abstract class AbstractStatusTwitterOperator extends AbstractTwitterOperator {

	public static final String PARAMETER_LIMIT = "limit";
	public static final String PARAMETER_SINCE_ID = "since_id";
	public static final String PARAMETER_MAX_ID = "max_id";

	/**
	 * The id of the status.
	 * 
	 * @see twitter4j.Status#getId()
	 */
	public static final String ATTRIBUTE_ID = "Id";

	/**
	 * The time the status was created.
	 * 
	 * @see twitter4j.Status#getCreatedAt()
	 */
	public static final String ATTRIBUTE_CREATED_AT = "Created-At";

	/**
	 * The name of the user who created this status.
	 * 
	 * @see twitter4j.Status#getUser()
	 */
	public static final String ATTRIBUTE_FROM_USER = "From-User";

	/**
	 * The id of the user who created this status.
	 * 
	 * @see twitter4j.Status#getUser()
	 */
	public static final String ATTRIBUTE_FROM_USER_ID = "From-User-Id";

	/**
	 * The name of the user this status is in reply to (if a reply).
	 * 
	 * @see twitter4j.Status#getInReplyToScreenName()
	 */
	public static final String ATTRIBUTE_TO_USER = "To-User";

	/**
	 * The id of the user this status is in reply to (if a reply).
	 * 
	 * @see twitter4j.Status#getInReplyToUserId()
	 */
	public static final String ATTRIBUTE_TO_USER_ID = "To-User-Id";

	/**
	 * The BCP47 language identifier.
	 * 
	 * @see twitter4j.Status#getLang()
	 */
	public static final String ATTRIBUTE_LANGUAGE = "Language";

	/**
	 * The source of the status.
	 * 
	 * @see twitter4j.Status#getSource()
	 */
	public static final String ATTRIBUTE_SOURCE = "Source";

	/**
	 * The latitude.
	 * 
	 * @see twitter4j.Status#getGeoLocation()
	 */
	public static final String ATTRIBUTE_GEO_LOCATION_LATITUDE = "Geo-Location-Latitude";

	/**
	 * The longitude.
	 * 
	 * @see twitter4j.Status#getGeoLocation()
	 */
	public static final String ATTRIBUTE_GEO_LOCATION_LONGITUDE = "Geo-Location-Longitude";

	/**
	 * The text.
	 * 
	 * @see twitter4j.Status#getText()
	 */
	public static final String ATTRIBUTE_TEXT = "Text";

	/**
	 * The number of retweets.
	 * 
	 * @see twitter4j.Status#getRetweetCount()
	 */
	public static final String ATTRIBUTE_RETWEET_COUNT = "Retweet-Count";

	/**
	 * The number of search results per page.
	 */
	public static final int TWITTER_API_MAX_COUNT_SEARCH = 100;

	/**
	 * Basic constructor, delivers the description.
	 *
	 * @param description
	 *            The description object backing up this operator.
	 *
	 */
	public AbstractStatusTwitterOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSetMetaData getGeneratedMetaData() {

		// The columns, types and order here must mirror createExampleSet, so that design-time
		// metadata matches the data produced at run time.
		ExampleSetMetaData emd = new ExampleSetMetaData();
		AttributeMetaData amd;

		// The ID column is numerical or nominal depending on the compatibility level. It gets the
		// ID role, matching withRole when the set is built.
		amd = createIDAttributeMetadata(ATTRIBUTE_ID);
		amd.setRole(Attributes.ID_NAME);
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_CREATED_AT, Ontology.DATE_TIME);
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_FROM_USER, Ontology.NOMINAL);
		emd.addAttribute(amd);

		amd = createIDAttributeMetadata(ATTRIBUTE_FROM_USER_ID);
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_TO_USER, Ontology.NOMINAL);
		// Non-replies have no target user, so this column is declared as possibly missing with no
		// fixed count.
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		amd = createIDAttributeMetadata(ATTRIBUTE_TO_USER_ID);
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

		// Geo location is absent for most statuses, so both coordinates may be missing.
		amd = new AttributeMetaData(ATTRIBUTE_GEO_LOCATION_LATITUDE, Ontology.NUMERICAL);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		amd = new AttributeMetaData(ATTRIBUTE_GEO_LOCATION_LONGITUDE, Ontology.NUMERICAL);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		emd.setNumberOfExamples(new MDInteger());

		amd = new AttributeMetaData(ATTRIBUTE_RETWEET_COUNT, Ontology.INTEGER);
		amd.setNumberOfMissingValues(new MDInteger());
		emd.addAttribute(amd);

		// The row count is unknown until the API has answered.
		emd.setNumberOfExamples(new MDInteger());

		return emd;
	}

	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		// attributes
		List<Attribute> attributes = new LinkedList<>();
		Attribute idAttribute = createIDAttribute(ATTRIBUTE_ID);
		attributes.add(idAttribute);
		Attribute dateAttribute = AttributeFactory.createAttribute(ATTRIBUTE_CREATED_AT, Ontology.DATE_TIME);
		attributes.add(dateAttribute);
		Attribute fromUserAttribute = AttributeFactory.createAttribute(ATTRIBUTE_FROM_USER, Ontology.NOMINAL);
		attributes.add(fromUserAttribute);
		Attribute fromUserIdAttribute = createIDAttribute(ATTRIBUTE_FROM_USER_ID);
		attributes.add(fromUserIdAttribute);
		Attribute toUserAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TO_USER, Ontology.NOMINAL);
		attributes.add(toUserAttribute);
		Attribute toUserIdAttribute = createIDAttribute(ATTRIBUTE_TO_USER_ID);
		attributes.add(toUserIdAttribute);
		Attribute languageAttribute = AttributeFactory.createAttribute(ATTRIBUTE_LANGUAGE, Ontology.NOMINAL);
		attributes.add(languageAttribute);
		Attribute sourceAttribute = AttributeFactory.createAttribute(ATTRIBUTE_SOURCE, Ontology.NOMINAL);
		attributes.add(sourceAttribute);
		Attribute textAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TEXT, Ontology.STRING);
		attributes.add(textAttribute);
		Attribute latitudeAttribute = AttributeFactory.createAttribute(ATTRIBUTE_GEO_LOCATION_LATITUDE,
				Ontology.NUMERICAL);
		attributes.add(latitudeAttribute);
		Attribute longitudeAttribute = AttributeFactory.createAttribute(ATTRIBUTE_GEO_LOCATION_LONGITUDE,
				Ontology.NUMERICAL);
		attributes.add(longitudeAttribute);
		Attribute retweetCount = AttributeFactory.createAttribute(ATTRIBUTE_RETWEET_COUNT, Ontology.INTEGER);
		attributes.add(retweetCount);
		// The column order in this list fixes the data[] indexes used below. Inserting or
		// reordering a column means renumbering every index.
		ExampleSetBuilder builder = ExampleSets.from(attributes);

		// init
		Twitter twitter = getTwitter();
		// The limit parameter has a minimum of 1, so at least one page is always requested.
		int limit = getParameterAsInt(PARAMETER_LIMIT);
		// Ceiling division into pages of 100: a limit of 250 gives 2 full pages plus 1 page for
		// the remaining 50, so 3 pages.
		int maxPages = limit / TWITTER_API_MAX_COUNT_SEARCH;
		if (limit % TWITTER_API_MAX_COUNT_SEARCH > 0) {
			maxPages++;
		}
		try {
			// Whole pages are fetched, so the list may hold more statuses than the limit; the loop
			// trims the surplus.
			List<Status> statuses = getStatuses(twitter, maxPages);
			// A null list yields an empty example set, not an error.
			if (statuses != null) {
				builder.withExpectedSize(Math.min(limit, statuses.size()));
				int currentSize = 0;
				for (Status status : statuses) {
					// Drops the overshoot of the last page. With limit 250 and 300 statuses
					// returned, the last 50 are skipped.
					if (currentSize >= limit) {
						break;
					}

					double[] data = new double[attributes.size()];
					// In nominal mode this stores the mapping index of the id's text, not the id
					// itself.
					data[0] = calculateIDValue(idAttribute, status.getId());
					Date date = status.getCreatedAt();
					// Missing values are encoded as NaN, here and in the columns below.
					data[1] = date == null ? Double.NaN : date.getTime();
					User user = status.getUser();
					String fromUser = user.getName();
					data[2] = fromUser == null ? Double.NaN : fromUserAttribute.getMapping().mapString(fromUser);
					data[3] = calculateIDValue(fromUserIdAttribute, user.getId());
					String toUser = status.getInReplyToScreenName();
					data[4] = toUser == null ? Double.NaN : toUserAttribute.getMapping().mapString(toUser);
					long toUserId = status.getInReplyToUserId();
					data[5] = toUserId == -1 ? Double.NaN : calculateIDValue(toUserIdAttribute, toUserId);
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
					// The retweet count is always present, so it is never NaN here.
					data[11] = status.getRetweetCount();

					builder.addRow(data);
					++currentSize;
				}
			}
		} catch (TwitterException e) {
			// Any API failure, including one thrown on a later page, discards the partial result
			// and becomes a user error.
			throw new UserError(this, e, "twitter.api_connection");
		}
		// The ID role is applied only at build time, after all rows are added.
		return builder.withRole(idAttribute, Attributes.ID_NAME).build();
	}

	/**
	 * Should call the respective api method for each page and return the list of all results. If an
	 * error occurs, an appropriate {@link UserError} should be thrown.
	 * 
	 * @param twitter
	 *            The twitter API connection
	 * @param maxPages
	 *            The maximum number of pages
	 * @return all results
	 * @throws UndefinedParameterError
	 * @throws UserError
	 * @throws TwitterException
	 */
	public abstract List<Status> getStatuses(Twitter twitter, int maxPages)
			throws UndefinedParameterError, UserError, TwitterException;

	public void addPagingParameterTypes(List<ParameterType> types) {
		ParameterType type;
		// The default of 100 matches exactly one page.
		type = new ParameterTypeInt(PARAMETER_LIMIT, "The limit for the number of results.", 1, Integer.MAX_VALUE,
				TWITTER_API_MAX_COUNT_SEARCH);
		types.add(type);
		// since_id and max_id are optional, so subclasses must handle them being unset. Both are
		// bounded to 0 through Long.MAX_VALUE.
		type = new ParameterTypeLong(PARAMETER_SINCE_ID,
				"Returns results with an ID greater than (that is, more recent than) the specified ID.", 0L,
				Long.MAX_VALUE, true);
		types.add(type);
		type = new ParameterTypeLong(PARAMETER_MAX_ID,
				"Returns results with an ID less than (that is, older than) or equal to the specified ID.", 0L,
				Long.MAX_VALUE, true);
		types.add(type);
	}

}
