package com.rentalio.androidHelper.shell;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one command through sh or su and returns its output lines; a shell that cannot be started
 * gives an empty list.
 */
public class Shell
{
	public static class SH
	{
		public static List<String> run(String command)
		{
			List<String> out = new ArrayList<String>();
			Shell.run(ShellStream.COMMAND_SH, command, out, null);
			return out;
		}
	}

	public static class SU
	{
		public static List<String> run(String command)
		{
			List<String> out = new ArrayList<String>();
			Shell.run(ShellStream.COMMAND_SU, command, out, null);
			return out;
		}
	}

	/**
	 * Writes the command and exit to the shell's input and drains stdout and stderr into the lists
	 * (null discards). Returns the shell's exit code, -1 when it could not run.
	 */
	static int run(String shell, String command, List<String> out, List<String> err)
	{
		try
		{
			Process process = Runtime.getRuntime().exec(shell);
			StreamGobbler stdout = new StreamGobbler(shell + "-", process.getInputStream(), out);
			StreamGobbler stderr = new StreamGobbler(shell + "*", process.getErrorStream(), err);
			stdout.start();
			stderr.start();
			DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
			try
			{
				stdin.write(command.getBytes());
				stdin.writeBytes(ShellStream.COMMAND_LINE_END);
				stdin.writeBytes(ShellStream.COMMAND_EXIT);
				stdin.close();
			}
			catch (Exception e)
			{
				// the shell may have ended before reading its input
			}
			int result = process.waitFor();
			stdout.join();
			stderr.join();
			return result;
		}
		catch (Exception e)
		{
			if (out != null)
				out.clear();
			return -1;
		}
	}
}
