package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

/**
 * SortingOrder represents all possible sorting orders.
 *
 */
public enum SortingOrder {
    ASCENDING("A - Z"), DESCENDING("Z - A");

    private String value;

    private SortingOrder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching uses the display text such as "a - z", not the constant name, and ignores case.
     * Null or unmatched text throws IllegalArgumentException.
     */
    public static SortingOrder fromString(String strValue) {
        if (strValue != null) {
            for (SortingOrder order : SortingOrder.values()) {
                if (strValue.equalsIgnoreCase(order.getValue())) {
                    return order;
                }
            }
        }
        throw new IllegalArgumentException("No constant with text " + strValue
            + " found");
    }
}
