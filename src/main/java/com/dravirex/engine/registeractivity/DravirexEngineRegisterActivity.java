/*
 * Registration screen that checks the two password fields match, then runs RegisterTask to post
 * the form fields to the server's user register endpoint. The task reads the XML reply. When it
 * contains an auth_token, the token is saved in the "token" preferences and a success dialog sets
 * result 125, writes JUST_LOGGED_IN false into the "dravirex" preferences and finishes the
 * activity. Otherwise the text of every error element in the reply is shown in an error dialog.
 */
package com.dravirex.engine.registeractivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineCustomEditText;

import de.torderen.tourguide.R;

import java.io.BufferedReader;
import java.io.IOException;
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
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * mContext is set to this activity in onCreate and is used by RegisterTask to build its result
 * dialogs.
 */
public class DravirexEngineRegisterActivity extends SherlockActivity {

    private Context mContext;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home (up) button behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        this.getSupportActionBar().setTitle(R.string.register);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
        this.setContentView(R.layout.register_activity);
        
        // Done on the register_lastname field starts registration directly once both password
        // fields match; otherwise registerButtonClicked shows the mismatch dialog.
        DravirexEngineCustomEditText lastname = (DravirexEngineCustomEditText)this.findViewById(R.id.register_lastname);
        // Pressing Done on the last-name field acts like the register button.
        lastname.setImeActionLabel(this.getString(R.string.register), EditorInfo.IME_ACTION_DONE);
        lastname.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lastname.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String passwd = ((DravirexEngineCustomEditText)findViewById(R.id.register_password)).getText().toString();
                    String passwdRep = ((DravirexEngineCustomEditText)findViewById(R.id.register_password_reply)).getText().toString();
                    // On a mismatch, registerButtonClicked is reused only to show the mismatch
                    // dialog, and no task is started.
                    if (!passwd.equals(passwdRep)) {
                        registerButtonClicked(v);
                        return true;
                    }
                    // From Honeycomb on, this path runs the task on the thread-pool executor,
                    // while the button path uses execute().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    	new RegisterTask(DravirexEngineRegisterActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                    } else {
                    	new RegisterTask(DravirexEngineRegisterActivity.this).execute(new Void[] {});
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }
    
    /**
     * Starts RegisterTask only when both password fields hold the same text; otherwise it shows a
     * dialog and starts nothing.
     */
    public void registerButtonClicked(View v) {
    	String passwd = ((DravirexEngineCustomEditText)findViewById(R.id.register_password)).getText().toString();
        String passwdRep = ((DravirexEngineCustomEditText)findViewById(R.id.register_password_reply)).getText().toString();
        if (passwd.equals(passwdRep)) {
            new RegisterTask(this).execute(new Void[] {});
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.passwordNotMatch);
            builder.setPositiveButton(R.string.okay, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    
    /**
     * Stores the token under key "token" in preferences also named "token", replacing any earlier
     * value.
     */
    private void globalizeAuthToken(String token) {
			SharedPreferences prefs = this.getSharedPreferences("token", 0);
			prefs.edit().putString("token", token).commit();
    }
    
    /**
     * onPreExecute shows a non-cancelable progress dialog. doInBackground checks the network and
     * calls regMe. onPostExecute dismisses the dialog and shows the success or error dialog.
     */
    class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        private Activity activity;
        /**
         * Stays empty unless set by the no-network branch or by regMe's server-error branch, so
         * other failures show an error dialog without a message.
         */
        private String errorMessage = "";

        public RegisterTask(Activity activity) {
            this.activity = activity;
        }

        protected void onPreExecute() {
            this.dialog = new ProgressDialog(DravirexEngineRegisterActivity.this);
            this.dialog.setMessage(getString(R.string.register_dialog));
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        /**
         * Runs on the UI thread after doInBackground, so it can dismiss the progress dialog
         * created in onPreExecute.
         */
        protected void onPostExecute(final Boolean success) {
            this.dialog.dismiss();
            if (success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.regSuccess));
                builder.setNegativeButton(mContext.getString(R.string.okay), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 125 is the result code returned to the caller, set only when the
                                // user confirms the success dialog.
                                setResult(125);
                                getSharedPreferences("dravirex",0).edit().putBoolean("JUST_LOGGED_IN", false).commit();
                                DravirexEngineRegisterActivity.this.finish();
                            }
                        });
                AlertDialog alert2 = builder.create();
                alert2.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.regError));
                builder.setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.okay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // With no network, regMe is never called and errorMessage is filled with the
            // no-internet text instead.
            if (DravirexEngineCoreUtils.checkNetworkState(activity)) {
                return regMe();
            }

            errorMessage = getString(R.string.NO_INTERNET_WARN);
            return false;
        }

        /**
         * registers the user with a POST request at dravirex
         * on success the returned auth token is stored
         */
        public boolean regMe() {
            // Stays false on every path except a reply that contains auth_token and parses.
            boolean success = false;
            try {
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
                DefaultHttpClient androidHttpClient = new DefaultHttpClient();
                androidHttpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
                // The form values are read from the activity's fields at the moment the request is
                // built.
                HttpPost httppost = new HttpPost(DravirexEngineCommon.DRAVIREX_SERVER+"/api/v3/user/register.xml");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("user[login]", ((DravirexEngineCustomEditText) findViewById(R.id.register_login)).getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("user[password]", ((DravirexEngineCustomEditText) findViewById(R.id.register_password)).getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("user[email]", ((DravirexEngineCustomEditText) findViewById(R.id.register_email)).getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("[user[user_profile_attributes][firstname]", ((DravirexEngineCustomEditText) findViewById(R.id.register_prename)).getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("user[user_profile_attributes][lastname]", ((DravirexEngineCustomEditText) findViewById(R.id.register_lastname)).getText().toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = androidHttpClient.execute(httppost);
                HttpEntity entity = response.getEntity();

                String message = "";

                // The whole response body is copied into message in 1024-char chunks decoded as
                // UTF-8. A null stream leaves message empty, which leads to the error branch with
                // no messages.
                InputStream is = entity.getContent();
                if (is != null) {
                    Writer writer = new StringWriter();
                    char[] buffer = new char[1024];
                    try {
                        Reader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                        int n;
                        while ((n = reader.read(buffer)) != -1) {
                            writer.write(buffer, 0, n);
                        }
                    } finally {
                        // The finally block closes the stream and keeps whatever text was read,
                        // even if reading threw. The exception then reaches the outer catch and
                        // the result is false.
                        is.close();
                        message = writer.toString();
                        Log.v("top21",message);
                    }

                }

                // A plain substring test on the raw text picks the branch. Only the first
                // auth_token element's text is used as the token.
                if (message.contains("auth_token")) { //success
                    Document messageDom = stringToDOM(message);
                    NodeList nodes = messageDom.getElementsByTagName("auth_token");
                    String auth_token = nodes.item(0).getTextContent();
                    globalizeAuthToken(auth_token);
                    success = true;
                } else {
                    // Each error element's text is joined with a trailing newline, e.g. two errors
                    // "a" and "b" give "a\nb\n".
                    String messages = "";
                    try {
                        Document messageDom = stringToDOM(message);
                        NodeList nodes = messageDom.getElementsByTagName("error");
                        for(int i = 0; i < nodes.getLength(); i++) {
                            messages += nodes.item(i).getTextContent()+"\n";
                        }
                    } catch (Exception e) {
                        // A reply that is not valid XML still leaves messages as built so far,
                        // usually empty, before it is stored as errorMessage.
                        Log.e("top21",e.getMessage());
                    }
                    errorMessage = messages;
                    Log.v("top21","messages: "+messages);
                    success = false;
                }
            } catch (Exception e) {
                // Network, encoding or parse failures all end here and return false without
                // touching errorMessage.
                success = false;
                Log.e("top21", "(DravirexRegisterActivity) Error Reg Failed");
            }
            return success;
        }

        /**
         * Parses the string with a fresh DocumentBuilder each call. Parser errors are thrown to
         * the caller, which either catches them itself or lets them reach regMe's outer catch.
         */
        private Document stringToDOM(String xml) throws ParserConfigurationException, SAXException, IOException {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not expand entity references from the server response
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            return builder.parse(is);
        }
    }

}
