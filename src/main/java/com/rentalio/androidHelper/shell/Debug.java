/*
 * Forwards shell debug messages to the debug log through IOLog.
 */
package com.rentalio.androidHelper.shell;

import com.utils.log.IOLog;

public class Debug
{
	public static void logOutput(String message)
	{
		IOLog.logD(message);
	}
}
