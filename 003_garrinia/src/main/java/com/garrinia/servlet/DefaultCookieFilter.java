/*
 * Matches a cookie's name against a fixed string in one of four modes chosen at construction:
 * equals, starts with, ends with or contains.
 */
package com.garrinia.servlet;

import javax.servlet.http.Cookie;

public class DefaultCookieFilter implements CookieFilter
{
    /**
     * Mode codes run from 0 to 3. Any other type value makes accept return false for every cookie.
     */
    public static final int NAME_STARTS_WITH = 0;
    public static final int NAME_ENDS_WITH = NAME_STARTS_WITH + 1;
    public static final int NAME_CONTAINS = NAME_ENDS_WITH + 1;
    public static final int NAME_EQUALS = NAME_CONTAINS + 1;

    private String val = "";
    private int type = -1;

    public DefaultCookieFilter( final int type, final String val )
    {
        this.type = type;
        this.val = val;
    }

    public boolean accept( final Cookie cookie )
    {
        // Only the check whose mode equals type can return true. All comparisons are
        // case-sensitive.
        if( type == NAME_EQUALS && cookie.getName().equals( val ) )
            return true;
        if( type == NAME_STARTS_WITH && cookie.getName().startsWith( val ) )
            return true;
        if( type == NAME_CONTAINS && cookie.getName().indexOf( val ) != -1 )
            return true;
        if( type == NAME_ENDS_WITH && cookie.getName().endsWith( val ) )
            return true;

        return false;
    }

}
