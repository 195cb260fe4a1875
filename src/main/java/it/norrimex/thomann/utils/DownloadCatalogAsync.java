/*
 * Fetches the catalog JSON from the URL passed to execute(), rebuilds the category table from its
 * categories object and saves its md5 value in shared preferences under structmd5. It then
 * downloads the icon archive on the same background thread. Progress from both the import and the
 * icon download reaches this task's progress callbacks through progressUpdate.
 */
package it.norrimex.thomann.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import it.norrimex.thomann.Cfg;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DownloadCatalogAsync extends AsyncTask<String, ProgressUpdateDetails, Void> {
	
	private Context ctx;
	
	public DownloadCatalogAsync(Context ctx) {
		this.ctx = ctx;
	}
	
	@Override
	protected Void doInBackground(String... uri) {
		
		try {

			DefaultHttpClient httpclient = new DefaultHttpClient();				
			HttpGet request = new HttpGet(uri[0]);
			HttpResponse httpResponse = httpclient.execute(request);
			
			// Any other status does nothing, leaving both the table and the stored hash as they
			// were.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String str = EntityUtils.toString(httpResponse.getEntity());				
				JSONObject response = new JSONObject(str);
				
				CatalogDatabase db = new CatalogDatabase(ctx);
				db.open();
				
				try {
					db.importFromObject(response.getJSONObject("categories"), this);
				} finally {
					db.close();
				}
				
				// The hash is written only after the import succeeds: an import exception jumps
				// straight to the catch, so the previous hash is kept.
				SharedPreferences settings = ctx.getSharedPreferences(Cfg.PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("structmd5", response.getString("md5"));
				editor.commit();
				
				DownloadIconArchiveAsync.doDirtyWork(ctx, this);
			}
		} catch (Exception e) {
			Log.w(getClass().getName(), String.valueOf(e.getMessage()));
		}					
		
		return null;
	}

	protected void progressUpdate(ProgressUpdateDetails progressUpdateDetails) {
		publishProgress(progressUpdateDetails);
	}
	
}
