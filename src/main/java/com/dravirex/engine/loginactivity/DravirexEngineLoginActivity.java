/*
 * Signs the user in to the server, either with the login and password fields or through Facebook.
 * The password path runs logInTask, whose background logmein posts the credentials. If the XML
 * reply holds an auth_token, that token is stored in the "token" preferences. The Facebook path
 * starts when the login button succeeds or when a valid access token already exists.
 * requestAndLogin then fetches the profile through the Graph API and hands it to FBlogInTask,
 * which calls facebookRegister. On success the user confirms a dialog, and the activity sets
 * result 1337, marks JUST_LOGGED_IN and finishes.
 */
package com.dravirex.engine.loginactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.registeractivity.DravirexEngineRegisterActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineCustomEditText;

import de.torderen.tourguide.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DravirexEngineLoginActivity extends SherlockActivity {

	private Context mContext;
	/**
	 * The single progress dialog shared by requestAndLogin and both tasks. A task reuses it while
	 * it is showing, and the task's onPostExecute dismisses it.
	 */
	private ProgressDialog pDialog;
	/**
	 * Written by facebookRegister on the background thread and read in FBlogInTask.onPostExecute.
	 * It holds the server's error texts, or "" when there are none.
	 */
	private String error_alert_string = "";
	/**
	 * Must get every onActivityResult call, or the Facebook login button never reports its result.
	 */
	CallbackManager callbackManager;
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean returnValue = false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	};
	

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		getSupportActionBar().setTitle(R.string.login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		setContentView(R.layout.login_activity);

		// Pressing Done on the keyboard in the password field starts the same login task as
		// normalLogin.
		final DravirexEngineCustomEditText password = ((DravirexEngineCustomEditText) findViewById(R.id.login_activity_password_field));
		password.setImeOptions(EditorInfo.IME_ACTION_DONE);
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					(new logInTask()).execute();
					handled = true;
				}
				return handled;
			}
		});
		
		
		
		LoginButton loginButton = (LoginButton) findViewById(R.id.authButton);
	    // To set permissions
	    ArrayList<String> permissions = new ArrayList<String>();
	    permissions.add("user_about_me");
	    permissions.add("email");
	    loginButton.setReadPermissions(permissions);

		callbackManager = CallbackManager.Factory.create();
		
		
		// Callback registration
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.v("top21", "FBLogin: session opened, request data");
				requestAndLogin();
			}

			@Override
			public void onError(FacebookException exception) {
				// Show an error dialog
				Log.v("top21", "FBLogin: error = "+exception.getMessage());
				// After a Facebook error the session is logged out before the error dialog is
				// shown. A cancel only logs.
				LoginManager.getInstance().logOut();

				AlertDialog.Builder alertbox = new AlertDialog.Builder(DravirexEngineLoginActivity.this);
				alertbox.setMessage(mContext.getString(R.string.loginError));
				alertbox.setNeutralButton(getString(R.string.okay), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				alertbox.create().show();
			}

			@Override
			public void onCancel() {
				Log.v("top21", "FBLogin: onCancel");
			}
		});
		
		// A stored access token that has not expired skips the button and logs in to the server
		// right away.
		if(AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()){
			requestAndLogin();
		}
	}
	
	/**
	 * Shows a non-cancelable progress dialog, then requests the user's own Graph profile
	 * asynchronously. On success the dialog stays open, and FBlogInTask sees it showing and keeps
	 * it. If the response has an error or lacks any of the five fields, getString throws. The
	 * shared catch then logs out, shows the error and dismisses the dialog.
	 */
	private void requestAndLogin() {
		pDialog = new ProgressDialog(DravirexEngineLoginActivity.this);
        pDialog.setMessage(getString(R.string.loggingIn));
        pDialog.setCancelable(false);
        pDialog.show();
		
        GraphRequest request = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(
							JSONObject object,
							GraphResponse response) {
						try {
							Log.v("top21", "FBLoginMeDataResponse: "+response.toString());
							if(response.getError() == null){
								// name => nickname, first_name => firstname, last_name => lastname
								String id = object.getString("id");
								String nickname = object.getString("name");
								String prename = object.getString("first_name");
								String lastname = object.getString("last_name");
								String email = object.getString("email");
	
								Log.v("top21", "FBLogin: onCompleted Graph Data: "+nickname+","+prename+lastname+email+id);
								// The argument order must match facebookRegister's parameters: id,
								// nickname, first name, last name, email.
								new FBlogInTask().execute(id,nickname,prename,lastname,email);
							} else {
								throw new Exception("Graph request failed");
							}
						} catch (Exception e) {
							e.printStackTrace();
							LoginManager.getInstance().logOut();
	
							AlertDialog.Builder alertbox = new AlertDialog.Builder(DravirexEngineLoginActivity.this);
							alertbox.setMessage(mContext.getString(R.string.loginError));
							alertbox.setNeutralButton(getString(R.string.okay), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
							alertbox.create().show();
							pDialog.dismiss();
						}
					}
				});
		request.executeAsync();
	}

	public void normalLogin(View v) {
		new logInTask().execute();
	}

	/**
	 * onActivityResult checks only the result code 125, not this request code.
	 */
	public void openRegisterActivity(View v) {
		Intent intent = new Intent(mContext, DravirexEngineRegisterActivity.class);
		startActivityForResult(intent, 125);
	}
	
	/**
	 * Runs on the FBlogInTask background thread and blocks on the network. It posts the Facebook
	 * profile as form fields and returns true only when the reply contains "auth_token". The text
	 * of the first auth_token element is then stored, with the email as the username. Any
	 * exception, including a failed parse that leaves d null, is caught below and yields false.
	 */
	public Boolean facebookRegister(String uid, String nickname, String firstname,String lastname,String email) {
		Document d = null;
		InputStream inputStream = null;
		Boolean registered = false;
		Log.v("top21", "FBLogin: facebookRegister uid:"+uid);
		error_alert_string = "";

		try {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
					DravirexEngineCommon.DRAVIREX_USERNAME,
					DravirexEngineCommon.DRAVIREX_PASSWORD);

			DefaultHttpClient androidHttpClient = new DefaultHttpClient();
			androidHttpClient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					creds);
			HttpPost httppost = new HttpPost(
					DravirexEngineCommon.DRAVIREX_SERVER
							+ "/api/v3/facebook/create_or_login.xml");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("name", nickname));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("firstname", firstname));
			nameValuePairs.add(new BasicNameValuePair("lastname", lastname));
			nameValuePairs.add(new BasicNameValuePair("uid", uid));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response2 = androidHttpClient.execute(httppost);
			inputStream = response2.getEntity().getContent();

			String message = "";
			// The message stays "" when there is no content stream, so the contains check below is
			// simply false.
			if (inputStream != null) {
				Writer writer = new StringWriter();

				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(
							new InputStreamReader(inputStream, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					inputStream.close();
					message = writer.toString();
					Log.v("top21", "Response length: " + message.length());
				}
			}
			// The response may contain the auth token, so only its length is logged
			Log.v("top21", "Login: Response length: " + message.length());
			if (message.contains("auth_token")) {
				d = DravirexEngineLoginActivity.this.stringToDOM(message);

				NodeList errors = d.getElementsByTagName("auth_token");
				// The contains test is textual. If no auth_token element exists, item(0) is null
				// and the call throws into the outer catch.
				String auth_token = errors.item(0).getTextContent();

				globalizeAuthToken(auth_token, email);
				registered = true;
			} else {
				// Whenever the server returns no token, the Facebook session is ended.
				LoginManager.getInstance().logOut();

				error_alert_string = "";
				try {
					d = DravirexEngineLoginActivity.this.stringToDOM(message);

					NodeList errors = d.getElementsByTagName("error");

					// Each error element adds its text plus a newline. For example, errors "A" and
					// "B" give "A\nB\n".
					for (int i = 0; i < errors.getLength(); i++) {
						error_alert_string = error_alert_string + errors.item(i).getTextContent() + "\n";
					}
				} catch (Exception e) {
					error_alert_string = "";
				}
				registered = false;
			}
		} catch (Exception e) {
			Log.e("top21", "Failed to register via Facebook");
			LoginManager.getInstance().logOut();
			e.printStackTrace();
			error_alert_string = "";
			registered = false;
		}

		return registered;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.v("top21", "LoginActivity: onActivityResult" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		if(resultCode==125){
			Log.v("top21", "LoginActivity: onActivityResult3");
			setResult(1337);
			getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putBoolean("JUST_LOGGED_IN", true).commit();
			Log.v("top21", "LoginActivity: onActivityResult4");
			finish();
		}
	}
	
	/**
	 * Parses an XML string into a DOM Document. On any parse failure it logs and returns null, so
	 * callers fail on their next call on d.
	 */
	private Document stringToDOM(String xml) {
		Document d = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			d = builder.parse(is);
		} catch (Exception e) {
			Log.e("top21", "DOM creation failed");
		}
		return d;
	}

	/**
	 * Runs on the logInTask background thread. It posts the login and password fields and returns
	 * true only when the reply contains an auth_token. The token is then stored with the login
	 * field text as the username.
	 */
	public boolean logmein() {
		Document d = null;
		InputStream inputStream = null;
		boolean loggedIn = false;

		try {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME,DravirexEngineCommon.DRAVIREX_PASSWORD);

			DefaultHttpClient androidHttpClient = new DefaultHttpClient();
			androidHttpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
			HttpPost httppost = new HttpPost(DravirexEngineCommon.DRAVIREX_SERVER+ "/api/v3/authentication/authenticate.xml");

			List<NameValuePair> NameValuePairs = new ArrayList<NameValuePair>();
			String login = ((DravirexEngineCustomEditText) findViewById(R.id.login_activity_login_field)).getText().toString();
			String password = ((DravirexEngineCustomEditText) findViewById(R.id.login_activity_password_field)).getText().toString();
			NameValuePairs.add(new BasicNameValuePair("login", login));
			NameValuePairs.add(new BasicNameValuePair("password", password));

			httppost.setEntity(new UrlEncodedFormEntity(NameValuePairs));

			HttpResponse response2 = androidHttpClient.execute(httppost);
			inputStream = response2.getEntity().getContent();

			// Unlike facebookRegister, this starts as null. Without a content stream, contains
			// throws and the catch returns false.
			String message = null;
			if (inputStream != null) {
				Writer writer = new StringWriter();

				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					inputStream.close();
					message = writer.toString();
					Log.v("top21", "message length " + message.length());
				}
			}

			if (message.contains("auth_token")) {
				d = DravirexEngineLoginActivity.this.stringToDOM(message);
				NodeList errors = d.getElementsByTagName("auth_token");
				String auth_token = errors.item(0).getTextContent();

				globalizeAuthToken(auth_token, login);
				loggedIn = true;
			} else {
				loggedIn = false;
			}
		} catch (Exception e) {
			Log.v("top21", "Error logging in");
			e.printStackTrace();
			loggedIn = false;
		}

		return loggedIn;
	}

	/**
	 * Overwrites both keys in the "token" preferences. commit writes them synchronously before
	 * returning.
	 */
	private void globalizeAuthToken(String token, String username) {
		SharedPreferences prefs = getSharedPreferences("token", Context.MODE_PRIVATE);
		prefs.edit().putString("token", token).putString("token_username",username).commit();
	}

	/**
	 * The result is 0 when there is no network and 1 when the server was contacted. The outcome of
	 * the attempt is kept in success, which is set on the background thread and read in
	 * onPostExecute.
	 */
	private class FBlogInTask extends AsyncTask<String, String, Integer> {
		boolean success;

		protected void onPreExecute() {
			// A dialog still showing from requestAndLogin is reused, so only one is on screen.
			if(pDialog == null || (pDialog != null && pDialog.isShowing() == false)){
				pDialog = new ProgressDialog(DravirexEngineLoginActivity.this);
				pDialog.setMessage(getString(R.string.loggingIn));
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			if (DravirexEngineCoreUtils.checkNetworkState(DravirexEngineLoginActivity.this) == false) {
				return 0;
			}
			success = facebookRegister(params[0],params[1],params[2],params[3],params[4]);
			return 1;
		}

		protected void onPostExecute(Integer result) {
			pDialog.dismiss();
			if (result == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineLoginActivity.this);
				builder.setMessage(getString(R.string.loginNoInternet));
				builder.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog loginReminderDialog = builder.create();
				loginReminderDialog.show();
			}
			if (result == 1) {
				if (success) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
					alertbox.setMessage(mContext.getString(R.string.loginSuccess));
					alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener(){
						// The result code and the JUST_LOGGED_IN flag are set only once the user
						// taps Ok, right before finishing.
						public void onClick(DialogInterface arg0, int arg1) {
							setResult(1337);
							getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putBoolean("JUST_LOGGED_IN", true).commit();
							finish();
						}
					});
					alertbox.create().show();
				} else {
					LoginManager.getInstance().logOut();

					AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
					alertbox.setMessage(mContext.getString(R.string.loginError));
					alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});

					// This is a reference comparison. Every reset assigns the same interned ""
					// literal, while collected errors form a new concatenated string. So it is
					// true only when the server sent error texts, which then replace the generic
					// message.
					if (error_alert_string != "") {
						alertbox.setMessage(error_alert_string);
					}
					
					alertbox.create().show();
				}
			}
		}
	}

	/**
	 * Does the same as FBlogInTask for the password path. Its failure dialog always shows the
	 * generic error text, because logmein gathers no server messages.
	 */
	private class logInTask extends AsyncTask<String, String, Integer> {
		boolean success;

		protected void onPreExecute() {
			if(pDialog == null || (pDialog != null && pDialog.isShowing() == false)){
				pDialog = new ProgressDialog(DravirexEngineLoginActivity.this);
				pDialog.setMessage(getString(R.string.loggingIn));
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			if (DravirexEngineCoreUtils.checkNetworkState(DravirexEngineLoginActivity.this) == false) {
				return 0;
			}
			success = logmein();
			return 1;
		}

		protected void onPostExecute(Integer result) {
			pDialog.dismiss();
			if (result == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineLoginActivity.this);
				builder.setMessage(getString(R.string.loginNoInternet));
				builder.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog loginReminderDialog = builder.create();
				loginReminderDialog.show();
			}
			// When the result is 0, success is still false, so only the no-internet dialog
			// appears.
			if (success && result != 0) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(DravirexEngineLoginActivity.this);
				alertbox.setMessage(mContext.getString(R.string.loginSuccess));
				alertbox.setNeutralButton(getString(R.string.okay), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
						setResult(1337);
						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putBoolean("JUST_LOGGED_IN", true).commit();
						finish();
					}
				});
				alertbox.create().show();
			} else if (!success && result != 0) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(DravirexEngineLoginActivity.this);
				alertbox.setMessage(mContext.getString(R.string.loginError));
				alertbox.setNeutralButton(getString(R.string.okay), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				alertbox.create().show();
			}
		}
	}
}
