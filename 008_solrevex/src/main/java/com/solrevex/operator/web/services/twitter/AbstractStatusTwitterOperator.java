/*
 * Fetches tweets through a Twitter connection and turns them into a twelve-column example set, one
 * row per status. Subclasses supply the actual query through getStatuses, receiving the client
 * from getTwitter and a page count derived from the limit parameter. This class builds the
 * columns, converts each Status into a row of doubles and caps the row count at the limit.
 * getGeneratedMetaData describes the same columns before execution, so both methods must list the
 * same attributes and the same id role.
 */
package com.solrevex.operator.web.services.twitter;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import twitter4j.GeoLocation;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Queries the twitter service and generates an example set with Status objects.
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
	 * Largest number of results assumed per page when the limit is divided into pages.
	 */
	public static final int TWITTER_API_MAX_COUNT_SEARCH = 100;
	
	public AbstractStatusTwitterOperator(OperatorDescription description) {
        super(description);
    }
    
    /**
     * Declares the output before running. The Id column carries the "id" role that
     * createExampleSet also sets. Every column after From-User-Id gets a fresh MDInteger as its
     * missing-value count, because createExampleSet can write NaN for those fields. The row count
     * is left open, since it depends on what the service returns.
     */
    @Override
	public ExampleSetMetaData getGeneratedMetaData() {
        ExampleSetMetaData emd = new ExampleSetMetaData();

        AttributeMetaData amd = new AttributeMetaData(ATTRIBUTE_ID, Ontology.NUMERICAL, "id");
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_CREATED_AT, Ontology.DATE_TIME);
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_FROM_USER, Ontology.NOMINAL);
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_FROM_USER_ID, Ontology.NUMERICAL);
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_TO_USER, Ontology.NOMINAL);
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
        emd.setNumberOfExamples(new MDInteger());
        
        amd = new AttributeMetaData(ATTRIBUTE_RETWEET_COUNT, Ontology.INTEGER);
        amd.setNumberOfMissingValues(new MDInteger());
        emd.addAttribute(amd);
        emd.setNumberOfExamples(new MDInteger());
        
        return emd;
    }
	    
    @Override
    public ExampleSet createExampleSet() throws OperatorException {
    	// Attributes are added in the order that the data array indexes below use, Id at 0 through
    	// Retweet-Count at 11, so inserting or reordering a column means shifting every data[]
    	// index as well.
    	List<Attribute> attributes = new LinkedList<Attribute>();
    	Attribute idAttribute = AttributeFactory.createAttribute(ATTRIBUTE_ID, Ontology.NUMERICAL);
    	attributes.add(idAttribute);
    	Attribute dateAttribute = AttributeFactory.createAttribute(ATTRIBUTE_CREATED_AT, Ontology.DATE_TIME);
    	attributes.add(dateAttribute);
    	Attribute fromUserAttribute = AttributeFactory.createAttribute(ATTRIBUTE_FROM_USER, Ontology.NOMINAL);
    	attributes.add(fromUserAttribute);
    	Attribute fromUserIdAttribute = AttributeFactory.createAttribute(ATTRIBUTE_FROM_USER_ID, Ontology.NUMERICAL);
    	attributes.add(fromUserIdAttribute);
    	Attribute toUserAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TO_USER, Ontology.NOMINAL);
    	attributes.add(toUserAttribute);
    	Attribute toUserIdAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TO_USER_ID, Ontology.NUMERICAL);
    	attributes.add(toUserIdAttribute);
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
    	MemoryExampleTable table = new MemoryExampleTable(attributes);
    	
    	// get statuses
    	Twitter twitter = getTwitter();
    	// Ceiling division of the limit by the page size. A limit of 250 gives 250 / 100 = 2 with
    	// remainder 50, so maxPages becomes 3. The limit parameter's minimum of 1 keeps this at
    	// least 1.
    	int maxPages = this.getParameterAsInt(PARAMETER_LIMIT) / TWITTER_API_MAX_COUNT_SEARCH;
    	if(this.getParameterAsInt(PARAMETER_LIMIT) % TWITTER_API_MAX_COUNT_SEARCH > 0){
    		maxPages++;
    	}
    	
    	
		try {
			List<Status> statuses = getStatuses(twitter, maxPages);
			
			// A null list from the subclass yields an empty example set rather than an error.
			if(statuses != null){
		    	Iterator<Status> statIt = statuses.iterator();
		    	// Stops once the table holds limit rows, because the fetched pages can hold more
		    	// statuses than the limit; for example, 3 pages of up to 100 for a limit of 250.
		    	while(statIt.hasNext() && table.size() < this.getParameterAsInt(PARAMETER_LIMIT)){
		    		Status status = statIt.next();
		    		double[] data = new double[attributes.size()];
		    		data[0] = status.getId();
		    		Date date = status.getCreatedAt();
		    		// Dates are stored as epoch milliseconds from Date.getTime(); a missing date
		    		// becomes NaN.
		    		data[1] = (date == null) ? Double.NaN : date.getTime();
		    		
		    		User user = status.getUser();
		    		String fromUser = user.getName();
		    		// Nominal columns store the numeric value that the attribute's mapping returns
		    		// for the string, not the string itself.
		    		data[2] = (fromUser == null) ? Double.NaN : fromUserAttribute.getMapping().mapString(fromUser);
		    		data[3] = user.getId();
		    		
		    		String toUser = status.getInReplyToScreenName();
		    		data[4] = (toUser == null) ? Double.NaN : toUserAttribute.getMapping().mapString(toUser);
		    		long toUserId = status.getInReplyToUserId();
		    		// An in-reply-to user id of -1 is treated as no reply and stored as missing.
		    		data[5] = (toUserId == -1) ? Double.NaN : toUserId;
		    		
		    		String language = status.getLang();
		    		data[6] = (language == null) ? Double.NaN : languageAttribute.getMapping().mapString(language);
		    		
		    		String source = status.getSource();
		    		data[7] = (source == null) ? Double.NaN : sourceAttribute.getMapping().mapString(source);
		    		
		    		String text = status.getText();
		    		// Text is a string attribute, but it is still stored through its mapping like
		    		// the nominal columns.
		    		data[8] = (text == null) ? Double.NaN : textAttribute.getMapping().mapString(text);
		    		
		    		GeoLocation geoLocation = status.getGeoLocation();
		    		// Without a geo location, both coordinates are missing together.
		    		if(geoLocation == null){
		    			data[9] = Double.NaN;
		    			data[10] = Double.NaN;
		    		} else {
		    			data[9] = geoLocation.getLatitude();
		    			data[10] = geoLocation.getLongitude();
		    		}
		    		
		    		
		    		data[11] = status.getRetweetCount();
		    		
		    		table.addDataRow(new DoubleArrayDataRow(data));
		    	}
			}
		} catch (TwitterException e) {
			// Any API failure while fetching becomes a single user error, and rows already added
			// are not returned.
			throw new UserError(this, e, "twitter.api_connection");
		}
    	
    	
    	
    	
		ExampleSet exampleset = table.createExampleSet();
		// Gives the Id column the "id" role, matching the metadata declared in
		// getGeneratedMetaData.
		exampleset.getAttributes().setSpecialAttribute(idAttribute, "id");
    	
		return exampleset;
    }
    
	/**
	 * Implemented by subclasses to run their query with the given client. maxPages is the number
	 * of result pages of up to 100 needed to cover the limit. A null return is handled as no
	 * results.
	 */
	public abstract List<Status> getStatuses(Twitter twitter, int maxPages) throws UndefinedParameterError, UserError, TwitterException; 
	
	/**
	 * Not called by getParameterTypes here; subclasses call it to add the limit (1 to
	 * Integer.MAX_VALUE, default 100) plus the since and max ids. createExampleSet never reads
	 * those two ids itself, so using them is up to getStatuses.
	 */
	public void addPagingParameterTypes(List<ParameterType> types) {
        types.add(new ParameterTypeInt(PARAMETER_LIMIT, "The limit for the number of results.", 1, Integer.MAX_VALUE, 100));
        types.add(new ParameterTypeLong(PARAMETER_SINCE_ID, "Returns results with an ID greater than (that is, more recent than) the specified ID.", 0, Long.MAX_VALUE, true));
        types.add(new ParameterTypeLong(PARAMETER_MAX_ID, "Returns results with an ID less than (that is, older than) or equal to the specified ID.", 0, Long.MAX_VALUE, true));
	}



}
