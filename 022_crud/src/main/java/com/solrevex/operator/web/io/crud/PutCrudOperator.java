/*
 * Builds an OkHttp PUT request the same way as POST: headers are applied first, then the URL and
 * body. It offers every request and response body type.
 */
package com.solrevex.operator.web.io.crud;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;

import okhttp3.Request;

/**
 * Web operator
 * <p>
 * Extends {@link AbstractCrudSubmissionOperator} to perform a PUT request.
 */
public class PutCrudOperator extends AbstractCrudSubmissionOperator {

    public PutCrudOperator(OperatorDescription description) {
        // JSON, FORM, BINARY and XML are offered for the request, and TEXT and BINARY for the
        // response.
        super(description, Arrays.asList(RequestBodyTypes.values()), Arrays.asList(ResponseBodyTypes.values()));
    }

    @Override
    protected Request createRequest() throws OperatorException {
        return addRequestHeader(new Request.Builder())
                .url(getRequestURL())
                .put(createRequestBody())
                .build();
    }

    @Override
    protected boolean isBodyMandatory() {
        // True because OkHttp's put() rejects a null body.
        return true;
    }

}
