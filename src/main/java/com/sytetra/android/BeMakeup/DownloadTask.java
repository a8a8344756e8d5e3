/*
 * Downloads the URL given as the first argument into the file path given as the second, on the
 * AsyncTask background thread, while a progress dialog counts kilobytes. doInBackground returns
 * null on success or a message on failure; onPostExecute uses that to choose the toast.
 */
package com.sytetra.android.BeMakeup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Value of the Content-Length header, -1 when unknown; written in the background and read in
	 * onProgressUpdate.
	 */
	private int contentLength;
	private boolean cancelled;
	
	public DownloadTask(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Stays indeterminate until a content length is known.
		progressDialog.setIndeterminate(true);
	}
	
	@Override
	protected String doInBackground(String... args) {
		HttpURLConnection conn = null;
		InputStream input = null;
		OutputStream output = null;
		
		try {
			URL url = new URL(args[0]);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			
			// Any status other than 200 returns before the stream is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "File not found!";
			
			contentLength = conn.getContentLength();
			input = conn.getInputStream();
			output = new FileOutputStream(args[1]);
			
			byte[] buffer = new byte[4096];
			long total = 0;
			int len = 0;
			while ((len = input.read(buffer)) != -1)
			{
				// Checked once per 4 KB chunk; the partial file is deleted.
				if (isCancelled()) {
					cancelled = true;
					output.close();
					new File(args[1]).delete();  // no partial file
					return "User cancelled";
				}
				
				total += len;
				// The cast binds to total before the division, so 10240 bytes report 10.
				publishProgress((int) total / 1024);
				output.write(buffer, 0, len);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any non-null result makes onPostExecute show the failure toast.
			return e.toString();
		} 
		finally {
			try {
				if (conn != null)
					conn.disconnect();
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		}
		return null;
	}

	@Override
	protected void onCancelled(String result) {
		// AsyncTask calls this after a cancel instead of onPostExecute.
		progressDialog.dismiss();
	}

	@Override
	protected void onPostExecute(String result) {
		progressDialog.dismiss();
		if (result != null) {
			Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		
		if (contentLength > 0) {
			progressDialog.setIndeterminate(false);
			// Max is in KB, the unit of the published progress.
			progressDialog.setMax(contentLength / 1024);
			progressDialog.setProgressNumberFormat("%1dKB / %2dKB");
		}
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.show();
	}

}
