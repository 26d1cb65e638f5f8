/*
 * Blocking HTTP helpers built on HttpURLConnection: post and the GET variants give each connection
 * the same fixed headers, accept only status 200, inflate gzip bodies and return the raw bytes,
 * and throw HttpStatusException for any other status. postJSON and getJSON sit on top of them.
 * They turn a request object into JSON with Gson, decode the UTF-8 reply into responseType, and
 * report the outcome to a ResponseListener as well as returning it. The Async variants run those
 * JSON calls on a new thread, so their listener callbacks fire on that thread. Callers can pass a
 * map that gets filled with the response headers.
 */
package com.rentalio.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public  class HttpHelper {
	/**
	 * Hook that httpsGet calls with the still-open connection when a request comes back 401,
	 * before the headers are copied and the status exception is thrown.
	 */
	public static interface DigestAuthenticationListener{
		public void onAuthorize(HttpsURLConnection connection);
	}
	/**
	 * Callback pair used by postJSON and getJSON. onResponse gets the decoded result and the
	 * headers of a 200 reply. onError gets the HTTP status and the shared header map, or -1 with
	 * null headers for any other failure.
	 */
	public static interface ResponseListener<T>{
		public void onResponse(T result, HashMap<String, List<String>> _headers);
		/**
		 * 
		 * @param status
		 * @param _headers = null if no connect
		 */
		public void onError(int status, HashMap<String, List<String>> _headers);
	}
	/**
	 * Starts one new thread per call and discards postJSON's return value, so results reach the
	 * caller only through the listener.
	 */
	public static <T> void postJSONAsync(final String url, final T request, final HashMap<String,String> headers,
			final Type responseType,
			final ResponseListener listener){
		new Thread(new Runnable(){
			public void run(){
				postJSON(url,request,headers,responseType,listener);
			}
		}).start();
	}
	/**
	 * Strings are sent as they are and anything else is serialized by Gson. The reply is decoded
	 * as UTF-8 and parsed into responseType unless that is String.class. The parsed value is both
	 * passed to the listener and returned; every failure returns null.
	 */
	public static <T> Object postJSON(String url,T request,HashMap<String,String> headers,
			Type responseType,
			ResponseListener listener){
		Gson  gson = new GsonBuilder().create();
		String jsonRequest =request instanceof String ? request.toString() : gson.toJson(request);
		HashMap<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
		try{
			// post uses fixed 10-second timeouts and fills responseHeaders only when the status is
			// 200.
			byte[] buffer = post(url,jsonRequest,headers,responseHeaders);
			
			if(buffer  != null){
				String resultString = new String(buffer,"utf-8");
				Object result = null;
				// Comparing against String.class hands back the raw body text untouched; any other
				// type, including a generic Type, goes through Gson.
				if(responseType != String.class){
					result = gson.fromJson(resultString,responseType);
				}else{
					result = resultString;
				}
				if(listener != null){
					listener.onResponse(result,responseHeaders);
				}
				return result;
			}else{
				// A null buffer counts as success with a null result, not as an error.
				if(listener != null)
					listener.onResponse(null, responseHeaders);
			}
		}catch(HttpStatusException ex){
			if(listener != null){
				listener.onError(ex.getStatusCode(), responseHeaders);
			}
		}catch(Exception ex){
			if(listener != null){
				listener.onError(-1, null);
			}
		}
		return null;
	}
	
	/**
	 * Same threading as postJSONAsync: one thread per call, and the return value is dropped.
	 */
	public static void getJSONAsync(final String url,final HashMap<String,String> headers,
			final Type responseType,
			final int connectTimeout,
			final int dataTimeout,
			final ResponseListener listener){
		new Thread(new Runnable(){
			public void run(){
				getJSON(url,headers,responseType,connectTimeout,dataTimeout,listener);
			}
		}).start();
	}
	/**
	 * GET counterpart of postJSON with caller-chosen connect and read timeouts in milliseconds;
	 * decoding and listener handling are the same.
	 */
	public static Object getJSON(String url, HashMap<String,String> headers, Type responseType, int connectTimeout,int dataTimeout, ResponseListener listener){
		Gson gson = new GsonBuilder().create();
		HashMap<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
		try{
			byte[] buffer= httpGet(url,headers,responseHeaders,connectTimeout,dataTimeout);
			if(buffer  != null){
				String resultString = new String(buffer,"utf-8");
				Object result = null;
				if(responseType != String.class){
					result = gson.fromJson(resultString,responseType);
				}else{
					result = resultString;
				}
				if(listener != null){
					listener.onResponse(result,responseHeaders);
				}
				return result;
			}else{
				if(listener != null){
					listener.onResponse(null,responseHeaders);
				}
			}
		}catch(HttpStatusException ex){
			if(listener != null){
				listener.onError(ex.getStatusCode(), responseHeaders);
			}
		}catch(Exception ex){
			if(listener != null){
				listener.onError(-1, null);
			}
		}
		return null;
	}
	
	/**
	 * Convenience overload that does not collect response headers.
	 */
	public static byte[] post(String urlString,String body, HashMap<String,String> headers) throws IOException{
		return post(urlString,body,headers,null);
	}
	/**
	 * Sends body as UTF-8 with 10-second connect and read timeouts and returns the response body,
	 * gunzipped if the server says so. Redirects are not followed, so a 3xx reply ends in
	 * HttpStatusException like every other non-200 status.
	 */
	public static byte[] post(String urlString,String body, HashMap<String,String> headers, Map<String,List<String>> responseHeaders) throws IOException{
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setUseCaches(false);
        con.setDoInput(true);
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        con.setDoOutput(true);
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Accept-Encoding", "gzip");
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");
        // Caller headers are applied after the defaults, so a caller key such as User-Agent
        // replaces the fixed value.
        if(headers != null){
        	for(String key : headers.keySet()) {
    		    con.setRequestProperty(key,headers.get(key));
    		}
        }
        // With a null body nothing is written, and getResponseCode below still sends the request.
        if(body != null){
        	// Content-Length is the UTF-8 byte count, not the character count; for example "é" is
        	// one char but two bytes.
        	byte[] data = body.getBytes(Charset.forName("utf-8"));
            con.setRequestProperty( "Content-Length", ""+data.length);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
        }
        // Only exactly 200 is success; 201 or 204 replies also throw.
        int status = con.getResponseCode();
        if(status != 200){
        	con.disconnect();
        	throw new HttpStatusException(con.getResponseCode(),urlString);
        }else{

        	byte[] result = null;
			try{
	            byte[] u = new byte[2048];
	            int numRead;
	            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	            InputStream  in = con.getInputStream();
	            // Only an exact "gzip" Content-Encoding is unwrapped; other encodings are returned
	            // as received.
	            if(con.getHeaderField("Content-Encoding") != null && con.getHeaderField("Content-Encoding").equals("gzip")){
	            	in = new GZIPInputStream(con.getInputStream());
	            }
	            // Reads in 2048-byte chunks until read reports end of stream (-1); a zero-length
	            // read would also end the loop.
	            do{
	                numRead = in.read(u, 0, u.length);
	                if (numRead > 0) 
	                    outputStream.write(u, 0, numRead);
	                
	            }while(numRead > 0);
	            // Headers are copied only on this success path, after the body is fully read.
	            if(responseHeaders != null){
	            	for(String k : con.getHeaderFields().keySet()){
	            		responseHeaders.put(k,con.getHeaderFields().get(k));
	            	}
	            }
	            con.disconnect();
	            
	            result = outputStream.toByteArray();
	            outputStream.close();
	            return result;
			}catch(HttpStatusException ex){
				con.disconnect();
				throw ex;
			}catch(SocketTimeoutException ex){
				con.disconnect();
				throw ex;
			}catch(Exception ex){
				con.disconnect();
				throw ex;
			}
        }
        
	}
	
	/**
	 * GET without header collection, for any http or https URL.
	 */
	public static byte[] httpGet(String urlString,HashMap<String,String> headers, int connectTimeout,int dataTimeout) throws IOException{
		return httpGet(urlString,headers,null, connectTimeout,dataTimeout);
	}
	/**
	 * HTTPS GET with a 401 hook but no header collection.
	 */
	public static byte[] httpsGet(String urlString,HashMap<String,String> headers,DigestAuthenticationListener listener,int connectTimeout,int dataTimeout) throws IOException{
		return httpsGet(urlString,headers,null,listener, connectTimeout,dataTimeout);
	}
	/**
	 * HTTPS GET with neither header collection nor a 401 hook.
	 */
	public static byte[] httpsGet(String urlString,HashMap<String,String> headers,int connectTimeout,int dataTimeout) throws IOException{
		return httpsGet(urlString,headers,null,null, connectTimeout,dataTimeout);
	}
	
	/**
	 * Inflates a complete gzip byte array in memory, using the array length as GZIPInputStream's
	 * buffer size. An empty array therefore fails with IllegalArgumentException, because that size
	 * must be positive.
	 */
	public static byte[]  decompress(byte[] data) throws IOException {
	    ByteArrayOutputStream  os = new ByteArrayOutputStream();
	    ByteArrayInputStream is = new ByteArrayInputStream(data);
	    GZIPInputStream gz = new GZIPInputStream(is, data.length);
	    StringBuilder str = new StringBuilder();

	    byte[] buffer = new byte[32];
	    int len;
	    while((len = gz.read(buffer)) != -1) {
	        os.write(buffer,0,len);
	    }
	    
	    gz.close();
	    is.close();
	    byte[] result = os.toByteArray();
	    os.close();
	    return result;
	}
	/**
	 * Same flow as httpGet, but the URL must be https: the connection is cast to
	 * HttpsURLConnection, and a plain http URL raises ClassCastException. On a non-200 reply it
	 * optionally calls the 401 hook, copies the headers, disconnects and throws
	 * HttpStatusException.
	 */
	public static byte[] httpsGet(String urlString,HashMap<String,String> headers,
			Map<String,List<String>> responseHeaders,DigestAuthenticationListener listener,int connectTimeout,int dataTimeout) throws IOException{
		URL url = new URL(urlString);
        HttpsURLConnection  con = (HttpsURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setUseCaches(false);
        con.setDoInput(true);
        con.setDoOutput(false);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(dataTimeout);
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Accept-Encoding", "gzip");
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");
        if(headers != null){
        	for(String key : headers.keySet()) {
    		    con.setRequestProperty(key,headers.get(key));
    		}
        }
        if(con.getResponseCode() != 200){
        	// The listener runs before headers are copied and before the exception, and the
        	// exception is thrown regardless of what onAuthorize does.
        	if(con.getResponseCode() == 401 && listener != null){
        		listener.onAuthorize(con);
        	}
        	// Failures while copying headers or disconnecting are ignored so they do not replace
        	// the status exception below.
        	try{
        		if(responseHeaders != null){
	            	for(String k : con.getHeaderFields().keySet()){
	            		responseHeaders.put(k,con.getHeaderFields().get(k));
	            	}
	            }
        		con.disconnect();
        	}catch(Exception ex){
        		
        	}
	    	throw new HttpStatusException(con.getResponseCode(),urlString);
        }else{
        	byte[]result = null;
        	try{
	            byte[] u = new byte[2048];
	            int numRead;
	            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	            
	            InputStream in = con.getInputStream();
	            
	            // getContentEncoding reads the same header as post's check; only an exact "gzip"
	            // is inflated.
	            if ("gzip".equals(con.getContentEncoding())) {
	            	in = new GZIPInputStream(con.getInputStream());
	            }
	            do{
	                numRead = in.read(u, 0, u.length);
	                if (numRead > 0) 
	                    outputStream.write(u, 0, numRead);
	                
	            }while(numRead > 0);
	            if(responseHeaders != null){
	            	for(String k : con.getHeaderFields().keySet()){
	            		responseHeaders.put(k,con.getHeaderFields().get(k));
	            	}
	            }
	            con.disconnect();
	            result = outputStream.toByteArray();
	            outputStream.close();
	            return result;
        	}catch(HttpStatusException ex){
        		con.disconnect();
				throw ex;
			}catch(SocketTimeoutException ex){
				con.disconnect();
				throw ex;
			}catch(Exception ex){
				con.disconnect();
				throw ex;
			}
        }
	}
	/**
	 * Plain GET that returns the 200 body. On any other status it still fills responseHeaders,
	 * then throws HttpStatusException with the status and URL.
	 */
	public static byte[] httpGet(String urlString,HashMap<String,String> headers,Map<String,List<String>> responseHeaders,
			int connectTimeout,int dataTimeout) throws IOException{
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setUseCaches(false);
        con.setDoInput(true);
        con.setDoOutput(false);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(dataTimeout);
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Accept-Encoding", "gzip");
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");
        if(headers != null){
        	for(String key : headers.keySet()) {
    		    con.setRequestProperty(key,headers.get(key));
    		}
        }
        if(con.getResponseCode() != 200){
        	try{
        		if(responseHeaders != null){
	            	for(String k : con.getHeaderFields().keySet()){
	            		responseHeaders.put(k,con.getHeaderFields().get(k));
	            	}
	            }
        		con.disconnect();
        	}catch(Exception ex){
        		
        	}
	    	throw new HttpStatusException(con.getResponseCode(),urlString);
        }else{
        	byte[]result = null;
        	try{
	            byte[] u = new byte[2048];
	            int numRead;
	            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	            
	            InputStream in = con.getInputStream();
	            
	            if ("gzip".equals(con.getContentEncoding())) {
	            	in = new GZIPInputStream(con.getInputStream());
	            }
	            do{
	                numRead = in.read(u, 0, u.length);
	                if (numRead > 0) 
	                    outputStream.write(u, 0, numRead);
	                
	            }while(numRead > 0);
	            if(responseHeaders != null){
	            	for(String k : con.getHeaderFields().keySet()){
	            		responseHeaders.put(k,con.getHeaderFields().get(k));
	            	}
	            }
	            con.disconnect();
	            result = outputStream.toByteArray();
	            outputStream.close();
	            return result;
        	}catch(HttpStatusException ex){
        		con.disconnect();
				throw ex;
			}catch(SocketTimeoutException ex){
				con.disconnect();
				throw ex;
			}catch(Exception ex){
				con.disconnect();
				throw ex;
			}
        }
	}
	
	/**
	 * Copies a list of boxed Byte values into a byte array; any other element type fails with
	 * ClassCastException.
	 */
	private static byte[] fillArray(List list){
		byte[] result = new byte[list.size()];
		for(int i=0;i<list.size();i++){
			result[i] = (Byte)list.get(i);
		}
		return result;
	}
	
	/**
	 * Appends the first length bytes of input to list as boxed Byte values; length must not exceed
	 * input.length.
	 */
	private static void addList(List list,byte[] input,int length){
		for(int i=0;i<length;i++){
			list.add(input[i]);
		}
	}
}
