package com.utils.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.utils.log.IOLog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Basic file manipulation functions.
 */
public class FileUtils {

	/**
	 * Returns the currently available inputstream bytes as byte[]. The
	 * inputstream is not closed.
	 * 
	 * @param stream
	 *            - The opened {@link InputStream}
	 * @return - The resulting byte[]
	 * @throws IOException
	 */
	public static byte[] load(InputStream stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		while (stream.available() > 0) {
			bytes.write(stream.read());
		}

		byte[] data = bytes.toByteArray();
		bytes.close();

		return data;
	}

	/**
	 * Writes the given byte[] to file.
	 * 
	 * @param data
	 *            - The byte[] to write into the file
	 * @param path
	 *            - The filepath
	 */
	public static void save(byte[] data, String path) 
	{
		try 
		{
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);

			

			try {
				out.write(data);
			} catch (Exception ex) {
				IOLog.logE(ex);
			}

			try {
				out.flush();
				out.getFD().sync();
			} catch (Exception ex) {
				IOLog.logE(ex);
			} finally {
				try {
					out.close();
				} catch (Exception ex) {
					IOLog.logE(ex);
				}
			}

		} 
		catch (Exception ex)
		{
			IOLog.logE(ex);

		}
		
	}

	/**
	 * Recursive delete a File.
	 * 
	 * @param file
	 *            - The file to delete
	 * @return - True if it was successful
	 */
	public static boolean deleteDirectory(File file) {
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDirectory(new File(file, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return file.delete();
	}

	/**
	 * Delete a file.
	 * 
	 * @param filePath
	 *            - The file to delete
	 * @return - True if no exception occurred
	 */
	public static boolean deleteFile(String filePath) {
		try {
			File file = new File(filePath);
			file.delete();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Extract a zip-stream
	 * 
	 * @param dir
	 *            - The target directory
	 * @param is
	 *            - The zip-stream, that is transferred to the directory
	 * @return - True if successfull
	 */
	public static boolean unpackZip(String dir, InputStream is) {
		{
			InputStream is1;
			ZipInputStream zis;
			try {
				is1 = is;
				zis = new ZipInputStream(new BufferedInputStream(is1));
				File baseDir = new File(dir).getCanonicalFile();
				ZipEntry ze;
				byte[] buffer = new byte[1024];
				int count;

				while ((ze = zis.getNextEntry()) != null) {
					String filename = ze.getName();
					checkInsideDirectory(baseDir, dir + filename);

					// Need to create directories if not exists, or
					// it will generate an Exception...
					if (ze.isDirectory()) {
						File fmd = new File(dir + filename);
						fmd.mkdirs();
						continue;
					}

					FileOutputStream fout = new FileOutputStream(dir + filename);

					try {
						while ((count = zis.read(buffer)) != -1) {
							fout.write(buffer, 0, count);
						}
					} finally {
						fout.close();
					}
					zis.closeEntry();
				}

				zis.close();
			} catch (IOException e) {
				IOLog.logE(e);
				return false;
			}
		}

		return true;
	}

	private static void checkInsideDirectory(File baseDir, String path) throws IOException {
		String basePath = baseDir.getPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + path);
		}
	}

	/**
	 * Moves a file from source to target.
	 * 
	 * @param pathFrom
	 *            - The source
	 * @param pathTo
	 *            - The target
	 * @return - True if it was successful
	 */
	public static boolean move(String pathFrom, String pathTo) {
		File fileFrom = new File(pathFrom);
		File fileTo = new File(pathTo);
		fileTo.delete();
		return fileFrom.renameTo(fileTo);
	}

	/**
	 * Loads a JSON-File and deserializes it into an object of the passed
	 * class type.
	 * 
	 * @param filePath
	 *            - The filepath
	 * @param classType
	 *            - The class type
	 * @return - The deserialized object, or null on error
	 */
	public static Object fromJSONFile(String filePath, final Class classType) {
		long start = System.currentTimeMillis();
		FileInputStream is = null;
		Object model = null;

		try {
			File file = new File(filePath);

			is = new FileInputStream(file);

			byte[] buffer = new byte[(int) file.length()];
			is.read(buffer);

			String result = null;

			result = new String(buffer, "UTF-8");

			Gson gson = new GsonBuilder().setDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
			model = gson.fromJson(result, classType);

		} catch (Exception ex) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		}

		return model;
	}
	
	/**
	 * Serializes a given object into JSON.
	 * 
	 * @param object
	 *            - The object to serialize
	 * @return - The JSON as String
	 * @throws Exception
	 */
	public static String serializeJSON(Object object) throws Exception {
		Gson gson = new GsonBuilder().setDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
		return gson.toJson(object);
	}

	/**
	 * Deserializes a JSON-String into a object of the given class type.
	 * 
	 * @param json
	 *            - The JSON
	 * @param classType
	 *            - The JSON class type
	 * @return - The deserialized object
	 * @throws Exception
	 */
	public static Object deserializeJSON(String json, final Class classType)
			throws Exception {
		Gson gson = new GsonBuilder().setDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
		return gson.fromJson(json, classType);
	}

	/**
	 * Saves a object to disk as JSON.
	 * 
	 * @param object
	 *            - The object to serialize into JSON
	 * @param path
	 *            - The filepath
	 */
	public static void saveJSON(Object object, String path) {
		Gson gson = new GsonBuilder().setDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
		try {
			String json = gson.toJson(object);
			File file = new File(path);
			file.getParentFile().mkdirs();

			FileOutputStream out = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
			BufferedWriter buffer = new BufferedWriter(writer);

			try {
				buffer.write(json);
			} catch (Exception ex) {
				IOLog.logE(ex);
			}

			try {
				buffer.flush();
				out.flush();
				out.getFD().sync();
			} catch (Exception ex) {
				IOLog.logE(ex);
			} finally {
				try {
					out.close();
				} catch (Exception ex) {
					IOLog.logE(ex);
				}
			}
		} catch (Exception ex) {
			IOLog.logE(ex);
		}
	}
}
