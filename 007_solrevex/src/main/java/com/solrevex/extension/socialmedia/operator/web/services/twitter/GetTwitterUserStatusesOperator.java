/*
 * Fetches the timeline of one Twitter user, chosen by numeric id or by screen name, as a list of
 * statuses. getStatuses receives the client and a page limit and requests pages of up to 100
 * statuses, optionally bounded by since_id and max_id. It keeps appending pages to the first
 * response until the page limit is reached. getParameterTypes adds the user-selection parameters
 * and then the shared paging ones.
 */
package com.solrevex.extension.socialmedia.operator.web.services.twitter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;

import java.util.List;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetTwitterUserStatusesOperator extends AbstractStatusTwitterOperator {

    /**
     * As in the user-details operator, QUERY_TYPE_ID and QUERY_TYPE_NAME must match the positions
     * in QUERY_TYPES that the category parameter returns.
     */
    public static final String      PARAMETER_QUERY_TYPE         = "query_type";
    public static final String[]    QUERY_TYPES                  = new String[] { "id", "name" };
    public static final int         QUERY_TYPE_ID                = 0;
    public static final int         QUERY_TYPE_NAME              = 1;
    public static final String      PARAMETER_ID                 = "id";
    public static final String      PARAMETER_USER               = "user";

    public GetTwitterUserStatusesOperator (OperatorDescription description) {
        super(description);
    }

    @Override
    public List<Status> getStatuses (Twitter twitter, int maxPages) throws UndefinedParameterError, UserError, TwitterException {
        // Pages are numbered from 1, and page 1 is requested before the loop starts.
        int page = 1;
        Paging paging = new Paging(page);
        // With 100 statuses per page, a maxPages of 3 yields at most 300 statuses.
        paging.setCount(100);
        if (isParameterSet("since_id")) {
            paging.setSinceId(getParameterAsLong("since_id"));
        }
        if (isParameterSet("max_id")) {
            paging.setMaxId(getParameterAsLong("max_id"));
        }
        ResponseList<Status> responses = null;
        // An index other than 0 or 1 leaves responses null, which skips the loop and is returned
        // unchanged.
        switch (getParameterAsInt(PARAMETER_QUERY_TYPE)) {
            case QUERY_TYPE_ID:
                responses = twitter.getUserTimeline(getParameterAsLong(PARAMETER_ID), paging);
                break;
            case QUERY_TYPE_NAME:
                responses = twitter.getUserTimeline(getParameterAsString(PARAMETER_USER), paging);
                break;
            default:
                break;
        }
        // responses accumulates every page, so it is empty only when page 1 was empty. After that,
        // the loop requests pages until page reaches maxPages: maxPages 3 fetches pages 1, 2 and
        // 3, while maxPages 1 fetches only page 1.
        while (responses != null && !responses.isEmpty() && page < maxPages) {
            // The same Paging object is reused, so since_id, max_id and the count of 100 carry
            // over to every later page.
            paging.setPage(++page);
            switch (getParameterAsInt(PARAMETER_QUERY_TYPE)) {
                case QUERY_TYPE_ID:
                    responses.addAll(twitter.getUserTimeline(getParameterAsLong(PARAMETER_ID), paging));
                    break;
                case QUERY_TYPE_NAME:
                    responses.addAll(twitter.getUserTimeline(getParameterAsString(PARAMETER_USER), paging));
                    break;
                default:
                    break;
            }
        }
        return responses;
    }

    @Override
    public List<ParameterType> getParameterTypes () {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type;

        // query type
        type = new ParameterTypeCategory(
                PARAMETER_QUERY_TYPE,
                "Specifies whether a user should be searched by id or screen name.",
                QUERY_TYPES,
                QUERY_TYPE_NAME);
        type.setOptional(false);
        type.setExpert(false);
        types.add(type);

        // if the query type is id:
        type = new ParameterTypeLong(PARAMETER_ID, "The id of the user.", 0, Long.MAX_VALUE);
        type.setOptional(true);
        type.setExpert(false);
        type.registerDependencyCondition(new EqualTypeCondition(
                this,
                PARAMETER_QUERY_TYPE,
                QUERY_TYPES,
                true,
                QUERY_TYPE_ID));
        types.add(type);

        // if the query type is name:
        type = new ParameterTypeString(PARAMETER_USER, "The screen name of the user.");
        type.setOptional(true);
        type.setExpert(false);
        type.registerDependencyCondition(new EqualTypeCondition(
                this,
                PARAMETER_QUERY_TYPE,
                QUERY_TYPES,
                true,
                QUERY_TYPE_NAME));
        types.add(type);

        // The paging parameters follow the user-selection parameters in the list.
        addPagingParameterTypes(types);

        return types;
    }

}
