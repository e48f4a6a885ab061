/*
 * Builds an OkHttp GET request from the inherited headers and URL, with no body; no request body
 * type is offered, while every response body type is.
 */
package com.solrevex.operator.web.io.crud;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.Request;

/**
 * Web operator
 * <p>
 * Extends {@link AbstractCrudOperator} to perform a GET request.
 */
public class GetCrudOperator extends AbstractCrudOperator {

    public GetCrudOperator(OperatorDescription description) {
        super(description, Collections.emptyList(), Arrays.asList(ResponseBodyTypes.values()));
    }

    @Override
    protected Request createRequest() throws OperatorException {
        // get() sets the method without a body, so no body helper is called.
        return addRequestHeader(new Request.Builder()).url(getRequestURL()).get().build();
    }

}
