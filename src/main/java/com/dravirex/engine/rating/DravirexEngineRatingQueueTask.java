/*
 * Queues nothing itself: it drains a comma-separated list of item ids stored under "ratingQueue"
 * in the "rating" preferences by posting a fixed vote for each item to the server. Items the
 * server accepts, or reports as already voted, are appended to "alreadyVoted" in the same
 * preferences. Items whose request fails are collected and written back as the new "ratingQueue",
 * so a later run retries only those. No network means nothing is read or changed.
 */
package com.dravirex.engine.rating;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Ignores its Boolean parameters. The result is true when the network check passed, whatever
 * happened to individual items, and false only when there was no network.
 */
public class DravirexEngineRatingQueueTask extends AsyncTask<Boolean, Boolean, Boolean> {
	private Context context;

	public DravirexEngineRatingQueueTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Boolean... arg0) {
		if (DravirexEngineCoreUtils.checkNetworkState(context)) {
			SharedPreferences settings = context.getSharedPreferences("rating",0);
			String failed_queue = null;
			// A missing key yields an empty string, and splitting that gives one empty element,
			// which the length check below skips. Empty segments from stray commas are skipped the
			// same way.
			String queue = settings.getString("ratingQueue",new String());
			String[] queueSplit = queue.split(",");
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);

			// One client with the basic-auth credentials serves every post in the loop and is shut
			// down only after the loop ends.
			DefaultHttpClient androidHttpClient = new DefaultHttpClient();
			androidHttpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

			for (int i=0; i < queueSplit.length; i++) {
				String item = queueSplit[i];

				if (item.length() > 0) {

					// An item "abc" is posted to DRAVIREX_SERVER + "/api/v4/abc/votes.json".
					String url = DravirexEngineCommon.DRAVIREX_SERVER+"/api/v4/"+item+"/votes.json";

					String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					Log.v("votingQueue", "votingQueue: perform Voting to "+url+" with deviceID="+deviceID);
					// Create the Post request
					HttpPost httppost = new HttpPost(url);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					// The vote value is always 5.
					nameValuePairs.add(new BasicNameValuePair("vote", "5"));
					// The 14-digit timestamp uses the device's local time zone and is formatted
					// anew for each item.
					nameValuePairs.add(new BasicNameValuePair("voted_at",new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
					nameValuePairs.add(new BasicNameValuePair("device_id",deviceID));

					try {
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					try {
						HttpResponse response = androidHttpClient.execute(httppost);
						response.getEntity().consumeContent();
						Log.v("votingQueue", "VotingQueue: GOT StatusCode for Vote: "+response.getStatusLine());
						// Only 200 and 405 count as done. Any other status throws into the catch
						// below, so the item joins failed_queue instead of alreadyVoted.
						if(response.getStatusLine().getStatusCode() == 200) // Everything is ok
							Log.v("votingQueue", "VotingQueue: voted successfully");
						else if(response.getStatusLine().getStatusCode() == 405) // user already voted
							Log.v("votingQueue", "VotingQueue: user already voted for this item");
						else
							throw new Exception("Voting failed: invalid response StatusCode"); // something else went wrong!

						//user voted, so save name to storage to remember and remove it from queue
						Log.v("votingQueue", "VotingQueue: Set as Voted and remove from queue");
						// Appends the item to the comma list without checking for an existing
						// entry, so a re-queued item can appear twice.
						String alreadyVoted = settings.getString("alreadyVoted",new String());
						settings.edit().remove("alreadyVoted").commit();
						if (alreadyVoted.equals(""))
							alreadyVoted = item;
						else
							alreadyVoted += ","+item;
						settings.edit().putString("alreadyVoted",alreadyVoted).commit();
						//remove queue from storage
						settings.edit().remove("ratingQueue").commit();
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("votingQueue", "VotingQueue: voting failed");
						// Failed items keep their original order, e.g. failures "a" then "c" give
						// "a,c".
						if (failed_queue == null) failed_queue = item;
						else failed_queue = failed_queue + "," + item;
					}

				}
			}
			androidHttpClient.getConnectionManager().shutdown();
			// Each success has already removed "ratingQueue", so after this block the key holds
			// exactly the failed items. If every item succeeded it is absent, and if the queue had
			// no items it is left as it was.
			if (failed_queue != null) {
				//remove queue from storage
				settings.edit().remove("ratingQueue").commit();
				//save failed to storage
				settings.edit().putString("ratingQueue",failed_queue).commit();
			}
			return true;
		} else {
			Log.v("votingQueue", "VotingQueue: can't vote: no internet");
		}

		return false;
	}


}
