/*
 * Runs a Twitter search for a query string and returns the matching statuses, following each
 * result's next-page query until maxPages pages have been fetched or no further page exists.
 * getStatuses builds one twitter4j Query from the operator parameters. These are the required
 * search term; optional language, result type, since_id and max_id bounds, locale and an until
 * day; and, when the geo filter flag is on, a circle given by latitude, longitude, radius and
 * unit. getParameterTypes declares these parameters and ties the four geo ones to the flag.
 */
package com.solrevex.extension.socialmedia.operator.web.services.twitter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDate;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import twitter4j.GeoLocation;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SearchTwitterOperator extends AbstractStatusTwitterOperator {

    public static final String      PARAMETER_QUERY                 = "query";
    public static final String      PARAMETER_GEOCODE_LATITUDE      = "latitude";
    public static final String      PARAMETER_GEOCODE_LONGITUDE     = "longitude";
    public static final String      PARAMETER_GEOCODE_RADIUS        = "radius";
    public static final String      PARAMETER_LANGUAGE              = "language";
    public static final String      PARAMETER_LOCALE                = "locale";
    public static final String      PARAMETER_UNTIL                 = "until";
    public static final String      PARAMETER_FILTER_BY_GEOLOCATION = "filter_by_geo_location";
    public static final String      PARAMETER_RESULT_TYPE           = "result_type";
    // mixed, recent or popular
    public static final String[]    RESULT_TYPES                    = new String[] { "recent or popular", "recent", "popular" };
    /**
     * getStatuses maps index 0 to Query.MIXED, 1 to RECENT and 2 to POPULAR, and any other index
     * also falls back to MIXED.
     */
    public static final int         RESULT_TYPE_MIXED               = 0;
    public static final int         RESULT_TYPE_RECENT              = 1;
    public static final int         RESULT_TYPE_POPULAR             = 2;
    public static final String      PARAMETER_RADIUS_UNIT           = "radius_unit";
    public static final String[]    RADIUS_UNIT                     = new String[] { "miles", "kilometers" };
    /**
     * getStatuses treats index 0 as miles and every other index as kilometers.
     */
    public static final int         RADIUS_TYPE_MILES               = 0;
    public static final int         RADIUS_TYPE_KILOMETERS          = 1;

    public SearchTwitterOperator (OperatorDescription description) {
        super(description);
    }

    @Override
    public List<Status> getStatuses (Twitter twitter, int maxPages) throws UndefinedParameterError, UserError, TwitterException {
        // The required term becomes the query text, and all the other settings below are layered
        // onto this one Query object.
        Query query = new Query(getParameterAsString(PARAMETER_QUERY));
        // number of tweets to return per page
        query.setCount(100);

        if (isParameterSet(PARAMETER_LANGUAGE)) {
            query.setLang(getParameterAsString(PARAMETER_LANGUAGE));
        }

        // Result type is applied only when the parameter is set; otherwise the query is left
        // without one.
        if (isParameterSet(PARAMETER_RESULT_TYPE)) {
            int type = getParameterAsInt(PARAMETER_RESULT_TYPE);
            switch (type) {
                case RESULT_TYPE_MIXED:
                    query.setResultType(Query.MIXED);
                    break;
                case RESULT_TYPE_RECENT:
                    query.setResultType(Query.RECENT);
                    break;
                case RESULT_TYPE_POPULAR:
                    query.setResultType(Query.POPULAR);
                    break;
                default:
                    query.setResultType(Query.MIXED);
                    break;
            }
        }

        // set start and end for search query
        if (isParameterSet("since_id")) {
            // since_id and max_id are read by their literal keys and bound the id range of the
            // search.
            query.setSinceId(getParameterAsLong("since_id"));
        }
        if (isParameterSet("max_id")) {
            query.setMaxId(getParameterAsLong("max_id"));
        }

        // narrow your search by provided latitude, longitude and radius
        if (getParameterAsBoolean(PARAMETER_FILTER_BY_GEOLOCATION)) {

            // Any unit index other than the miles index selects kilometers.
            Query.Unit unit = null;
            //miles
            if (getParameterAsInt(PARAMETER_RADIUS_UNIT) == RADIUS_TYPE_MILES)
                unit = Query.Unit.mi;
            else //km
                unit = Query.Unit.km;

            // Latitude, longitude and radius are read only inside this branch, so they have no
            // effect unless the geo filter flag is true.
            query.setGeoCode(new GeoLocation(getParameterAsDouble(PARAMETER_GEOCODE_LATITUDE), getParameterAsDouble(PARAMETER_GEOCODE_LONGITUDE)),
                    getParameterAsDouble(PARAMETER_GEOCODE_RADIUS), unit);

        }

        // set query locale
        if (isParameterSet(PARAMETER_LOCALE)) {
            query.setLocale(getParameterAsString(PARAMETER_LOCALE));
        }

        // filter for tweets before a specific date
        if (isParameterSet(PARAMETER_UNTIL)) {
            // Only year, month and day reach the query: SimpleDateFormat writes yyyy-MM-dd in the
            // JVM's default time zone, so the time of day is dropped.
            final Date until = ParameterTypeDate.getParameterAsDate(PARAMETER_UNTIL, this);
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            query.setUntil(dateFormat.format(until));
        }

        // The first page is always fetched, so at least one request is made even when maxPages is
        // 0 or 1.
        QueryResult result = twitter.search(query);
        List<Status> statuses = result.getTweets();
        int i = 0;
        // i counts pages already fetched: with maxPages 3, ++i yields 1 and 2, so two follow-up
        // searches run, giving three pages in all. A null nextQuery ends the loop early when no
        // further page exists.
        while (++i < maxPages) {
            query = result.nextQuery();
            if (query == null) {
                break;
            } else {
                result = twitter.search(query);
                // Each page's tweets are appended to the list from the first result, and that list
                // is returned.
                statuses.addAll(result.getTweets());
            }
        }
        return statuses;
    }

    @Override
    public List<ParameterType> getParameterTypes () {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type;

        // query parameter
        type = new ParameterTypeString(PARAMETER_QUERY, "The term that should be searched.", false, false);
        types.add(type);

        type = new ParameterTypeCategory(
                PARAMETER_RESULT_TYPE,
                "Specifies the preferred search result type.",
                RESULT_TYPES,
                RESULT_TYPE_MIXED,
                false);
        // Result type defaults to mixed (index 0) and is shown only in expert mode.
        type.setExpert(true);
        types.add(type);

        // The paging parameters sit between result type and language in the parameter list.
        addPagingParameterTypes(types);

        // language parameter
        type = new ParameterTypeString(
                PARAMETER_LANGUAGE,
                "Restricts tweets to the given language, specified by an ISO 639-1 code.");
        types.add(type);

        type = new ParameterTypeString(
                PARAMETER_LOCALE,
                "Specify the language of the query you are sending. (The official Twitter API mentions, that only 'ja' is currently effective)");
        types.add(type);

        type = new ParameterTypeDate(
                PARAMETER_UNTIL,
                "Returns tweets generated before the given date. The values year, month, and day are used as search parameters.");
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_FILTER_BY_GEOLOCATION,
                "If checked, search results are filtered by their distance from a given geo location.", false);
        types.add(type);

        // Latitude is limited to -90 to 90, and longitude below to -180 to 180.
        type = new ParameterTypeDouble(PARAMETER_GEOCODE_LATITUDE, "The latitude of the geo location.", -90.0d, 90.0d);
        type.setExpert(true);
        // This one condition on filter_by_geo_location is registered on all four geo parameters,
        // so they are shown or hidden together.
        BooleanParameterCondition geoCondition = new BooleanParameterCondition(
                this,
                PARAMETER_FILTER_BY_GEOLOCATION,
                true,
                true);
        type.registerDependencyCondition(geoCondition);
        types.add(type);
        type = new ParameterTypeDouble(PARAMETER_GEOCODE_LONGITUDE, "The longitude of the geo location.", -180.0d, 180.0d);
        type.setExpert(true);
        type.registerDependencyCondition(geoCondition);
        types.add(type);

        // Double.MIN_VALUE is the smallest positive double, so the allowed radius range excludes
        // zero and negative values.
        type = new ParameterTypeDouble(PARAMETER_GEOCODE_RADIUS, "The radius of the geo location.", Double.MIN_VALUE, Double.MAX_VALUE);
        type.setExpert(true);
        type.registerDependencyCondition(geoCondition);
        types.add(type);

        type = new ParameterTypeCategory(
                PARAMETER_RADIUS_UNIT,
                "The type of the geo location radius.",
                RADIUS_UNIT,
                RADIUS_TYPE_MILES);
        // The radius unit defaults to miles, index 0.
        type.setExpert(true);
        type.registerDependencyCondition(geoCondition);
        types.add(type);

        return types;
    }

}
