/*
 * Builds an OkHttp PATCH request from the inherited header, URL and body helpers. It allows JSON,
 * form or XML bodies, expects text responses, and marks the body as mandatory.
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
 * Extends {@link AbstractCrudSubmissionOperator} to perform a PATCH request.
 */
public class PatchCrudOperator extends AbstractCrudSubmissionOperator {

    public PatchCrudOperator(OperatorDescription description) {
        // BINARY is the one request body type left out here, unlike in POST and PUT.
        super(description, Arrays.asList(RequestBodyTypes.JSON, RequestBodyTypes.FORM, RequestBodyTypes.XML),
                Collections.singletonList(ResponseBodyTypes.TEXT));
    }

    @Override
    public Request createRequest() throws OperatorException {
        return addRequestHeader(new Request.Builder())
                .url(getRequestURL())
                .patch(createRequestBody())
                .build();
    }

    @Override
    protected boolean isBodyMandatory() {
        // True, which matches OkHttp's patch(), since it rejects a null body.
        return true;
    }
}
