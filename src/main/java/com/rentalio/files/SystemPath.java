/*
 * Installs asset bytes at root-owned locations by staging them in a temp file, then copying and
 * chmodding them through a superuser shell. The static initializer runs once, on first use of the
 * class, and remounts /system read-write, so the remount always precedes writeFile.
 */
package com.rentalio.files;

import com.rentalio.androidHelper.shell.Shell;
import com.rentalio.androidHelper.shell.ShellUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SystemPath
{
    public static void prepair()
    {

    }
    
    /**
     * Returns false if either root command exits nonzero. chmode is inserted as decimal text, so
     * pass 755, not 0755, which Java reads as octal and would print as 493.
     */
    public static boolean writeFile(AssertFiles afile, String path, int chmode) throws IOException
    {
        byte[] data = afile.read();
        File file = new File(path);
        File tmpfile = File.createTempFile("app", ".tmp");
        if (data != null)
        {
            try
            {
                try (FileOutputStream stream = new FileOutputStream(tmpfile))
                {
                    stream.write(data);
                    stream.flush();
                    stream.getFD().sync();
                }
                if (ShellUtils.execCommand("cp "+tmpfile.toString() + " " + file.toString(), true).result != 0)
                    return false;
                if (ShellUtils.execCommand("chmod " + chmode + " " + file.toString(), true).result != 0)
                    return false;
                Shell.SU.run("sync");
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                tmpfile.deleteOnExit();
            }
        }
        tmpfile.deleteOnExit();
        return false;
    }
    static {
        List<String> res = Shell.SU.run("mount -o rw,remount,rw /system");
        if (res != null)
            for (String a : res)
                System.out.println(a);
    }
}
