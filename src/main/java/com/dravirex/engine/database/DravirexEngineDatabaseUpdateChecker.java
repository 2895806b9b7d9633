/*
 * Asks the server whether database updates newer than a given version exist, answering from the
 * boolean text of the are_there_updates XML element. Network and parse errors are not caught here
 * but propagate to the caller, while the HTTP client is shut down either way.
 */
package com.dravirex.engine.database;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;

import de.torderen.xml.pullparser.IT21XmlParser;
import de.torderen.xml.pullparser.T21XmlParser;
import de.torderen.xml.pullparser.XMLRootPathObject;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * ONLINE Check for Updates for the Database.
 *
 */
public class DravirexEngineDatabaseUpdateChecker {
	
	public boolean isDatabaseUpdateAvailable(long currentDBVersion) throws Exception {
		
		boolean isAvailable = false;
		// The numeric version is sent as-is, so 42 becomes the query value "42".
		String db_update_date = String.valueOf(currentDBVersion);
		
		Log.v("top21", "DravirexEngineDatabaseUpdateChecker: Check if online DB is newer than "+db_update_date);
		
		
		if(db_update_date != null) {
			IT21XmlParser parser = new T21XmlParser(); 
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// The same basic credentials are offered for any host and port.
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
			
			final HttpParams httpParameters = httpclient.getParams();
		    // Connecting and waiting for data each give up after 3000 ms, which surfaces as an
		    // exception.
		    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		    HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		    
			HttpGet httpget = new HttpGet(String.format(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/database_update.xml?updated_after=%s", db_update_date));

			Log.v("top21", "DravirexEngineDatabaseUpdateChecker: Make request to url "+String.format(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/database_update.xml?updated_after=%s", db_update_date));
			
			try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			parser.setDocument(instream);
			parser.setRootPath("/are_there_updates");
			// The index returned here is the key later passed to getValue to read the root
			// element's value.
			int are_there_updates = parser.addPath("", null);
			
			parser.startParsing();
			
			XMLRootPathObject gps = parser.getRootObjects().get(0);
			

			// parseBoolean yields true only for "true" in any letter case; any other text, or
			// null, gives false.
			isAvailable = Boolean.parseBoolean(gps.getValue(are_there_updates));
			} finally {
				// Runs whether the request and parsing succeeded or not, releasing the connection.
				httpclient.getConnectionManager().shutdown();
			}
			
			Log.v("top21", "DravirexEngineDatabaseUpdateChecker: are_there_updates "+isAvailable);
		}
		return isAvailable;
	}
}
