/*
 * Defines a yes-or-no test that decides whether a single cookie passes.
 */
package com.garrinia.servlet;

import javax.servlet.http.Cookie;

public interface CookieFilter
{

    public boolean accept( final Cookie cookie );
}
