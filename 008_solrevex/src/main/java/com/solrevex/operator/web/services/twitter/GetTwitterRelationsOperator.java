/*
 * Lists the followers or friends of one Twitter user as a two-column example set. The first column
 * identifies the queried user, by numeric id or by name, and the second holds one related account
 * id per row. createExampleSet picks both columns from the query type and relation parameters,
 * pages through the API with a cursor to collect every id, then writes one row per id.
 * getGeneratedMetaData mirrors the same column choice before execution.
 */
package com.solrevex.operator.web.services.twitter;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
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

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Returns the ids of all friends or followers of a user.
 * 
 * 
 */
public class GetTwitterRelationsOperator extends AbstractTwitterOperator {

	public static final String PARAMETER_QUERY_TYPE = "query_type";
	
	/**
	 * Array positions must match QUERY_TYPE_ID and QUERY_TYPE_NAME, since the category parameter
	 * yields the selected index.
	 */
	public static final String[] QUERY_TYPES = {
		"id",
		"name"
	};

	public static final int QUERY_TYPE_ID = 0;
	
	public static final int QUERY_TYPE_NAME = 1;
	
	// queries by id
	public static final String PARAMETER_ID = "id";
	
	// queries by user name
	public static final String PARAMETER_USER = "user";
	
	public static final String ATTRIBUTE_ID = "Id";
	
	public static final String ATTRIBUTE_NAME = "Name";
	
	public static final String PARAMETER_RELATION = "relation";
	
	/**
	 * Array positions must match RELATION_FOLLOWERS and RELATION_FRIENDS, for the same reason.
	 */
	public static final String[] RELATIONS = {
		"followers",
		"friends"
	};
	
	public static final int RELATION_FOLLOWERS = 0;
	
	public static final int RELATION_FRIENDS = 1;
	
	public static final String ATTRIBUTE_FRIEND_ID = "Friend-Id";
	
	public static final String ATTRIBUTE_FOLLOWER_ID = "Follower-Id";
	
	public GetTwitterRelationsOperator(OperatorDescription description) {
        super(description);
    }
    
    /**
     * A switch whose parameter cannot be read is skipped silently, so the metadata simply lacks
     * that column instead of failing. The row count is left open.
     */
    @Override
	public ExampleSetMetaData getGeneratedMetaData() {
        ExampleSetMetaData emd = new ExampleSetMetaData();

        try {
			switch (this.getParameterAsInt(PARAMETER_QUERY_TYPE)) {
			case QUERY_TYPE_ID:
				emd.addAttribute(new AttributeMetaData(ATTRIBUTE_ID, Ontology.NUMERICAL));
				break;
			case QUERY_TYPE_NAME:
				emd.addAttribute(new AttributeMetaData(ATTRIBUTE_NAME, Ontology.NOMINAL));
				break;
			default:
				break;
			}
		} catch (UndefinedParameterError e) { }
		
        try {
			switch (this.getParameterAsInt(PARAMETER_RELATION)) {
			case RELATION_FOLLOWERS:
				emd.addAttribute(new AttributeMetaData(ATTRIBUTE_FOLLOWER_ID, Ontology.NUMERICAL));
				break;
			case RELATION_FRIENDS:
				emd.addAttribute(new AttributeMetaData(ATTRIBUTE_FRIEND_ID, Ontology.NUMERICAL));
				break;
			default:
				break;
			}
		} catch (UndefinedParameterError e) { }
        
        emd.setNumberOfExamples(new MDInteger());
        return emd;
    }
	    
