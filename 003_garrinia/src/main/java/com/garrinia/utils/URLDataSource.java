package com.garrinia.utils;

import java.net.URL;

/**
 * The content behind a URL as a data source (the activation framework's URL source).
 */
public class URLDataSource extends javax.activation.URLDataSource
{
	public URLDataSource(URL url)
	{
		super(url);
	}
}
