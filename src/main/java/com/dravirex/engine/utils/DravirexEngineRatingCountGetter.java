/*
 * Fetches one item's vote count from a remote REST endpoint on a background thread and reports it
 * through a callback. doInBackground takes a type and an id, builds the URL and sends an
 * authenticated GET with 3-second timeouts. It reads "votes.vote_count" from the JSON body. A
 * non-200 status or any exception gives null instead. onPostExecute runs on the UI thread and
 * calls the success method with the count, or the failure method when the result is null.
 */
package com.dravirex.engine.utils;

import android.os.AsyncTask;

import com.dravirex.engine.common.DravirexEngineCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class DravirexEngineRatingCountGetter extends AsyncTask<String, Void, Integer>{
	
	/**
	 * Receives the outcome; when null, the result of the task is simply dropped.
	 */
	private final DravirexEngineRatingCountInterface countInterface;
	
	public DravirexEngineRatingCountGetter(DravirexEngineRatingCountInterface countInterface){
		this.countInterface = countInterface;
	}
	
	@Override
	protected Integer doInBackground(String... params){
		try{
			// execute must get at least two strings, type then id; with fewer, indexing throws,
			// the generic catch takes it and the task reports failure.
			String type = params[0];
			String id = params[1];
			
			// Example: type "tours" and id "42" give "/api/v4/tours/42/votes.json", which is
			// appended to DRAVIREX_SERVER.
			String path = "/api/v4/" + type + "/" + id + "/votes.json";

			String generatedURL = DravirexEngineCommon.DRAVIREX_SERVER + path;
			Log.v("breakdev", "RATING API CALL: " + generatedURL);
			// Characters that are illegal in a URI make this constructor throw URISyntaxException,
			// which the last catch turns into a null result.
			URI url = new URI(generatedURL);
			
			//start REST-Call:
			StringBuilder builder = new StringBuilder();

			DefaultHttpClient client = new DefaultHttpClient();
			try{

			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
			// The credentials are registered for any host and port, so the client can answer an
			// authentication challenge from whichever server DRAVIREX_SERVER names.
			client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),creds);
			
			HttpParams httpParameters = client.getParams();
			
			// Both the connect timeout and the socket read timeout are 3000 ms; exceeding either
			// throws an IOException and ends in the failure callback.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			
			
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = client.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only exactly 200 counts as success; every other code, including other 2xx codes,
			// falls through to the null return.
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}
				Log.v("breakdev", "Response from RATING API: " + builder.toString());
				
				JSONObject jsonResponse = new JSONObject(builder.toString());

				// getJSONObject and getInt throw JSONException when "votes" or "vote_count" is
				// missing, so a malformed body also yields null.
				int vote_count = jsonResponse.getJSONObject("votes").getInt("vote_count");
				Log.v("breakdev", "Current Vote Count: " + vote_count);

				return vote_count;
			}else{
				Log.v("breakdev", "Failed to retrieve Ratings from api, got invalid status code: " + statusCode);
			}
			//end of REST-call
			}finally{
				// Runs on the successful return and on every exception, so the connection manager
				// is shut down on all paths.
				client.getConnectionManager().shutdown();
			}
			
		}catch (ClientProtocolException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		// Reached after a non-200 status or any caught exception; onPostExecute reads null as
		// failure.
		return null;
	}
	
	@Override
	protected void onPostExecute(Integer total_votes){
		super.onPostExecute(total_votes);
		if(countInterface != null){
			// A null result, from a bad status or any exception, selects the failure callback.
			if(total_votes != null){
				countInterface.ratingCountFetchedFromRemote(total_votes);
			}else{
				countInterface.ratingCountFetchFailedFromRemote();
			}
		}
	}
}
