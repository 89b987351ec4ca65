/*
 * Wraps three HTTPS calls to the log service, each opened and closed within a single method call
 * with 5-second connect and read timeouts. checkSyncStatus and fetchLastClick send GET requests
 * whose query is built with Uri.Builder, read only the first line of the reply as a JSON object
 * and take its "data" member. postLogs turns a list of maps into a JSON array and POSTs it as one
 * form-encoded "json" field. Failures come back as a false or null return value, and postLogs also
 * reports them through its optional listeners, which receive plain strings.
 */
package jp.lanbetia.userinsight;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	/**
	 * Declared generic, but postLogs only ever passes a String to onResponse and to onError.
	 */
	public interface ResponseListener<T> {
		public void onResponse(T response);
	}

	public interface ErrorListener<T> {
		public void onError(T response);
	}

	protected ApiClient(){
	}
	
	// MARK : - API access
	protected boolean checkSyncStatus(String appId, String idfa)
	{
		HttpURLConnection connection = null;
	    String data = null;
		// Stays false unless the server replies with a "data" value equal to "1", so a network
		// error, a non-JSON reply or a missing member all read as not synced.
		boolean result = false;
		
		try{
			final Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme("https")
		    	.authority("log-api.example")
		    	.path("/apps2/check_sync");
			// Configure query params
			uriBuilder.appendQueryParameter("os", "android");
			// Uri.Builder percent-encodes each value, so an appId or idfa containing & or = cannot
			// split into extra query parameters.
			uriBuilder.appendQueryParameter("group_id", appId);
			uriBuilder.appendQueryParameter("idfa", idfa);
				    	
			final URL url = new URL(uriBuilder.build().toString());
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			// Reading data from a server
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    	if(reader != null) {
	    		// Only the first line is parsed, so the reply must be a single-line JSON object;
	    		// otherwise the JSONException is swallowed and data stays null.
	    		final String ret = reader.readLine();
	    		try {
					final JSONObject json = new JSONObject(ret);
					data = json.getString("data");
				} catch (JSONException e) { }
	    	}
	    	// Check the result
	    	if(data != null) {
	    		// For example, "1" gives true, while "0", "true" or an empty string give false.
	    		if(data.equals("1")) {
                    result = true;
	    		} else {
	    			result = false;
	    		}
	    	}
	    } catch (IOException e) {
	    	result = false;
	    } finally {
	    	connection.disconnect();
	    }
	    
		return result;
	}
	
	/**
	 * Each element of postLogs must be a Map, which JSONObject turns into one object of the array.
	 * A null or empty list returns false right away, before any connection is opened.
	 */
	protected boolean postLogs(List postLogs, ResponseListener responseListener, ErrorListener errorListener)
	{
		boolean result = true;
		
		// Format parameter
		JSONArray parameter = new JSONArray();
		if (postLogs != null && postLogs.size() != 0) {
			for (Iterator<Object> iterator = postLogs.iterator(); iterator.hasNext();) {
				JSONObject jsonObject = new JSONObject((Map) iterator.next());
				parameter.put(jsonObject);
	        }
		} else {
			if(errorListener != null) {
    			errorListener.onError("There are no post logs.");
    		}
			return false;
		}
		
		// Make POST request and write stream
	    HttpURLConnection connection = null;
	    try{
	    	final URL url = new URL("https://log-api.example/apps2/");
	    	connection = (HttpURLConnection) url.openConnection();
	    	
	    	connection.setRequestMethod("POST");
	    	connection.setDoOutput(true);
	    	connection.setReadTimeout(5000);
	    	connection.setConnectTimeout(5000);
	    	connection.setDoInput(true);
	    	
	    	final DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
	    	// The body is a single form field: a two-entry list is sent as json= followed by the
	    	// URL-encoded text of [{...},{...}], written as UTF-8 bytes.
	    	writer.write(("json=" + URLEncoder.encode(parameter.toString(), "UTF-8")).getBytes("UTF-8"));
	    	writer.flush();
	    	writer.close();
	    	
	    	// Wait for the response; the response code itself is not checked
	    	connection.getResponseCode();
			// Success is reported once the response code has been read, whatever its value. Only
			// an IOException leads to onError and a false return.
			if(responseListener != null) {
				responseListener.onResponse("success");
			}
	    } catch (IOException e) {
	    	if(errorListener != null) {
	    		errorListener.onError("UnsupportedEncodingException: " + e.toString() );
    		}
    		result = false;
	    } finally {
	    	connection.disconnect();
    	}
	    
	    return result;
	}
	
	protected JSONObject fetchLastClick(String appId, String idfa, String shortUrl)
	{
		HttpURLConnection connection = null;
	    // Returns the "data" object of the reply, or null when the request fails, the first line
	    // is not JSON, or "data" is missing or is not an object.
	    JSONObject lastClickResult = null;
		try{
			final Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme("https")
		    	.authority("log-api.example")
		    	.path("/apps2/get_lastclick/");
			// Configure query params
			uriBuilder.appendQueryParameter("api_key", "YOUR_API_KEY");
			uriBuilder.appendQueryParameter("group_id", appId);
			uriBuilder.appendQueryParameter("idfa", idfa);
			uriBuilder.appendQueryParameter("short_url", shortUrl);
				    	

			final URL url = new URL(uriBuilder.build().toString());
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			
			// Reading data from a server
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    	if(reader != null) {
	    		final String line = reader.readLine();
	    		try {
	    			final JSONObject json = new JSONObject(line);
	    			lastClickResult = json.getJSONObject("data");
	    		} catch (JSONException e) { }
	    	}
	    	
	    } catch (IOException e) {
	    	
	    } finally {
	    	connection.disconnect();
	    }
	    
	    return lastClickResult;
	}
	
}
