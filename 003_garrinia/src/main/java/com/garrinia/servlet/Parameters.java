package com.garrinia.servlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of one request.
 */
public class Parameters
{
	private final HttpServletRequest request;

	public Parameters(HttpServletRequest request)
	{
		this.request = request;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	/** The first value of the parameter, or null. */
	public String getParameter(String name)
	{
		return request.getParameter(name);
	}

	/** All values of the parameter (empty when it is missing). */
	public List getParameterValues(String name)
	{
		String[] v = request.getParameterValues(name);
		return v == null ? new ArrayList() : new ArrayList(Arrays.asList(v));
	}

	/** The parameter names. */
	public Iterator iterator()
	{
		return Collections.list(request.getParameterNames()).iterator();
	}
}
