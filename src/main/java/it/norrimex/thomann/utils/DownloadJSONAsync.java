/*
 * Performs one HTTP GET on the first URL, optionally after sleeping. It returns the parsed body as
 * a JSONObject or JSONArray, or null on a non-200 status or on any failure.
 */
package it.norrimex.thomann.utils;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadJSONAsync extends AsyncTask<String, Void, Object> {
	
	/**
	 * Milliseconds to sleep before the request; zero or a negative value skips the wait.
	 */
	private int delay = 0;
	
	public DownloadJSONAsync() {}
	
	public DownloadJSONAsync(int delay) {
		
		this.delay = delay;
		
	}	

	@Override
	protected Object doInBackground(String... uri) {
	
		Object ret = null;
		
		try {
			
			if (delay > 0)
				Thread.sleep(delay);
			
			Log.i("URL", uri[0]);
			DefaultHttpClient httpclient = new DefaultHttpClient();				
			HttpGet request = new HttpGet(uri[0]);
			HttpResponse httpResponse = httpclient.execute(request);
			
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String str = EntityUtils.toString(httpResponse.getEntity());
				// Only a leading brace selects an object; every other body is parsed as an array.
				if (str.startsWith("{"))
			        ret = new JSONObject(str);
				else
			        ret = new JSONArray(str);
			}
		} catch (InterruptedException e) {
			Log.w(getClass().getName(), e.getMessage());
		} catch (Exception e) {
			Log.w(getClass().getName(), String.valueOf(e.getMessage()));
		}				

		return ret;
	}
	
}
