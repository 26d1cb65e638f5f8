/*
 * Runs a command in a child "su" or "sh" process and passes each line it outputs to a callback.
 * Call open first: it starts the process and wraps its three streams. Either write method then
 * sends the command followed by "exit". It reads lines until the stream ends or the handler
 * returns false. close ends the process and waits for it.
 */
package com.rentalio.androidHelper.shell;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellStream {
    public static final String COMMAND_EXIT = "exit\n";
    public static final String COMMAND_LINE_END = "\n";
    static final String COMMAND_SH = "sh";
    static final String COMMAND_SU = "su";

    Process process;
    DataOutputStream outputStream;
    DataInputStream inputStream;
    DataInputStream errorStream;
	boolean eof = false;
    
    public boolean open(boolean root) throws IOException
    {
        // Passing true runs "su", otherwise "sh"; failure to start shows up only as an
        // IOException, since the result is always true.
        process = Runtime.getRuntime().exec(root?COMMAND_SU:COMMAND_SH);
        outputStream = new DataOutputStream(process.getOutputStream());
        inputStream = new DataInputStream(process.getInputStream());
        errorStream = new DataInputStream(process.getErrorStream());
		return true;
    }

    public void write(String command, ShellHandler handler) throws IOException {
    	outputStream.write(command.getBytes());
        outputStream.writeBytes(COMMAND_LINE_END);
        outputStream.flush();
        // Sending "exit" makes the shell quit after the command, so readLine finally returns null
        // and the loop ends.
        outputStream.writeBytes(COMMAND_EXIT);
        outputStream.flush();
        
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

        eof = r.ready();
        for (String line = r.readLine(); line != null; line = r.readLine()) {
        	// eof holds r.ready() after each line, so it is true when more input is already
        	// buffered.
        	eof = r.ready();
        	if ( handler != null )
        	{
        		// A false return stops reading, leaving any later output unread.
        		if ( !handler.onLineHandler(line) )
        			break;
        	}
        }
    }

    public void writeWithoutExit(String command, InputStream in, ShellHandler handler) throws IOException {
    	outputStream.write(command.getBytes());
        outputStream.writeBytes(COMMAND_LINE_END);
        outputStream.flush();
        outputStream.writeBytes(COMMAND_EXIT);
        outputStream.flush();
        
        // Reads the caller's stream, for example the error stream, instead of standard output.
        BufferedReader r = new BufferedReader(new InputStreamReader(in));

		eof = r.ready();
        for (String line = r.readLine(); line != null; line = r.readLine()) {
        	eof = r.ready();
        	if ( handler != null )
        	{
        		if ( !handler.onLineHandler(line) )
        			break;
        	}
        }
    }
    
    public boolean isEof() {
		return eof;
	}


	public DataOutputStream getOutputStream() {
		return outputStream;
	}

	public DataInputStream getInputStream() {
		return inputStream;
	}

	public DataInputStream getErrorStream() {
		return errorStream;
	}
    
	public void close() throws IOException, InterruptedException {
		try {
			inputStream.close();
		}
		catch(Exception e) {
		}
	    // A failure closing stdout is ignored so the process is still destroyed.
	    if (process != null) {
	        process.destroy();
	        process.waitFor();
	    }
	}

	public interface ShellHandler
	{
		abstract public boolean onLineHandler(String line);
	}
	
	
}
