/*
 * Controls an LCD panel's power and backlight through two sysfs files, which a static block makes
 * writable through a root shell and then opens once. The brightness setter switches panel power on
 * or off and then writes the level; the getter reads the level back. An invert flag flips levels
 * on both paths, so callers always work in the same scale. If the files could not be opened,
 * isSupport is false and both methods do nothing or return -1.
 */
package com.rentalio.androidHelper.lcd;

import com.rentalio.androidHelper.shell.Shell;

import java.io.RandomAccessFile;

public class LcdManager
{
	static final String FILE_LCD_BL = "/sys/class/disp/disp/attr/lcd_bl";
	static final String FILE_LCD = "/sys/class/disp/disp/attr/lcd";
	static RandomAccessFile lcd_bl;
	static RandomAccessFile lcd;
	static boolean invert = false;
	static boolean closed = false;
	
	static
	{
		try
		{
			Shell.SU.run("chmod 777 " + FILE_LCD_BL);
			Shell.SU.run("chmod 777 " + FILE_LCD);
			lcd_bl = new RandomAccessFile(FILE_LCD_BL, "rw");
			lcd = new RandomAccessFile(FILE_LCD, "rw");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static void setInvert(boolean invert)
	{
		LcdManager.invert = invert;
	}
	
	public static boolean isClosed()
	{
		return closed;
	}
	
	public static boolean isSupport()
	{
		return lcd_bl != null;
	}
	
	/**
	 * Values above 255 are cut to 255. Zero turns the panel off and sets closed; any other value
	 * turns it on. Inversion happens after the power decision, so with invert set, 0 still
	 * switches the panel off and writes 255, while 55 writes 200. Errors are swallowed.
	 */
	synchronized public static void setLcdBackLight(int value)
	{
		try
		{
			if (lcd_bl == null)
				return;
			if (value > 255)
				value = 255;
			
			// Both files are rewound so each write starts at offset zero.
			lcd_bl.getChannel().position(0);
			lcd.getChannel().position(0);
			
			if (value == 0)
			{
				lcd.write(String.format("%d", 0).getBytes());
				closed = true;
			}
			else
			{
				lcd.write(String.format("%d", 1).getBytes());
				closed = false;
			}
			
			if (invert)
				value = 255 - value;
			
			lcd_bl.write(String.format("%d", value).getBytes());
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Reads up to four bytes, enough for a three-digit level and a newline. For example, "200\n"
	 * gives 200, or 55 when inverted. It returns -1 if the files are unsupported or the read is
	 * empty or unparsable.
	 */
	public static int getLcdBackLight()
	{
		try
		{
			if (lcd_bl == null)
				return -1;
			
			lcd_bl.getChannel().position(0);
			byte[] buffer = new byte[4];
			int size;
			if ((size = lcd_bl.read(buffer)) > 0)
			{
				int value = Integer.parseInt(new String(buffer, 0, size).trim());
				
				if (invert)
				{
					value = 255 - value;
					if (value < 0)
						value = 0;
				}
				return value;
			}
			
		}
		catch (Exception e)
		{
		}
		return -1;
	}
}
