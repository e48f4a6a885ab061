package com.solrevex.operator.web.io.crud;

/**
 * Supported CRUD body types.
 */
public enum RequestBodyTypes {
    JSON, FORM, BINARY, XML;
}
