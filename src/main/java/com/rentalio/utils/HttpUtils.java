/*
 * Sends one HTTP request with an optional text body and returns the 200 response body as a UTF-8
 * string, following 301 and 302 redirects by hand. createConnection percent-encodes the URL
 * through urlEncode and sets the method, timeouts and headers. execute then writes the body,
 * branches on the status code and loops with the resolved Location URL. Any status other than 200
 * ends in HttpStatusException.
 */
package com.rentalio.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public abstract class HttpUtils {

	/**
	 * Default timeouts in milliseconds, used only by the three-argument execute.
	 */
	private static final Integer connectionTimeOut = 5000;
	private static final Integer readTimeOut = 5000;
	/**
	 * Caps how much of a response body is read. When the buffer fills, read is asked for zero
	 * bytes and returns 0, which ends the loop, so text past 1048576 bytes is dropped.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024; // 1048576
	private static final String CHARSET = "UTF-8";

	public static String execute(String urlString, String method,
			int connectionTimeOut, int readTimeOut, String body)
			throws URISyntaxException, IOException {
		// At most three redirects are followed: a fourth 301/302 raises the count to 4 and throws.
		Integer redirectCount = 0;
		while (true) {
			final HttpURLConnection con = createConnection(urlString, method,
					connectionTimeOut, readTimeOut);
			// Only non-GET methods with a non-null body write output; createConnection enabled
			// output only for those.
			if (!method.equals("GET") && body != null) {
				con.setRequestProperty("Content-Length", "" + body.length());
				try {
					DataOutputStream stream = new DataOutputStream(
							con.getOutputStream());
					stream.writeBytes(body);
					stream.flush();
					stream.close();
				} catch (IOException ex) {
					con.disconnect();
					throw ex;
				}
			}

			// 404 is checked first and reported with the server's own status message.
			if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				try {
					throw new HttpStatusException(
							con.getResponseMessage(), con.getResponseCode(),
							urlString);
				} finally {
					con.disconnect();
				}
			} else if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
					|| con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				// A redirect's body is read before the redirect is followed, and an empty or
				// whitespace-only body turns the redirect into a 404 HttpStatusException.
				byte[] buffer = new byte[BUFFER_SIZE];
				int numRead = 0;
				int offset = 0;
				do {
					offset += numRead;
					try {
						numRead = con.getInputStream().read(buffer, offset,
								buffer.length - offset);
					} catch (IOException ex) {
						con.disconnect();
						throw ex;
					}

				} while (numRead > 0);
				if (new String(buffer, 0, offset, CHARSET).trim().equals("")) {
					con.disconnect();
					throw new HttpStatusException("Http Status "
							+ con.getResponseCode() + " to 404", 404, urlString);
				}
				final String baseUrl = urlString;
				urlString = con.getHeaderField("Location");
				redirectCount++;
				try {
					if (urlString != null)
						urlString = new URL(new URL(baseUrl), urlString).toString();
					if (urlString != null && redirectCount <= 3) {
						continue;
					} else {
						throw new HttpStatusException(
								con.getResponseMessage(), con.getResponseCode(),
								urlString);
					}
				} finally {
					// The finally block disconnects the redirect connection before continue starts
					// the next loop pass.
					con.disconnect();
				}
			} else if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int numRead = 0;
					int offset = 0;
					do {
						offset += numRead;
						numRead = con.getInputStream().read(buffer, offset,
								buffer.length - offset);
					} while (numRead > 0);
					con.disconnect();
					return new String(buffer, 0, offset, CHARSET);
				} catch (HttpStatusException ex) {
					throw ex;
				} catch (SocketTimeoutException ex) {
					throw ex;
				} catch (Exception ex) {
					throw ex;
				} finally {
					con.disconnect();
				}
			} else {
				try {
					throw new HttpStatusException(
							con.getResponseMessage(), con.getResponseCode(),
							urlString);
				} finally {
					con.disconnect();
				}
			}
		}
	}

	/**
	 * Uses the 5000 ms default connect and read timeouts.
	 */
	public static String execute(String url, String method, String body)
			throws URISyntaxException, IOException {
		return execute(url, method, connectionTimeOut, readTimeOut, body);
	}

	private static String urlEncode(String urlString)
			throws MalformedURLException, URISyntaxException {
		try {
			URL url = new URL(urlString);
			try {
				return new URI(urlString).toASCIIString();
			} catch (URISyntaxException notYetEncoded) {
			}
			URI uri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), null);

			return uri.toASCIIString();

		} catch (MalformedURLException ex) {
			throw ex;
		} catch (URISyntaxException ex) {
			throw ex;
		}
	}

	/**
	 * GET connections are opened at once; other methods only enable output so execute can write a
	 * body before the response is read.
	 */
	private static HttpURLConnection createConnection(String url, String method,
			int connectionTimeOut, int readTimeOut) throws URISyntaxException,
			IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(urlEncode(url))
				.openConnection();
		con.setRequestMethod(method);
		con.setUseCaches(false);
		con.setDoInput(true);
		con.setInstanceFollowRedirects(false);
		con.setConnectTimeout(connectionTimeOut);
		con.setReadTimeout(readTimeOut);
		con.setRequestProperty("Accept-Charset", CHARSET);
		con.setRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");
		if (method.contains("GET"))
			con.connect();
		else
			con.setDoOutput(true);
		return con;
	}
}
