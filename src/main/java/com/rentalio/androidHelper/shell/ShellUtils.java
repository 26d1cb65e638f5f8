/*
 * Runs one command through Shell.run, under su when isRoot is set and sh otherwise, and returns
 * the exit code with stdout and stderr each joined into one string.
 */
package com.rentalio.androidHelper.shell;

import java.util.ArrayList;
import java.util.List;

public class ShellUtils
{
	/**
	 * Never throws; a shell that cannot be started gives result -1 and empty messages.
	 */
	public static CommandResult execCommand(String command, boolean isRoot)
	{
		List<String> out = new ArrayList<String>();
		List<String> err = new ArrayList<String>();
		int result = Shell.run(isRoot ? ShellStream.COMMAND_SU : ShellStream.COMMAND_SH, command, out, err);
		return new CommandResult(result, join(out), join(err));
	}

	/**
	 * Puts a newline only between lines, so lines a and b give a, newline, b; an empty list gives
	 * an empty string.
	 */
	private static String join(List<String> lines)
	{
		StringBuilder builder = new StringBuilder();
		for (String line : lines)
		{
			if (builder.length() > 0)
				builder.append('\n');
			builder.append(line);
		}
		return builder.toString();
	}

	public static class CommandResult
	{
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg)
		{
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}
}
