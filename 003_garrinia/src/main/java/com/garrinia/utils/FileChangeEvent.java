package com.garrinia.utils;

import java.io.File;
import java.util.EventObject;

/**
 * Tells that a watched file changed. The kinds are bit flags, so one event may carry several.
 */
public class FileChangeEvent extends EventObject
{
	public static final int CREATED = 1;
	public static final int DELETED = 2;
	public static final int MODIFIED = 4;

	private final int events;

	public FileChangeEvent(File file, int events)
	{
		super(file);
		this.events = events;
	}

	public File getFile()
	{
		return (File)getSource();
	}

	public boolean hasEvent(int event)
	{
		return (events & event) == event;
	}
}
