/*
 * Builds a two-column example set that pairs one Twitter user, given by id or screen name, with
 * each of that user's follower or friend ids. getParameterTypes defines the query type, id, user
 * and relation parameters. getGeneratedMetaData predicts the columns from those same parameters.
 * createExampleSet gets the API object through the inherited getTwitter, collects every cursor
 * page of related ids, and then writes one row per id. The inherited ID helpers make ID columns
 * numerical or nominal depending on the operator's compatibility level.
 */
package com.solrevex.extension.socialmedia.operator.web.services.twitter;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Gets user ids and their respective followers or friends.
 *
 */
public class GetTwitterRelationsOperator extends AbstractTwitterOperator {

	/**
	 * Queried by user id or user name.
	 */
	public static final String PARAMETER_QUERY_TYPE = "query_type";

	/**
	 * The possible query types.
	 * 
	 * @see #PARAMETER_QUERY_TYPE
	 */
	public static final String[] QUERY_TYPES = { "id", "name" };

	/**
	 * The query type for a given user id.
	 * 
	 * @see #PARAMETER_QUERY_TYPE
	 * @see #QUERY_TYPES
	 */
	public static final int QUERY_TYPE_ID = 0;

	/**
	 * The query type for a given user name.
	 * 
	 * @see #PARAMETER_QUERY_TYPE
	 * @see #QUERY_TYPES
	 */
	public static final int QUERY_TYPE_NAME = 1;

	/**
	 * The user id.
	 * 
	 * @see #QUERY_TYPE_ID
	 */
	public static final String PARAMETER_ID = "id";

	/**
	 * The user name.
	 * 
	 * @see #QUERY_TYPE_NAME
	 */
	public static final String PARAMETER_USER = "user";

	/**
	 * The user id.
	 *
	 * @see twitter4j.User#getId()
	 */
	public static final String ATTRIBUTE_ID = "Id";

	/**
	 * The user name.
	 *
	 * @see twitter4j.User#getScreenName()
	 */
	public static final String ATTRIBUTE_NAME = "Name";

	/**
	 * Type of relation.
	 */
	public static final String PARAMETER_RELATION = "relation";

	/**
	 * The possible relation types.
	 * 
	 * @see #PARAMETER_RELATION
	 */
	public static final String[] RELATIONS = { "followers", "friends" };

	/**
	 * The followers of a user id.
	 * 
	 * @see #PARAMETER_RELATION
	 * @see #RELATIONS
	 */
	public static final int RELATION_FOLLOWERS = 0;

	/**
	 * The friends of a user id.
	 * 
	 * @see #PARAMETER_RELATION
	 * @see #RELATIONS
	 */
	public static final int RELATION_FRIENDS = 1;

	/**
	 * The friend id.
	 * 
	 * @see #RELATION_FRIENDS
	 */
	public static final String ATTRIBUTE_FRIEND_ID = "Friend-Id";

	/**
	 * The follower id.
	 * 
	 * @see #RELATION_FOLLOWERS
	 */
	public static final String ATTRIBUTE_FOLLOWER_ID = "Follower-Id";

	/**
	 * Basic constructor providing the description object.
	 *
	 * @param description
	 *            The description object backing up this operator.
	 *
	 */
	public GetTwitterRelationsOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSetMetaData getGeneratedMetaData() {
		// The columns mirror createExampleSet. If a category parameter cannot be read, its column
		// is left out rather than failing design-time checks.
		ExampleSetMetaData emd = new ExampleSetMetaData();
		try {
			switch (getParameterAsInt(PARAMETER_QUERY_TYPE)) {
			case QUERY_TYPE_ID:
				emd.addAttribute(createIDAttributeMetadata(ATTRIBUTE_ID));
				break;
			case QUERY_TYPE_NAME:
				emd.addAttribute(new AttributeMetaData(ATTRIBUTE_NAME, Ontology.NOMINAL));
				break;
			}
		} catch (UndefinedParameterError e) {
			// do nothing
		}
		try {
			switch (getParameterAsInt(PARAMETER_RELATION)) {
			case RELATION_FOLLOWERS:
				emd.addAttribute(createIDAttributeMetadata(ATTRIBUTE_FOLLOWER_ID));
				break;
			case RELATION_FRIENDS:
				emd.addAttribute(createIDAttributeMetadata(ATTRIBUTE_FRIEND_ID));
				break;
			}
		} catch (UndefinedParameterError e) {
			// do nothing
		}
		// The row count is left as a fresh MDInteger because the number of related ids is only
		// known after querying Twitter.
		emd.setNumberOfExamples(new MDInteger());
		return emd;
	}

