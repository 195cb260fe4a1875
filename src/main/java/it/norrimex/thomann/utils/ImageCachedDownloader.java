/*
 * Downloads each given image URL once and stores it in the app cache directory under the MD5 hex
 * of the URL plus .png, so a later run finds the file and skips the request. Each image is decoded
 * and re-encoded as PNG before saving, and publishProgress is called after each one is written.
 * Null URLs and per-image failures are logged, and the loop continues with the next URL.
 */
package it.norrimex.thomann.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageCachedDownloader extends AsyncTask<String, Void, Void> {
	
	protected Context ctx;
	
	public ImageCachedDownloader(Context ctx) {
				
		this.ctx = ctx;		
	}

	@Override
	protected Void doInBackground(String... params) {
		
		File cachedir = ctx.getCacheDir();
		
		// One client serves every URL in the loop, so each response entity must be consumed before
		// the next request.
		DefaultHttpClient httpclient = new DefaultHttpClient();
			
		// register an explicit https scheme on the client
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		Scheme sch = new Scheme("https", sslSocketFactory, 443);
		httpclient.getConnectionManager().getSchemeRegistry().register(sch);
		
		for (String uri : params) {
			
			if (uri == null) {
				Log.w("ImageCachedDownloader", "Image URL is null");
				continue;
			}
		
			String onDiskImageName = md5(uri) + ".png";
		
			// image already on disk, skip download
			if (new File(cachedir, onDiskImageName).exists()) {
				Log.i("IMG", "cached download");
				continue;
			}
			
			// Protocol-relative URLs are fetched over plain http.
			if (uri.startsWith("//"))	
				uri = "http:" + uri;
			
			try {
				HttpGet req = new HttpGet(uri);
								
				Log.i("IMG", "download started, url: " + uri);
				HttpResponse httpResponse = httpclient.execute(req);
				
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					
					HttpEntity entity = httpResponse.getEntity();
			        if (entity != null) {
			        
				        FileOutputStream bos = null;
				        try {
				        
				        	Bitmap bitmap = BitmapFactory.decodeStream(entity.getContent());
				        	// no file for an answer that is no image, or it would count as cached
				        	if (bitmap == null)
				        		throw new IOException("Not an image: " + uri);
				        	bos = new FileOutputStream( new File(cachedir, onDiskImageName) );
				        	bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
				        	bos.flush();
				            
				            publishProgress();
				            
				        } catch (Exception e) {
				        	Log.w(ImageCachedDownloader.class.getName(), String.valueOf(e.getMessage()));
						} finally {
							Utils.closeStream(bos);
							// Runs even when decoding or writing fails, releasing the response so
							// the shared client can reuse its connection.
							entity.consumeContent();
						}
			        }
				}				
				
				Log.i("IMG", "download ended");
				
			} catch (Exception e) {
				Log.w(getClass().getName(), String.valueOf(e.getMessage()));
			}			
		}
				
		return null;
	}
	
	/**
	 * Hashes the UTF-8 bytes and renders each of the 16 digest bytes as two lowercase hex digits,
	 * padding where needed, so byte 0x0A becomes 0a rather than a, giving a 32-character name.
	 */
	public final static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (UnsupportedEncodingException e) {
			Log.w(ImageCachedDownloader.class.getName(), e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.w(ImageCachedDownloader.class.getName(), e.getMessage());
		}

		return "";
	}
	
}
