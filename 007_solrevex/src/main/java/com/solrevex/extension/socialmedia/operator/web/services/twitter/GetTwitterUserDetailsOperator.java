/*
 * Looks up one Twitter user, either by numeric id or by screen name, and returns that user's
 * profile as an example set with one row and sixteen columns. getGeneratedMetaData describes the
 * same columns, with the same types and in the same order, that createExampleSet builds.
 * createExampleSet creates the attributes, fetches the user through the client from getTwitter,
 * and fills a double array whose slot positions follow the order the attributes were added.
 * Strings are stored as nominal mapping indices, dates as epoch milliseconds, and null fields as
 * NaN. The query_type, id and user parameters decide which lookup runs.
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
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.Ontology;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class GetTwitterUserDetailsOperator extends AbstractTwitterOperator {

    /**
     * The selected index of query_type is compared against QUERY_TYPE_ID and QUERY_TYPE_NAME, so
     * those constants must stay equal to the positions of "id" and "name" in QUERY_TYPES.
     */
    public static final String      PARAMETER_QUERY_TYPE         = "query_type";
    public static final String[]    QUERY_TYPES                  = new String[] { "id", "name" };
    public static final int         QUERY_TYPE_ID                = 0;
    public static final int         QUERY_TYPE_NAME              = 1;
    /**
     * Only one of id and user is read per run, depending on query_type.
     */
    public static final String      PARAMETER_ID                 = "id";
    public static final String      PARAMETER_USER               = "user";

    // attribute names
    public static final String      ATTRIBUTE_ID                 = "Id";
    /**
     * These names are shared by getGeneratedMetaData and createExampleSet, so renaming one here
     * changes both the declared metadata and the built column together.
     */
    public static final String      ATTRIBUTE_NAME               = "Name";
    public static final String      ATTRIBUTE_SCREEN_NAME        = "ScreenName";
    public static final String      ATTRIBUTE_DESCRIPTION        = "Description";
    public static final String      ATTRIBUTE_URL                = "URL";
    public static final String      ATTRIBUTE_LOCATION           = "Location";
    public static final String      ATTRIBUTE_CREATED_AT         = "Created-At";
    public static final String      ATTRIBUTE_VERIFIED           = "Verified";
    public static final String      ATTRIBUTE_PROTECTED          = "Protected";
    public static final String      ATTRIBUTE_FOLLOWERS          = "Followers";
    public static final String      ATTRIBUTE_FRIENDS            = "Friends";
    public static final String      ATTRIBUTE_FAVOURITES         = "Favourites";
    public static final String      ATTRIBUTE_TWEETS             = "Tweets";
    public static final String      ATTRIBUTE_LANGUAGE           = "Language";
    public static final String      ATTRIBUTE_PROFILE_IMAGE_URL  = "Profile-Image-URL";
    public static final String      ATTRIBUTE_TIME_ZONE          = "Time-Zone";

    // boolean representations
    public static final String      FALSE                        = "false";
    /**
     * These are the only two labels the Verified and Protected columns ever receive.
     */
    public static final String      TRUE                         = "true";

    public GetTwitterUserDetailsOperator (OperatorDescription description) {
        super(description);
    }

    @Override
    public ExampleSetMetaData getGeneratedMetaData () {
        // Columns are declared in exactly the order createExampleSet adds its attributes: Id,
        // Name, ScreenName, Description, URL, Created-At, Location and so on down to Time-Zone.
        ExampleSetMetaData emd = new ExampleSetMetaData();
        emd.addAttribute(createIDAttributeMetadata(ATTRIBUTE_ID));
        emd.addAttribute(new AttributeMetaData(ATTRIBUTE_NAME, Ontology.NOMINAL));
        emd.addAttribute(new AttributeMetaData(ATTRIBUTE_SCREEN_NAME, Ontology.NOMINAL));
        AttributeMetaData amd = new AttributeMetaData(ATTRIBUTE_DESCRIPTION, Ontology.NOMINAL);
        // Fields that can come back null from twitter4j get a missing-value count built from the
        // no-argument MDInteger, because createExampleSet writes NaN for them.
        amd.setNumberOfMissingValues(new MDInteger());
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_URL, Ontology.NOMINAL);
        amd.setNumberOfMissingValues(new MDInteger());
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_CREATED_AT, Ontology.DATE_TIME);
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_LOCATION, Ontology.NOMINAL);
        amd.setNumberOfMissingValues(new MDInteger());
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_VERIFIED, Ontology.BINOMINAL);
        amd.setNumberOfMissingValues(new MDInteger());
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_PROTECTED, Ontology.BINOMINAL);
        amd.setNumberOfMissingValues(new MDInteger());
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_FOLLOWERS, Ontology.INTEGER);
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_FRIENDS, Ontology.INTEGER);
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_FAVOURITES, Ontology.INTEGER);
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_TWEETS, Ontology.INTEGER);
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_LANGUAGE, Ontology.NOMINAL);
        amd.setNumberOfMissingValues(new MDInteger());
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_PROFILE_IMAGE_URL, Ontology.NOMINAL);
        amd.setNumberOfMissingValues(new MDInteger());
        emd.addAttribute(amd);
        amd = new AttributeMetaData(ATTRIBUTE_TIME_ZONE, Ontology.NOMINAL);
        amd.setNumberOfMissingValues(new MDInteger());
        emd.addAttribute(amd);
        emd.setNumberOfExamples(new MDInteger());
        return emd;
    }

    /**
     * Builds the sixteen columns, fetches one user and adds exactly one row. A TwitterException
     * from the lookup becomes a UserError, and a query type index other than 0 or 1 becomes an
     * IllegalArgumentException.
     */
    public ExampleSet createExampleSet () throws UserError {
        List<Attribute> attributes = new LinkedList<Attribute>();
        Attribute idAttribute = createIDAttribute(ATTRIBUTE_ID);
        attributes.add(idAttribute);
        Attribute nameAttribute = AttributeFactory.createAttribute(ATTRIBUTE_NAME, Ontology.NOMINAL);
        attributes.add(nameAttribute);
        Attribute screenNameAttribute = AttributeFactory.createAttribute(ATTRIBUTE_SCREEN_NAME, Ontology.NOMINAL);
        attributes.add(screenNameAttribute);
        Attribute descriptionAttribute = AttributeFactory.createAttribute(ATTRIBUTE_DESCRIPTION, Ontology.NOMINAL);
        attributes.add(descriptionAttribute);
        Attribute urlAttribute = AttributeFactory.createAttribute(ATTRIBUTE_URL, Ontology.NOMINAL);
        attributes.add(urlAttribute);
        Attribute createdAtAttribute = AttributeFactory.createAttribute(ATTRIBUTE_CREATED_AT, Ontology.DATE_TIME);
        attributes.add(createdAtAttribute);
        Attribute locationAttribute = AttributeFactory.createAttribute(ATTRIBUTE_LOCATION, Ontology.NOMINAL);
        attributes.add(locationAttribute);
        Attribute verifiedAttribute = AttributeFactory.createAttribute(ATTRIBUTE_VERIFIED, Ontology.BINOMINAL);
        // Mapping false and then true before any user is read fixes their indices whatever the
        // first row holds; without this, a verified user would get true mapped to 0.
        verifiedAttribute.getMapping().mapString(FALSE); // 0
        verifiedAttribute.getMapping().mapString(TRUE); // 1
        attributes.add(verifiedAttribute);
        Attribute protectedAttribute = AttributeFactory.createAttribute(ATTRIBUTE_PROTECTED, Ontology.BINOMINAL);
        protectedAttribute.getMapping().mapString(FALSE); // 0
        protectedAttribute.getMapping().mapString(TRUE); // 1
        attributes.add(protectedAttribute);
        Attribute followersAttribute = AttributeFactory.createAttribute(ATTRIBUTE_FOLLOWERS, Ontology.INTEGER);
        attributes.add(followersAttribute);
        Attribute friendsAttribute = AttributeFactory.createAttribute(ATTRIBUTE_FRIENDS, Ontology.INTEGER);
        attributes.add(friendsAttribute);
        Attribute favouritesAttribute = AttributeFactory.createAttribute(ATTRIBUTE_FAVOURITES, Ontology.INTEGER);
        attributes.add(favouritesAttribute);
        Attribute tweetsAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TWEETS, Ontology.INTEGER);
        attributes.add(tweetsAttribute);
        Attribute languageAttribute = AttributeFactory.createAttribute(ATTRIBUTE_LANGUAGE, Ontology.NOMINAL);
        attributes.add(languageAttribute);
        Attribute profileImageUrlAttribute = AttributeFactory.createAttribute(ATTRIBUTE_PROFILE_IMAGE_URL, Ontology.NOMINAL);
        attributes.add(profileImageUrlAttribute);
        Attribute timeZoneAttribute = AttributeFactory.createAttribute(ATTRIBUTE_TIME_ZONE, Ontology.NOMINAL);
        attributes.add(timeZoneAttribute);
        // The builder takes the list in order, so each attribute's position in this list is the
        // index it must be given in the data array below.
        ExampleSetBuilder builder = ExampleSets.from(attributes);

        Twitter twitter = getTwitter();
        try {
            User user = null;
            // Index 0 calls showUser with the numeric id parameter, and index 1 calls it with the
            // screen-name string.
            switch (getParameterAsInt(PARAMETER_QUERY_TYPE)) {
                case QUERY_TYPE_ID:
                    user = twitter.showUser(getParameterAsLong(PARAMETER_ID));
                    break;
                case QUERY_TYPE_NAME:
                    user = twitter.showUser(getParameterAsString(PARAMETER_USER));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown query type " + getParameterAsInt(PARAMETER_QUERY_TYPE));
            }
                
            // There is one slot per attribute in list order, for example data[7] is Verified and
            // data[8] is Protected, so the assignments below may run in any order but the indices
            // may not change.
            double[] data = new double[attributes.size()];
            // The user id is passed through calculateIDValue together with idAttribute, the column
            // made by createIDAttribute.
            data[0] = calculateIDValue(idAttribute, user.getId());
            String name = user.getName();
            // Each string field is stored as the index that mapString returns for it, and a null
            // field becomes NaN, the missing value.
            data[1] = name == null ? Double.NaN : nameAttribute.getMapping().mapString(name);
            String screenName = user.getScreenName();
            data[2] = screenName == null ? Double.NaN : screenNameAttribute.getMapping().mapString(screenName);
            String description = user.getDescription();
            data[3] = description == null ? Double.NaN : descriptionAttribute.getMapping().mapString(description);
            // getURL is checked first so that toString is never called on null, which leaves the
            // inner check covering only a null string.
            if (user.getURL() != null) {
                String url = user.getURL().toString();
                data[4] = url == null ? Double.NaN : urlAttribute.getMapping().mapString(url);
            } else {
                data[4] = Double.NaN;
            }
            Date createdAt = user.getCreatedAt();
            // Dates are stored as milliseconds since the epoch, so a Date one second after the
            // epoch becomes 1000.0.
            data[5] = createdAt == null ? Double.NaN : createdAt.getTime();
            String location = user.getLocation();
            data[6] = location == null ? Double.NaN : locationAttribute.getMapping().mapString(location);
            // Protected and Verified are never missing: the boolean is turned into TRUE or FALSE
            // and then mapped, giving 1 or 0 because of the mapping order fixed above.
            data[8] = user.isProtected() ? protectedAttribute.getMapping().mapString(TRUE) : protectedAttribute
                    .getMapping().mapString(FALSE);
            data[7] = user.isVerified() ? verifiedAttribute.getMapping().mapString(TRUE) : verifiedAttribute
                    .getMapping().mapString(FALSE);
            // The four counts are copied straight into the row as numbers and have no
            // missing-value case.
            data[9] = user.getFollowersCount();
            data[10] = user.getFriendsCount();
            data[11] = user.getFavouritesCount();
            data[12] = user.getStatusesCount();
            String language = user.getLang();
            data[13] = language == null ? Double.NaN : languageAttribute.getMapping().mapString(language);
            String profileImageUrl = user.getProfileImageURL();
            data[14] = profileImageUrl == null ? Double.NaN : profileImageUrlAttribute.getMapping().mapString(
                    profileImageUrl);
            String timeZone = user.getTimeZone();
            data[15] = timeZone == null ? Double.NaN : timeZoneAttribute.getMapping().mapString(timeZone);
            builder.addRow(data);
        } catch (TwitterException e) {
            // Any TwitterException raised by showUser is rethrown as a UserError that carries the
            // twitter.api_connection key and the original exception.
            throw new UserError(this, e, "twitter.api_connection");
        }
        // At this point exactly one row has been added; every failure path has already thrown.
        return builder.build();
    }

    @Override
    public List<ParameterType> getParameterTypes () {
        // Parameters from the superclass come first, and the three defined here are appended after
        // them.
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type;

        // query type
        type = new ParameterTypeCategory(
                PARAMETER_QUERY_TYPE,
                "Specifies whether a user should be searched by id or screen name.",
                QUERY_TYPES,
                QUERY_TYPE_NAME);
        // query_type defaults to name (index 1), so a new operator looks users up by screen name.
        type.setOptional(false);
        type.setExpert(false);
        types.add(type);

        // if the query type is id:
        type = new ParameterTypeLong(PARAMETER_ID, "The id of the user.", 0, Long.MAX_VALUE);
        // The id parameter applies only while query_type is "id"; its range of 0 to Long.MAX_VALUE
        // rejects negative ids.
        type.registerDependencyCondition(new EqualTypeCondition(
                this,
                PARAMETER_QUERY_TYPE,
                QUERY_TYPES,
                true,
                QUERY_TYPE_ID));
        // It is optional because only one of the two modes needs it.
        type.setOptional(true);
        type.setExpert(false);
        types.add(type);

        // if the query type is name:
        type = new ParameterTypeString(PARAMETER_USER, "The screen name of the user.");
        // The user parameter applies only while query_type is "name", the mirror of the id
        // parameter's condition.
        type.registerDependencyCondition(new EqualTypeCondition(
                this,
                PARAMETER_QUERY_TYPE,
                QUERY_TYPES,
                true,
                QUERY_TYPE_NAME));
        type.setOptional(true);
        type.setExpert(false);
        types.add(type);

        return types;
    }

}
