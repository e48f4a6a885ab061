/*
 * Builds an OkHttp DELETE request from the inherited header, URL and body helpers. It allows a
 * JSON or XML request body and a text response, and leaves the body optional.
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
 * Extends {@link AbstractCrudSubmissionOperator} to perform a DELETE request.
 */
public class DeleteCrudOperator extends AbstractCrudSubmissionOperator {

    public DeleteCrudOperator(OperatorDescription description) {
        // The request body choices are JSON and XML only, and TEXT is the one response type.
        super(description, Arrays.asList(RequestBodyTypes.JSON, RequestBodyTypes.XML),
                Collections.singletonList(ResponseBodyTypes.TEXT));
    }

    @Override
    protected Request createRequest() throws OperatorException {
        return addRequestHeader(new Request.Builder())
                .url(getRequestURL())
                .delete(createRequestBody())
                .build();
    }

    @Override
    protected boolean isBodyMandatory() {
        // The body is optional here because OkHttp's delete() accepts a request with or without a
        // body.
        return false;
    }

}
