/*
 * Lists three chart sizes, from small to large, as plain constants with no behavior.
 */
package com.sforce.soap.partner;

public enum ReportChartSize {

    SMALL,  
    MEDIUM,  
    LARGE,

}