	@Override
	public ExampleSet createExampleSet() throws UserError {
		// attributes
		List<Attribute> attributes = new ArrayList<>();
		Attribute idAttribute = null;
		Attribute nameAttribute = null;
		// Only one of idAttribute and nameAttribute is assigned. Later steps branch on queryType
		// again to pick the right one, so both switches must stay in step.
		int queryType = getParameterAsInt(PARAMETER_QUERY_TYPE);
		switch (queryType) {
		case QUERY_TYPE_ID:
			idAttribute = createIDAttribute(ATTRIBUTE_ID);
			attributes.add(idAttribute);
			break;
		case QUERY_TYPE_NAME:
			nameAttribute = AttributeFactory.createAttribute(ATTRIBUTE_NAME, Ontology.NOMINAL);
			attributes.add(nameAttribute);
			break;
		default:
			throw new IllegalArgumentException("Unknown query type " + queryType);
		}
		Attribute relatedIdAttribute = null;
		int relationParameter = getParameterAsInt(PARAMETER_RELATION);
		switch (relationParameter) {
		case RELATION_FOLLOWERS:
			relatedIdAttribute = createIDAttribute(ATTRIBUTE_FOLLOWER_ID);
			break;
		case RELATION_FRIENDS:
			relatedIdAttribute = createIDAttribute(ATTRIBUTE_FRIEND_ID);
			break;
		default:
			throw new IllegalArgumentException("Unknown relation type " + relationParameter);
		}
		// The related id column is always added last, after exactly one user column. This is why
		// rows can write the user to data[0] and the related id to data[1].
		attributes.add(relatedIdAttribute);
		ExampleSetBuilder builder = ExampleSets.from(attributes);

		// init
		Twitter twitter = getTwitter();
		try {
			// user id or name
			long userId = 0;
			String userName = null;
			if (queryType == QUERY_TYPE_ID) {
				userId = getParameterAsLong(PARAMETER_ID);
			} else {
				userName = getParameterAsString(PARAMETER_USER);
			}

			// calculate relation list
			long cursor = -1;
			List<Long> relatedIdList = new ArrayList<>();
			IDs relatedIDs = null;
			// Every page is gathered into relatedIdList before any row is built, so the builder
			// can be given the exact size.
			do {
				relatedIDs = null;
				switch (relationParameter) {
				case RELATION_FOLLOWERS:
					if (queryType == QUERY_TYPE_ID) {
						relatedIDs = twitter.getFollowersIDs(userId, cursor);
					} else {
						relatedIDs = twitter.getFollowersIDs(userName, cursor);
					}
					break;
				case RELATION_FRIENDS:
					if (queryType == QUERY_TYPE_ID) {
						relatedIDs = twitter.getFriendsIDs(userId, cursor);
					} else {
						relatedIDs = twitter.getFriendsIDs(userName, cursor);
					}
					break;
				}
				if (relatedIDs != null) {
					Arrays.stream(relatedIDs.getIDs()).forEach(relatedIdList::add);
				}
			} while ((cursor = relatedIDs.getNextCursor()) != 0);
			builder.withExpectedSize(relatedIdList.size());

			// create table
			double userValue;
			// The user value is computed once and repeated in every row. For example, user id 12
			// with three followers gives three rows, each with 12 (or the nominal index of "12")
			// in the first column.
			if (queryType == QUERY_TYPE_ID) {
				userValue = calculateIDValue(idAttribute, userId);
			} else {
				userValue = userName == null ? Double.NaN : nameAttribute.getMapping().mapString(userName);
			}
			for (long relatedID : relatedIdList) {
				double[] data = new double[attributes.size()];
				data[0] = userValue;
				// calculateIDValue returns the raw id in numerical mode. Otherwise it returns the
				// index of the id's decimal string in the attribute's nominal mapping.
				data[1] = calculateIDValue(relatedIdAttribute, relatedID);
				builder.addRow(data);
			}
		} catch (TwitterException e) {
			throw new UserError(this, e, "twitter.api_connection");
		}
		return builder.build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type;

		// Category values are indices into QUERY_TYPES, so QUERY_TYPE_ID and QUERY_TYPE_NAME must
		// match the array order. The default is the screen-name query.
		type = new ParameterTypeCategory(PARAMETER_QUERY_TYPE,
				"Specifies whether a user should be searched by id or screen name.", QUERY_TYPES, QUERY_TYPE_NAME);
		type.setExpert(false);
		type.setOptional(false);
		types.add(type);

		// The id and user parameters are optional and shown only for their matching query type. If
		// the selected one is unset, its lookup in createExampleSet throws, and that error leaves
		// the method before any Twitter call is made.
		type = new ParameterTypeLong(PARAMETER_ID, "The id of the user.", 0, Long.MAX_VALUE);
		type.registerDependencyCondition(
				new EqualTypeCondition(this, PARAMETER_QUERY_TYPE, QUERY_TYPES, true, QUERY_TYPE_ID));
		type.setExpert(false);
		type.setOptional(true);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_USER, "The screen name of the user.");
		type.registerDependencyCondition(
				new EqualTypeCondition(this, PARAMETER_QUERY_TYPE, QUERY_TYPES, true, QUERY_TYPE_NAME));
		type.setExpert(false);
		type.setOptional(true);
		types.add(type);

		// Indices follow RELATIONS order, with 0 for followers and 1 for friends, and followers is
		// the default.
		type = new ParameterTypeCategory(PARAMETER_RELATION,
				"Specifies whether friends or followers of that user should be retrieved.", RELATIONS, RELATION_FOLLOWERS);
		type.setExpert(false);
		type.setOptional(false);
		types.add(type);

		return types;
	}

}
