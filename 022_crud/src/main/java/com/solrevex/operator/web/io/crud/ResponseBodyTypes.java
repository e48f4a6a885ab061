package com.solrevex.operator.web.io.crud;

/**
 * Supported CRUD response body types.
 */
public enum ResponseBodyTypes {
    TEXT, BINARY;
}
