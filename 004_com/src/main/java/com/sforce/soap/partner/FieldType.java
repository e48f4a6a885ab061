/*
 * Enumerates the kinds of field value as plain constants, with no fields or methods of their own.
 */
package com.sforce.soap.partner;

public enum FieldType {

    string,  
    picklist,  
    multipicklist,  
    combobox,  
    reference,  
    base64,  
    /**
     * The leading underscore is needed because boolean, int and double are Java keywords.
     */
    _boolean,  
    currency,  
    textarea,  
    _int,  
    _double,  
    percent,  
    phone,  
    id,  
    date,  
    datetime,  
    time,  
    url,  
    email,  
    encryptedstring,  
    datacategorygroupreference,  
    location,  
    anyType,

}
