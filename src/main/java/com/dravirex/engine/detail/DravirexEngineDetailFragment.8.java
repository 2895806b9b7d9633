package com.dravirex.engine.detail;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;
import com.dravirex.engine.utils.DravirexVerticalHorizontalListView;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DravirexEngineDetailFragment extends SherlockFragment implements DravirexEngineDialogDismissInterface,
		DravirexEngineStartupListener, DravirexEngineRatingCountInterface
{
	protected WebView detailWebView;
	protected ProgressDialog dialog;
	protected LinearLayout linearLayout;
	protected ProgressDialog progressDialog;
	protected DravirexVerticalHorizontalListView wrapperLayout;
	protected DravirexEngineDetailPOICOMBean dravirexDetailPOICOMBean = new DravirexEngineDetailPOICOMBean();
	protected String resultAfterInsertIntoTemplate;
	protected String localizedTitle = null;
	protected String localizedUrl = null;
	protected int detail_id = -10;
	CallbackManager callbackManager = null;



	/**
	 * Loads the detail data off the UI thread, then fills the UI. doInBackground always returns 0
	 * and swallows every exception. Success is judged only by whether
	 * resultAfterInsertIntoTemplate ended up non-empty.
	 */
	private class FetchDetailItems extends AsyncTask<String, Void, Short>
	{
		@Override
		protected Short doInBackground(String... params)
		{
			short val = 0;

			Log.v("top21", "fetchData");
			try
			{
				fetchData();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return val;
		}

		@Override
		protected void onPostExecute(Short results)
		{
			Log.v("top21", "updateUI");
			try
			{
				if (resultAfterInsertIntoTemplate != null && !resultAfterInsertIntoTemplate.equals(""))
				{
					DravirexEngineCoreUtils.getSupportedLanguages();

					// The action bar title is set only when hosted by
					// DravirexEngineDetailFragmentManager.
					if (getSherlockActivity() instanceof DravirexEngineDetailFragmentManager)
					{
						getSherlockActivity().getSupportActionBar().setTitle(localizedTitle);
					}

					updateUI();

					// The menu is rebuilt after updateUI so it reflects the loaded data.
					ActivityCompat.invalidateOptionsMenu(getSherlockActivity());
				}
				else
				{
					// A null or empty template result shows the no-items alert instead of the
					// page.
					showNoItemsAlert();
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			Log.v("top21", "genUI");

			wrapperLayout.setVisibility(View.INVISIBLE);
			wrapperLayout.setBackgroundColor(Color.WHITE);
			linearLayout.setBackgroundColor(Color.WHITE);
			detailWebView.setBackgroundColor(Color.WHITE);

			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setMessage(getSherlockActivity().getString(R.string.DOWNLOADING_PREPARE));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				// Cancelling the progress dialog stops the task and also closes the hosting
				// activity.
				public void onCancel(DialogInterface dialog)
				{
					cancel(true);
					getSherlockActivity().finish();
				}
			});
			progressDialog.show();
		}
	}

	protected class DetailWebViewClient extends WebViewClient
	{

		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.v("EngineDetailActivity", "url " + url + "------------------------ view " + view.getContentHeight());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{


			Log.v("EngineDetailActivity", "shouldOverrideUrlLoading ------------>" + url);
			// The page signals that it has finished rendering
			if (url.equals("ready://ready"))
			{
				try
				{
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					wrapperLayout.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
				}
			}
			else if (url.contains("mobilecall"))
			{
				if (dravirexDetailPOICOMBean.getMobileTel().trim().length() == 0)
				{
				}
				else
				{
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_call", "" + detail_id);
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						String telNr = dravirexDetailPOICOMBean.getMobileTel();
						// Numbers that start with neither "+" nor "39" get "+39" in front, e.g.
						// "0471 123456" becomes "+390471 123456". A number starting with "39" is
						// dialled as it stands, without a "+".
						if ((!telNr.startsWith("+")) && (!telNr.startsWith("39"))) telNr = "+39" + telNr;
						callIntent.setData(Uri.parse("tel:" + telNr));
						startActivity(callIntent);
					}
					catch (android.content.ActivityNotFoundException e)
					{
						Log.v("EngineDetailActivity", "Calling failed!");
					}
				}
			}
			else if (url.contains("call"))
			{
				if (dravirexDetailPOICOMBean.getTel().trim().length() == 0)
				{
				}
				else
				{
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_call", "" + detail_id);
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						String telNr = dravirexDetailPOICOMBean.getTel();
						if ((!telNr.startsWith("+")) && (!telNr.startsWith("39"))) telNr = "+39" + telNr;
						callIntent.setData(Uri.parse("tel:" + telNr));
						startActivity(callIntent);
					}
					catch (android.content.ActivityNotFoundException e)
					{
						Log.v("EngineDetailActivity", "Calling failed!");
					}
				}

			}
			else if (url.contains("mail_to"))
			{

				// An empty email address shows a warning dialog. The other contact branches do
				// nothing when their field is empty.
				if (dravirexDetailPOICOMBean.getEmail().trim().length() == 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setMessage(getString(R.string.DETAIL_NO_EMAIL_WARNING)).setCancelable(false)
							.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{

					Log.v("DravirexEngineDetailActivity", "MailTo PoiComReporting with id: " + detail_id);
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_mail", "" + detail_id);
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.EMAIL_DETAIL_SUBJECT));

					String aEmailList[] = { dravirexDetailPOICOMBean.getEmail() };

					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);

					startActivity(emailIntent);
				}
			}
			else if (url.contains("homepage"))
			{
				if (dravirexDetailPOICOMBean.getHomepage().trim().length() == 0)
				{
				}
				else
				{
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_click", "" + detail_id);
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(dravirexDetailPOICOMBean.getHomepage()));
					startActivity(myIntent);
				}
			}
			else if (url.contains("show_route"))
			{
				if ((dravirexDetailPOICOMBean.getLat().trim().length() == 0 || dravirexDetailPOICOMBean.getLng().trim().length() == 0))
				{
				}
				else
				{
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_map", "" + detail_id);
					String showRouteInGoogleMaps;

					// German symbols with the decimal separator forced to '.', so the device
					// position always goes into the URL with a dot. The default DecimalFormat
					// keeps at most three fraction digits, e.g. 46.49831 becomes "46.498". The POI
					// coordinates are inserted as their raw strings.
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMANY);
					otherSymbols.setDecimalSeparator('.');
					DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.GERMANY);
					df.setDecimalFormatSymbols(otherSymbols);

					Location lastKnownLoc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
					// Without a known device location only the destination is sent, and the maps
					// service picks the start point.
					if (lastKnownLoc != null)
					{
						showRouteInGoogleMaps = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", df.format(lastKnownLoc.getLatitude()),
								df.format(lastKnownLoc.getLongitude()), dravirexDetailPOICOMBean.getLat(), dravirexDetailPOICOMBean.getLng());
					}
					else
					{
						showRouteInGoogleMaps = String.format("http://maps.google.com/maps?daddr=%s,%s", dravirexDetailPOICOMBean.getLat(),
								dravirexDetailPOICOMBean.getLng());
					}

					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(showRouteInGoogleMaps));
					startActivity(myIntent);
				}
			}
			else if (url.contains("upload_photo"))
			{
				Log.d("top21", "Foto Button pressed!");
				showPhotoDialog();
			}
			else if (url.contains("facebook_share"))
			{
				if (ShareDialog.canShow(ShareLinkContent.class))
				{
					ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(localizedTitle).setContentUrl(Uri.parse(localizedUrl)).build();
					ShareDialog shareDialog = new ShareDialog(DravirexEngineDetailFragment.this);
					// A fresh CallbackManager is made for each share. Every callback outcome
					// resets the field to null.
					callbackManager = CallbackManager.Factory.create();
					shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
					{
						@Override
						public void onSuccess(Sharer.Result result)
						{
							Log.v("top21", "FBShare: Success");
							callbackManager = null;
						}

						@Override
						public void onError(FacebookException error)
						{
							Log.v("top21", "FBShare: error=" + error.getMessage());
							callbackManager = null;
						}

						@Override
						public void onCancel()
						{
							Log.v("top21", "FBShare: Cancelled");
							callbackManager = null;
						}
					});
					shareDialog.show(content);
				}
			}
			else if (url.contains("twitter_share"))
			{
				Log.d("top21", "Twitter share");
				String hashtags = getString(R.string.fb_twitter_hashtag);
				String message = localizedTitle + " - " + localizedUrl + " " + hashtags;
				Log.v("EngineDetailActivity", "Twitter Share: " + message);
				try
				{
					String twitterUrl = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message, "UTF8");
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(twitterUrl));
					startActivity(i);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			else if (url.contains("mail_share"))
			{
				Log.d("top21", "Mail share");
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				
				// The recipient list is left empty so the user chooses who receives the shared
				// link.
				String aEmailList[] = { };

				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);				
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.DRAVIREX) + " - " + localizedTitle);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, localizedUrl);
				startActivity(emailIntent);
			}
			else
			{
				// Any URL no branch matches is handed to an external viewer.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
			}
			// Always true, so the WebView never navigates away from the rendered detail page
			// itself.
			return true;
		}

	}

	/**
	 * Carries the bitmap and comment for one photo upload. UploadPictureTask reads only the first
	 * argument.
	 */
	protected class TaskArguments
	{
		public Bitmap bm;
		public String comment;
	}

	protected class UploadPictureTask extends AsyncTask<TaskArguments, Void, Void>
	{

		protected Void doInBackground(TaskArguments... args)
		{
			uploadPicture(args[0].bm, args[0].comment);
			return null;
		}

		protected void onPostExecute(Void result)
		{
			Log.d("top21", "Bilder Upload fertg!");
			// Runs whether or not the upload succeeded, because uploadPicture catches its own
			// network errors.
			hideUploadDialog();
			super.onPostExecute(result);
		}

		protected void uploadPicture(Bitmap bitmap, String comment)
		{
			Log.d("top21", "Upload Picture with comment: " + comment);
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
			DefaultHttpClient androidHttpClient = new DefaultHttpClient();
			// The credentials are offered to any host and port the client contacts.
			androidHttpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

			String id = detail_id + "";
			// detail_id is sent as the path segment, so it must be set before an upload starts.
			HttpPost httppost = new HttpPost(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/tours/" + id + "/upload_photo.xml");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("auth_token", getSherlockActivity().getSharedPreferences("token", 0).getString("token", "")));

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG at quality 75. The whole image is held in memory as a byte array.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75 , bos);
			byte[] data = bos.toByteArray();
			ByteArrayBody bab = new ByteArrayBody(data, "image.jpg");
			try
			{
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("photo", bab);
				// The auth token comes from the "token" preferences file and falls back to an
				// empty string when none is stored.
				reqEntity.addPart("auth_token", new StringBody(getSherlockActivity().getSharedPreferences("token", 0).getString("token", "")));
				reqEntity.addPart("text", new StringBody(comment));
				Location lastLoc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
				// The GPS parts are added only when a last known location exists. Otherwise the
				// photo is sent without coordinates.
				if (lastLoc != null)
				{
					reqEntity.addPart("GPSLatitude", new StringBody("" + lastLoc.getLatitude()));
					reqEntity.addPart("GPSLongitude", new StringBody("" + lastLoc.getLongitude()));
				}

				httppost.setEntity(reqEntity);

				HttpResponse response = androidHttpClient.execute(httppost);
				printResponse(response);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}

		/**
		 * Reads the whole response body as UTF-8 in 1024-char chunks and logs it. The stream is
		 * closed and the text logged even when reading fails.
		 */
		protected void printResponse(HttpResponse response) throws IllegalStateException, IOException
		{
			HttpEntity he = response.getEntity();

			InputStream is = he.getContent();

			if (is != null)
			{
				Writer writer = new StringWriter();

				char[] buffer = new char[1024];
				try
				{
					Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1)
					{
						writer.write(buffer, 0, n);
					}
				}
				finally
				{
					is.close();
					String message = writer.toString();
					Log.v("top21", "" + message);
				}
			}

		}
	}
}