    @Override
    public ExampleSet createExampleSet() throws UserError {
    	List<Attribute> attributes = new LinkedList<Attribute>();
    	Attribute nameAttribute = null;
    	// Column 0 holds the queried user's id or name, depending on query type. Only the name
    	// attribute is kept in a variable, because its mapping is needed later to encode the name.
    	switch (this.getParameterAsInt(PARAMETER_QUERY_TYPE)) {
		case QUERY_TYPE_ID:
			Attribute idAttribute = AttributeFactory.createAttribute(ATTRIBUTE_ID, Ontology.NUMERICAL);
			attributes.add(idAttribute);
			break;
		case QUERY_TYPE_NAME:
			nameAttribute = AttributeFactory.createAttribute(ATTRIBUTE_NAME, Ontology.NOMINAL);
			attributes.add(nameAttribute);
			break;
		default:
			throw new IllegalArgumentException("Unknown query type " + this.getParameterAsInt(PARAMETER_QUERY_TYPE));
		}
    	
    	// Column 1 is named after the relation, but in both cases it holds related account ids.
    	Attribute relatedIdAttribute = null;
    	switch (this.getParameterAsInt(PARAMETER_RELATION)) {
		case RELATION_FOLLOWERS:
			relatedIdAttribute = AttributeFactory.createAttribute(ATTRIBUTE_FOLLOWER_ID, Ontology.NUMERICAL);
			break;
		case RELATION_FRIENDS:
			relatedIdAttribute = AttributeFactory.createAttribute(ATTRIBUTE_FRIEND_ID, Ontology.NUMERICAL);
			break;
		default:
			throw new IllegalArgumentException("Unknown relation type " + this.getParameterAsInt(PARAMETER_RELATION));
		}
    	attributes.add(relatedIdAttribute);
    	
    	MemoryExampleTable table = new MemoryExampleTable(attributes);
    	
    	// get the twitter connection
    	Twitter twitter = getTwitter();
    	
		try {
			// Only one of userId and userName is filled; the other keeps 0 or null and is not used
			// by the calls made for that query type.
			long userId = 0;
			String userName = null;
			if(this.getParameterAsInt(PARAMETER_QUERY_TYPE) == QUERY_TYPE_ID){
				userId = this.getParameterAsLong(PARAMETER_ID);
			} else {
				userName = this.getParameterAsString(PARAMETER_USER);
			}
			// twitter4j cursors start at -1 for the first page, and each response carries the next
			// cursor, with 0 marking the last page. For ids split over two pages, the cursor goes
			// -1, then the returned value, then 0, which ends the loop.
			long cursor = -1;
			List<Long> relatedIdList = new LinkedList<Long>();
			IDs relatedIDs = null;
			do {
				switch (this.getParameterAsInt(PARAMETER_RELATION)) {
				case RELATION_FOLLOWERS:
					if(this.getParameterAsInt(PARAMETER_QUERY_TYPE) == QUERY_TYPE_ID) {
						relatedIDs = twitter.getFollowersIDs(userId, cursor);
						// The page's primitive long[] is boxed with ArrayUtils.toObject so it can
						// be appended to the list.
						relatedIdList.addAll(Arrays.asList(ArrayUtils.toObject(relatedIDs.getIDs())));
					} else {
						relatedIDs = twitter.getFollowersIDs(userName, cursor);
						relatedIdList.addAll(Arrays.asList(ArrayUtils.toObject(relatedIDs.getIDs())));
					}
					break;
				case RELATION_FRIENDS:
					if(this.getParameterAsInt(PARAMETER_QUERY_TYPE) == QUERY_TYPE_ID) {
						relatedIDs = twitter.getFriendsIDs(userId, cursor);
						relatedIdList.addAll(Arrays.asList(ArrayUtils.toObject(relatedIDs.getIDs())));
					} else {
						relatedIDs = twitter.getFriendsIDs(userName, cursor);
						relatedIdList.addAll(Arrays.asList(ArrayUtils.toObject(relatedIDs.getIDs())));
					}
					break;
				default:
					break;
				}
			} while ((cursor = relatedIDs.getNextCursor()) != 0);
			
			// Every row repeats the same user key in column 0, so a user with three followers
			// yields three rows. An empty relation leaves the table empty.
			Iterator<Long> iterator = relatedIdList.iterator();
			while(iterator.hasNext()) {
				long relatedID = iterator.next();
				double[] data = new double[attributes.size()];
				if(this.getParameterAsInt(PARAMETER_QUERY_TYPE) == QUERY_TYPE_ID) {
					data[0] = userId;
				} else {
					// The name is stored as the value the Name attribute's mapping returns for it;
					// a null name becomes missing.
					data[0] = (userName == null) ? Double.NaN : nameAttribute.getMapping().mapString(userName);
				}
				data[1] = relatedID;
				table.addDataRow(new DoubleArrayDataRow(data));
			}
		} catch (TwitterException e) {
			// A failure on any page drops the ids already gathered and reports a user error
			// instead.
			throw new UserError(this, e, "twitter.api_connection");
		}
    	    	
		return table.createExampleSet();
    }
    
    @Override
	public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Query type defaults to name.
        ParameterType type = new ParameterTypeCategory(PARAMETER_QUERY_TYPE, "Specifies whether a user should be searched by id or screen name.", QUERY_TYPES, QUERY_TYPE_NAME);
        type.setExpert(false);
        type.setOptional(false);
        types.add(type);
        
        type = new ParameterTypeLong(PARAMETER_ID, "The id of the user.", 0, Long.MAX_VALUE);
        // The id and user parameters are each shown only for their own query type, and both are
        // optional; createExampleSet reads only the one matching the selection.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_QUERY_TYPE, QUERY_TYPES, true, QUERY_TYPE_ID));
        type.setExpert(false);
        type.setOptional(true);
        types.add(type);
        type = new ParameterTypeString(PARAMETER_USER, "The screen name of the user.");
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_QUERY_TYPE, QUERY_TYPES, true, QUERY_TYPE_NAME));
        type.setExpert(false);
        type.setOptional(true);
        types.add(type);

        // Relation defaults to followers.
        type = new ParameterTypeCategory(PARAMETER_RELATION, "Specifies whether friends or followers of that user should be retrieved.", RELATIONS, RELATION_FOLLOWERS);
        type.setExpert(false);
        type.setOptional(false);
        types.add(type);
        
        return types;
    }



}
