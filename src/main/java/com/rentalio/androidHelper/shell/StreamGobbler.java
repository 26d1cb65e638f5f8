package com.rentalio.androidHelper.shell;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * A worker thread class which can drain InputStream and record its content
 */
public class StreamGobbler extends Thread
{
	private BufferedReader reader = null;
	private String shell = null;
	private List<String> writer = null;
	private OnLineListener listener = null;

	/** 
	 * Create a StreamGobbler instance with an display name, 
	 * input stream and a list buffer. 
	 * The list buffer will be used to store the content while the
	 * input stream is drained.
	 * 
	 * @param displayName the display name of the stream
	 * @param inputStream the input stream which will be drained
	 * @param outputBuffer the list buffer which will used to store the stream content; 
	 *           null to discard the content(softly)
	 */
	public StreamGobbler(
		String displayName, 
		InputStream inputStream, 
		List<String> outputBuffer)
	{
		this.shell = displayName;
		this.reader = new BufferedReader(new InputStreamReader(inputStream));
		this.writer = outputBuffer;
	}

	/**
	 * Each constructor sets only one of list and listener; the other stays null and is skipped.
	 */
	public StreamGobbler(
		String displayName, 
		InputStream inputStream, 
		OnLineListener listener)
	{
		this.shell = displayName;
		this.reader = new BufferedReader(new InputStreamReader(inputStream));
		this.listener = listener;
	}

	public void run()
	{	
		try
		{
			while (true)
			{
				// Loops until readLine returns null at end of stream; any exception also ends the
				// loop silently, and the reader is closed either way.
				String line = reader.readLine();

				if ( line == null )
					break;

				Debug.logOutput(String.format("[%s] %s", shell, line));

				if ( writer != null ) {
					// The list is filled from this thread, so read it only after join().
					writer.add(line);
				}

				if ( listener != null ) {
					listener.onLine(line);
				}
			}
		}
		catch (Exception e) {}
		
		try
		{
			reader.close();
		}
		catch (Exception e) {}
	}
	
	public interface OnLineListener
	{
		abstract public void onLine(String line);
	}
}
