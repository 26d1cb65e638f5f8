/*
 * Checks internet reachability through a native call, holding a shared static lock so only one
 * check runs at a time across all threads. Any exception is logged and reported as no connection.
 */
package com.net;

import com.prirotix.io.IONative;
import com.utils.log.IOLog;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class DnsResolver extends IONative
{
    @Override
    protected boolean IOOpen() throws IOException
    {
        return false;
    }

    @Override
    protected boolean IOClose() throws IOException
    {
        return false;
    }

    private static native String nativeGet(String remoteHostname, int timeoutSeconds);

    /**
     * Static, so checks from every instance and thread queue behind one another.
     */
    static ReentrantLock lock = new ReentrantLock();

    public static boolean isInternetAvailable(int timeoutSeconds)
    {
        try
        {
            lock.lock();
            return nativeCheckInternet(timeoutSeconds);
        }
        catch (Exception e)
        {
            IOLog.logE(e);
        }
        finally
        {
            lock.unlock();
        }
        return false;
    }


    private static native boolean nativeCheckInternet(int timeoutSeconds);
}
