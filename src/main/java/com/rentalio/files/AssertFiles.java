/*
 * Loads one bundled asset, named at construction, fully into memory and copies its bytes to the
 * file system. Each writeFile variant calls read first, so every write rereads the asset. The
 * variants differ only in how the target path is built and which directories are created.
 */
package com.rentalio.files;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssertFiles
{

    AssetManager manager = null;
    String url = "";
    public AssertFiles(Context context, String url)
    {
        this.manager = context.getAssets();
        this.url = url;
    }

    public byte[] read() throws IOException
    {
        return readFile(url);
    }
    
    /**
     * Copies the asset stream through a 100000-byte buffer into memory for as long as available()
     * reports bytes, closes the stream, then returns the collected bytes; a failed open propagates
     * as IOException.
     */
    private byte[] readFile(String filename) throws IOException
    {
        byte[] result = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            InputStream is = this.manager.open (filename);
            byte[] buffer = new byte[100000];
            try
            {
                while (is.available () > 0)
                {
                    int size = is.read(buffer);
                    bos.write(buffer , 0 , size);
                }
            }
            finally
            {
                is.close ();
            }
            result = bos.toByteArray();
        }
        finally
        {
            bos.close();
        }
        return result;
    }

    /**
     * Writes to exactly path after creating any missing parent directories. Returns true only once
     * the bytes are flushed and synced to storage; an open or write failure prints its stack trace
     * and returns false.
     */
    public boolean writeFile(String path) throws IOException
    {
        byte[] data = read();
        File file = new File(path);
        // create the containing directories, not the file path itself
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        if (data != null)
        {
            FileOutputStream stream = null;
            try
            {
                stream = new FileOutputStream(file);
                stream.write(data);
                stream.flush();
                stream.getFD().sync();
                stream.close();
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }finally{
                if (stream != null)
                    try { stream.close(); } catch (IOException ignored) {}
            }
        }
        return false;
    }

    /**
     * Here path itself becomes a directory and fileName is joined by plain concatenation, so path
     * needs a trailing separator: "/data/x/" with "a.bin" gives "/data/x/a.bin", but "/data/x"
     * gives "/data/xa.bin".
     */
    public boolean writeFile(String path, String fileName) throws IOException
    {
        byte[] data = read();
        File fpath = new File(path);
        fpath.mkdirs();
        File file = new File(path + fileName);

        if (data != null)
        {
            FileOutputStream stream = null;
            try
            {
                stream = new FileOutputStream(file);
                stream.write(data);
                stream.flush();
                stream.getFD().sync();
                stream.close();
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }finally{
                if (stream != null)
                    try { stream.close(); } catch (IOException ignored) {}
            }
        }
        return false;
    }

}
