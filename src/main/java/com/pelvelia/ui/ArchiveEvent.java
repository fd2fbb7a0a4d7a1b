package com.pelvelia.ui;

import java.io.File;

/**
 * Progress of FileArchiveHandler: one file started or failed, or the run
 * finished. The source is the exception when a file failed.
 */
public class ArchiveEvent
{
	public ArchiveEvent(Object source,String message,File output,File input,boolean finished,int total,int number)
	{
		this.source = source;
		this.message = message;
		this.input = input;
		this.finished = finished;
		this.number = number;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public boolean isException()
	{
		// A failed file carries its exception as the source, which tells a failure from progress.
		return source instanceof Throwable;
	}

	public String getMessage()
	{
		return message;
	}

	public int getNumberProcessed()
	{
		return number;
	}

	public String toString()
	{
		// A null input file prints as "null".
		return input+": "+message;
	}

	private Object source;
	private String message;
	private File input;
	private boolean finished;
	private int number;
}
