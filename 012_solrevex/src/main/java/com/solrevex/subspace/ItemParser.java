/*
 * Turns association-rule items into Interval objects by reading their string form. Each item
 * string starts with a type marker, followed by the attribute name, a separator and a value.
 * parseInterval dispatches on the marker to the numerical or nominal parser. Numerical values must
 * contain a bracketed pair of numbers or signed infinity, and they are parsed with a US number
 * format. Splitting happens at the last separator, so an attribute name may itself contain the
 * separator text.
 */
package com.solrevex.subspace;

import com.solrevex.operator.learner.associations.Item;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemParser {

    /**
     * The two groups capture the endpoints; for example "[-1.5 - 3]" gives group 1 "-1.5" and
     * group 2 "3".
     */
    private static final String REGEX = "\\[(-?[0-9]+\\.?[0-9]*|-?\u221E) - (-?[0-9]+\\.?[0-9]*|-?\u221E)\\]";
    
    private static Locale FORMAT_LOCALE = Locale.US;
    private static NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(FORMAT_LOCALE);
    
    public static Pattern PATTERN = Pattern.compile(REGEX);
    
    public Interval parseInterval(Item item) throws ParseException {
        if ( isNumerical(item) )
            return parseNumericalInterval(item);
        
        if ( isNominal(item) )
            return parseNominalInterval(item);
        
        // A binominal value is named like a nominal one, "<attribute>__!SEP!__<value>", and is
        // read as one, so the value is kept and examples can be tested against it.
        if ( isBoolean(item) )
            return parseNominalInterval(item, "__!BOOL!__");
        
        throw new IllegalArgumentException("Item's type can not be parsed");
    }
    
    public NumericalInterval parseNumericalInterval(Item item) throws ParseException {
        if ( !isNumerical(item) )
            throw new IllegalArgumentException("This is not a numerical item and can not be parsed to an item");
        
        // Example: "__!NUMERICAL!__age__!SEP!__[18 - 30]" leaves "age__!SEP!__[18 - 30]", which
        // splits into the attribute "age" and the interval string "[18 - 30]".
        String sitem = item.toString().substring("__!NUMERICAL!__".length());
        // If no separator is present, splitIndex is -1 and the substring call below throws.
        int splitIndex = sitem.lastIndexOf("__!SEP!__");
        String attributeName = sitem.substring(0, splitIndex);
        String intervalString = sitem.substring(splitIndex + "__!SEP!__".length(), sitem.length());
        
        Matcher matcher = PATTERN.matcher(intervalString);
        // find, not matches, is used, so text around the brackets is tolerated.
        if ( !matcher.find() )
            throw new IllegalArgumentException("Can not parse item string '" + intervalString + "'");
        
        String group1 = matcher.group(1);
        String group2 = matcher.group(2);
        
        double left = NUMBER_FORMAT.parse(group1).doubleValue();
        double right = NUMBER_FORMAT.parse(group2).doubleValue();
        
        // The NumericalInterval constructor rejects a left endpoint above the right one.
        return new NumericalInterval(attributeName, left, right);
    }
    
    public NominalInterval parseNominalInterval(Item item) {
        if ( !isNominal(item) )
            throw new IllegalArgumentException("This is not a nominal item and can not be parsed to an item");
        
        return parseNominalInterval(item, "__!NOMINAL!__");
    }

    /**
     * Shared by nominal and boolean items; the prefix length decides how many characters are
     * stripped.
     */
    private NominalInterval parseNominalInterval(Item item, String prefix) {
        String sitem = item.toString().substring(prefix.length());
        int splitIndex = sitem.lastIndexOf("__!SEP!__");
        String attributeName = sitem.substring(0, splitIndex);
        String attributeValue = sitem.substring(splitIndex + "__!SEP!__".length(), sitem.length());
        
        return new NominalInterval(attributeName, attributeValue);
    }
    
    public BooleanInterval parseBooleanInterval(Item item) {
        if ( !isBoolean(item) )
            throw new IllegalArgumentException("This is not a boolean item and can not be parsed to an item");
        
        // The text after the prefix is "<attribute>__!SEP!__<value>"; a boolean interval keeps
        // the attribute alone.
        String sitem = item.toString().substring("__!BOOL!__".length());
        int splitIndex = sitem.lastIndexOf("__!SEP!__");
        // Without a separator, the whole remainder is taken as the attribute name.
        return new BooleanInterval(splitIndex < 0 ? sitem : sitem.substring(0, splitIndex));
    }
    
    public boolean isBoolean(Item item) {
        String sitem = item.toString();
        return sitem.startsWith("__!BOOL!__");
    }
    
    public boolean isNominal(Item item) {
        String sitem = item.toString();
        return sitem.startsWith("__!NOMINAL!__");
    }
    
    public boolean isNumerical(Item item) {
        String sitem = item.toString();
        return sitem.startsWith("__!NUMERICAL!__");
    }
    
    /**
     * Checks a bare value string rather than an item: it is true when the bracketed interval form
     * occurs anywhere in it.
     */
    public static boolean isNumerical(String toParse) {
        return PATTERN.matcher(toParse).find();
    }
    
    
    
}
