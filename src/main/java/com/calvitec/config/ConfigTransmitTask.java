/*
 * Sends one configuration request as an HTTP GET carrying every setting in the query string, off
 * the UI thread, and tells the listener whether a body came back. The constructor strips "sma"
 * from the media id and generates a token once, so every attempt reuses the same token.
 * doInBackground makes up to three attempts, and onPostExecute runs on the UI thread with the
 * result.
 */
package com.calvitec.config;

import android.os.AsyncTask;
import android.view.View;

import com.calvitec.util.TokenGenerator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ConfigTransmitTask extends AsyncTask<Void, Void, String>
{
	private int quality;
	private int page;
	private int group;
	private int priority;


	private String mediaId = null;
	private String clientIp = null;
	private View view;
	private ConfigListener callback;
	private String baseUrl = "https://app-host.example/setConfig.php";
	private String token;
	private int version;

	public ConfigTransmitTask(String mediaId, String clientIp, int page, int quality, int group, int priority, int version, View view, ConfigListener callback)
	{
		this.mediaId = mediaId;
		this.clientIp = clientIp;
		this.page = page;
		this.quality = quality;
		this.group = group;
		this.view = view;
		this.callback = callback;
		this.priority = priority;
		this.version = version;

		// mediaId must be non-null here; replace removes every occurrence of "sma", not just a
		// prefix.
		this.normalizeMediaId();
		this.loadToken();
	}

	private void normalizeMediaId()
	{
		this.mediaId = this.mediaId.replace("sma","");
	}

	@Override
	protected void onPreExecute()
	{

	}

	/**
	 * Returns the whole body with each line ended by "\n", or null on any failure other than a
	 * timeout, which is rethrown so the caller can retry.
	 */
	private String requestConfig(int timeout) throws SocketTimeoutException
	{
		try
		{
			String url = this.baseUrl + "?mId=" + this.mediaId + "&ip=" + this.clientIp + "&p=" + this.page + "&q=" + this.quality + "&g=" + this.group + "&t=" + this.token + "&pr=" + this.priority + "&v=" + this.version;
			URL requestUrl = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();

			// The timeout bounds connecting and each read separately, not the whole request.
			urlConnection.setReadTimeout(timeout);
			urlConnection.setConnectTimeout(timeout);


			try
			{
				InputStream in = urlConnection.getInputStream();


				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder builder = new StringBuilder();
				String line = "";

				while ((line = reader.readLine()) != null)
				{
					builder.append(line).append("\n");
				}

				reader.close();
				return builder.toString();
			} catch (SocketTimeoutException ste)
			{
				throw ste;
			} catch (Exception e)
			{
				e.printStackTrace();
				return null;
			} finally
			{
				// Runs on success and failure alike, after the body has been read.
				urlConnection.disconnect();
			}


		} catch (SocketTimeoutException ste)
		{
			throw ste;
		} catch (Exception e)
		{
			e.getMessage();
			return null;
		}
	}

	private void loadToken()
	{
		this.token = TokenGenerator.getInstance().generateToken();
	}

	@Override
	protected String doInBackground(Void... params)
	{
		String body = null;

		try
		{
			// Only a SocketTimeoutException reaches these catches, so other errors give null with
			// no retry; timeouts get two more tries after 100 ms pauses, the last with 8000 ms.
			body = this.requestConfig(4000);
		} catch (Exception e)
		{
			try
			{
				Thread.sleep(100);
				body = this.requestConfig(4000);
			} catch (Exception ex)
			{
				try
				{
					Thread.sleep(100);
					body = this.requestConfig(8000);
				} catch (Exception ex2)
				{
					ex2.printStackTrace();
				}
			}
		}


		return body;
	}

	@Override
	protected void onPostExecute(String body)
	{
		// An empty but successful response is "" rather than null and still counts as success; the
		// body itself is not passed on.
		if (body == null)
		{
			this.callback.onConfigResult(false);
		}
		else
		{
			this.callback.onConfigResult(true);
		}
	}
}
