/*
 * Downloads the icon zip from the API into the cache directory, unpacks it there and then deletes
 * the archive. The static doDirtyWork holds the logic, so this task and DownloadCatalogAsync can
 * each run it on their own background thread. Each passes itself in so that progress reaches the
 * task that called.
 */
package it.norrimex.thomann.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.norrimex.thomann.Cfg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadIconArchiveAsync extends AsyncTask<Void, ProgressUpdateDetails, Void> {
	
	private Context ctx;
	
	public DownloadIconArchiveAsync(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Progress goes out as an initial (100, 0), followed by percentages. A task of any other type
	 * gets no updates, but the download still runs. Failures are logged and not rethrown.
	 */
	protected static void doDirtyWork(Context ctx, AsyncTask asyncTask) {
		
		File cachedir = ctx.getCacheDir();
		File zipped = new File(cachedir, "icons.zip");
		
		if (zipped.exists() && !zipped.delete())
			Log.w("ICONARCHIVE", "Error during remove");
		
		HttpURLConnection c;
		
		try {
			
			URL url = new URL(Cfg.API_URL + "/icons/icons.zip");
			c = (HttpURLConnection) url.openConnection();
			c.connect();
		
			int fileLenght = c.getContentLength();
		
			if (asyncTask instanceof DownloadCatalogAsync)
				((DownloadCatalogAsync) asyncTask).progressUpdate( new ProgressUpdateDetails(100, 0) );
			else if (asyncTask instanceof DownloadIconArchiveAsync)
				((DownloadIconArchiveAsync) asyncTask).progressUpdate( new ProgressUpdateDetails(100, 0) );

			downloadFile(c, zipped, fileLenght, asyncTask);
			
			ZipDecompress z = new ZipDecompress(zipped.getAbsolutePath(),
					cachedir.getAbsolutePath() + "/");
			z.unzip(asyncTask);
			
			zipped.delete();
			
		} catch (Exception e) {			
			Log.w(DownloadIconArchiveAsync.class.getName(),
					String.valueOf(e.getMessage()));
		} 
	}

	/**
	 * Copies the response in 4096-byte chunks. The output stream is closed in the inner finally,
	 * before the input is closed and the connection released in the outer one.
	 */
	private static void downloadFile(HttpURLConnection c, File zipped, int fileLenght, AsyncTask asyncTask) throws IOException {
		
		InputStream input = null;
		OutputStream output = null;
		
		try {
			input = c.getInputStream();

			try {
				
				byte[] buffer = new byte[4096];
				int n = 0;
				output = new FileOutputStream(
						zipped);

				long total = 0;
				
				while ((n = input.read(buffer)) != -1) {
					total += n;
					
					// A server that sends no length gives -1, so no percentages are published and
					// the division by fileLenght is never reached.
					if (fileLenght > 0)
						publishDownloadFile(total, fileLenght, asyncTask);
					
					output.write(buffer, 0, n);
				}

				output.flush();
				
			} catch (IOException e) {
				throw e;
			} finally {
				Utils.closeStream(output);
				output = null;			
			}

		} finally {			
			Utils.closeStream(input);
			input = null;
			c.disconnect();
		}
	}

	/**
	 * total is a long, so total * 100 does not overflow for large files; for example, 2048 of 8192
	 * bytes gives 25.
	 */
	private static void publishDownloadFile(long total, int fileLenght, AsyncTask asyncTask) {
		if (asyncTask instanceof DownloadCatalogAsync)
			((DownloadCatalogAsync) asyncTask).progressUpdate( new ProgressUpdateDetails(-1, (int) (total * 100 / fileLenght)) );
		else if (asyncTask instanceof DownloadIconArchiveAsync)
			((DownloadIconArchiveAsync) asyncTask).publishProgress( new ProgressUpdateDetails(-1, (int) (total * 100 / fileLenght)) );
	}
	
	@Override
	protected Void doInBackground(Void... params) {					
		doDirtyWork(ctx, this);
		return null;
	}
				
	protected void progressUpdate(ProgressUpdateDetails progressUpdateDetails) {
		publishProgress(progressUpdateDetails);
	}
	
}
