/*
 * Runs in the background to refresh the POI symbol font and the marker images from the server. It
 * first asks whether anything changed since the timestamp stored under last_font_update, then
 * downloads the font into a temporary file and renames it into place, then downloads the marker
 * zip, checks its entry paths, extracts it into marker_new and swaps that directory in for marker.
 * The timestamp is rewritten only after both steps succeed; any failure removes it, so the next
 * run asks from the built-in default.
 */
package com.dravirex.engine.database;

import android.content.Context;
import android.os.AsyncTask;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.xml.pullparser.IT21XmlParser;
import de.torderen.xml.pullparser.T21XmlParser;
import de.torderen.xml.pullparser.XMLRootPathObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Started after the user accepts an update in DravirexEngineCheckForUpdateTask, and only when
 * DravirexEngineCommon.updateFontAndMarkers is set; it runs alongside the database updater.
 */
public class DravirexEngineFontMarkerUpdater extends AsyncTask<Short, DravirexEngineUpdateBean, Short> {

	Context c;
	
	public DravirexEngineFontMarkerUpdater(Context c) {
		this.c = c;
	}


	/**
	 * Any failure, including no network or a timeout, returns false, so an error looks the same as
	 * having no update.
	 */
	private Boolean isFontUpdateAvailable() {
		try {
			
			IT21XmlParser parser = new T21XmlParser(); 
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
			
			final HttpParams httpParameters = httpclient.getParams();
		    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		    HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		    
		    String lastUpdate = c.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("last_font_update", null);
		    
		    // Used when nothing is stored yet or after a failed run removed the key.
		    if (lastUpdate==null) lastUpdate = "20150128125723";
			Log.v("breakdev", "DravirexEngineFontMarkerUpdater: Request if we have a font update since "+lastUpdate);
		    HttpGet httpget = new HttpGet(String.format(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/font-update.xml?updated_after=%s", lastUpdate));
		    
		    Log.v("breakdev", "DravirexEngineFontMarkerUpdater: URL "+httpget.getURI().toString());
			
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			try {
			parser.setDocument(instream);
			parser.setRootPath("/are_there_updates");
			int are_there_updates = parser.addPath("", null);
			
			parser.startParsing();
			
			XMLRootPathObject gps = parser.getRootObjects().get(0);
			

			// True only for the text "true" in any letter case.
			return Boolean.parseBoolean(gps.getValue(are_there_updates));
			} finally {
				// The finally block releases the stream and connection even when parsing throws.
				instream.close();
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	private Boolean updateFont() throws ClientProtocolException, IOException {
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
	    
		HttpGet httpget = new HttpGet(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/dravirex-font.otf");
		
		HttpResponse response = httpclient.execute(httpget);
		// A non-200 response leaves the current font untouched.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			httpclient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity entity = response.getEntity();
		InputStream instream = entity.getContent();
		
		// Writing to a separate name keeps the font in use intact until the download is complete.
		File fontfile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "sentrespoi-webfont_new.otf");
		
		FileOutputStream out = new FileOutputStream(fontfile);
		
		try {
			byte[] buffer = new byte[1024];
			int len1 = 0, cur = 0;
			// read returns -1 at the end of the stream, which ends the copy.
			while ((len1 = instream.read(buffer)) > 0) {
				out.write(buffer,0,len1);
				cur += len1;
			}
			out.close();
		} catch (Exception e) {
			// A partial download is deleted so a broken file is never renamed into place.
			out.close();
			fontfile.delete();
			return false;
		} finally {
			instream.close();
		}
		
		fontfile.renameTo(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "sentrespoi-webfont.otf"));
		
		return true;
	}
	
	private Boolean updateMarker() throws ClientProtocolException, IOException {
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
	    
		HttpGet httpget = new HttpGet(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/dravirex-marker.zip");
		
		HttpResponse response = httpclient.execute(httpget);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			httpclient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity entity = response.getEntity();
		InputStream instream = entity.getContent();
		
		File zipfile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "marker.zip");
		
		// Extraction goes into marker_new, so the live marker directory is replaced only after a
		// complete, checked extraction.
		String marker_dir = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "marker_new" + File.separator;
		
		File marker_dir_file = new File(marker_dir);
		
		// Clears what an earlier run left behind, so only files from this archive end up in
		// marker_new.
		FileUtils.deleteDirectory(marker_dir_file);
		
		
		marker_dir_file.mkdirs();
		
		FileOutputStream out = new FileOutputStream(zipfile);
		FileInputStream ins = null;
		
		try {
			byte[] buffer = new byte[1024];
			int len1 = 0, cur = 0;
			while ((len1 = instream.read(buffer)) > 0) {
				out.write(buffer,0,len1);
				cur += len1;
			}
			out.close();
			
			// Entries are checked before anything is extracted; an entry escaping marker_new
			// throws, and the catch removes the directory.
			checkZipEntries(zipfile, marker_dir);
			
			ins = new FileInputStream(zipfile);
			
			DravirexEngineCoreUtils.decompressZipArchive(ins, marker_dir);
			
			ins.close();
			
			zipfile.delete();
			
		} catch (Exception e) {
			// On any error the partial new directory is removed and the old marker directory stays
			// in use.
			FileUtils.deleteDirectory(marker_dir_file);
			return false;
		} finally {
			out.close();
			if (ins != null) ins.close();
			instream.close();
		}
		
		String marker_dir_orig = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "marker" + File.separator;
		
		File marker_dir_file_orig = new File(marker_dir_orig);
		
		// The old directory is deleted first so that marker_new can take its name.
		FileUtils.deleteDirectory(marker_dir_file_orig);
		
		marker_dir_file.renameTo(marker_dir_file_orig);
		
		return true;
	}
	
	private static void checkZipEntries(File zip, String targetDir) throws IOException {
		// Appending the separator keeps a sibling such as marker_new2 from passing the prefix test
		// against marker_new.
		String base = new File(targetDir).getCanonicalPath() + File.separator;
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				// Canonical paths resolve . and .. segments: ../x under /a/marker_new becomes
				// /a/x/, which does not start with /a/marker_new/ and is rejected, while
				// icons/p.png becomes /a/marker_new/icons/p.png/ and passes.
				String path = new File(targetDir, entry.getName()).getCanonicalPath() + File.separator;
				if (!path.startsWith(base)) {
					throw new IOException("Zip entry outside of target directory: " + entry.getName());
				}
			}
		} finally {
			zin.close();
		}
	}
	
	@Override
	protected Short doInBackground(Short... params) {
		try {
			if (isFontUpdateAvailable()) {
				Log.v("breakdev", "DravirexEngineFontMarkerUpdater: There Font / Marker Updates. Doing the Update...");
				
				// The font is replaced first and its cached typeface dropped so the new file is
				// loaded next time; if the marker step then fails, the new font stays but the
				// timestamp is removed, so both are fetched again on the next run.
				if (updateFont()) {
					//delete font from typeface, manager
					DravirexEngineTypefaces.deleteFromCache(DravirexEngineCommon.POI_SYMBOL_FONT);
				} else {
					throw new Exception("error on font update write process");
				}
				
				if (updateMarker()) {
					
				} else {
					throw new Exception("error on marker update write, decompress");
				}
				
				// Time of this update to the minute; the next check sends it as updated_after.
				String currTime = new StringBuilder().append(new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMAN).format(new Date())).toString();
				
				c.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putString("last_font_update", currTime).commit();
				
				Log.v("breakdev", "DravirexEngineFontMarkerUpdater: Updated last_font_update to "+currTime);
				
			} else {
				Log.v("breakdev", "DravirexEngineFontMarkerUpdater: There are no Font / Marker Updates. Doing nothing");
			}
		} catch (Exception e) {
			Log.v("breakdev", "DravirexEngineFontMarkerUpdater: Exception on thread....");
			// Removing the key makes the next check fall back to the default timestamp.
			c.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove("last_font_update").commit();
			e.printStackTrace();
		}
		// Returns null in every case; success or failure shows only in the stored timestamp.
		return null;
	}
	
	

}
