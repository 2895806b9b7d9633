/*
 * Replaces the content database under a modal progress dialog, then refreshes the pictures and GPX
 * data of every item the user has downloaded. The database comes either from the server as a zip
 * (mode 2) or from the zip bundled in the assets (mode 1). onPreExecute keeps the screen on and
 * shows the dialog. doInBackground fills one shared DravirexEngineUpdateBean and publishes it, and
 * onProgressUpdate copies that bean into the dialog. onPostExecute clears the screen flag and
 * dismisses the dialog, then shows an error dialog for a returned error code or calls
 * importComplete on the listener when the result is null.
 */
package com.dravirex.engine.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Short parameters passed to execute are never read. The result is null on success, or one of
 * the two error codes below.
 */
public class DravirexEngineUpdaterTask extends
        AsyncTask<Short, DravirexEngineUpdateBean, Short> {
    /**
     * Created in onPreExecute and touched only from the UI-thread callbacks.
     */
    ProgressDialog pd;
    Context c;
    /**
     * 2 downloads from the server and 1 unpacks the asset zip. Any other value returns null at
     * once, which onPostExecute treats as success and reports through importComplete.
     */
    int whichDbToUpdate;
    DravirexEngineStartupListener dravirexInterface;

    /**
     * Returned by doInBackground and matched again in showDialog to choose the error message.
     */
    private final int ERROR_DOWNLOADING_DB = 13;
    private final int ERROR_COPIYING_DB = 14;

    public DravirexEngineUpdaterTask(Context c, int whichDB,
                                    DravirexEngineStartupListener dravirexInterface) {
        this.c = c;
        this.whichDbToUpdate = whichDB;
        this.dravirexInterface = dravirexInterface;
    }

    @Override
    protected void onPreExecute() {
        // Only an Activity has a window to flag; onPostExecute clears the same flag.
        if (c instanceof Activity) {
            Activity a = (Activity) c;
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        pd = new ProgressDialog(c);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(c.getString(R.string.preparing));
        // The bar stays indeterminate until a published bean carries intermediate = false, which
        // happens only once the per-item refresh begins.
        pd.setIndeterminate(true);
        // Neither back nor an outside touch can dismiss the dialog; only onPostExecute does.
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        super.onPreExecute();
    }

    @Override
    protected Short doInBackground(Short... params) {
        // The same bean object is mutated and republished throughout. onProgressUpdate runs later
        // on the UI thread, so it shows whatever values the bean holds at that moment.
        DravirexEngineUpdateBean ub = new DravirexEngineUpdateBean();
        // 2: download the database from the server
        if (whichDbToUpdate == 2) {
            DefaultHttpClient androidHttpClient = null;
            InputStream data = null;
            FileOutputStream zipOut = null;
            FileInputStream newDBFile = null;

            try {

                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                        DravirexEngineCommon.DRAVIREX_USERNAME,
                        DravirexEngineCommon.DRAVIREX_PASSWORD);
                androidHttpClient = new DefaultHttpClient();
                // With ANY_HOST and ANY_PORT the credentials answer an authentication challenge
                // from whichever server responds.
                androidHttpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
                HttpGet httpget = new HttpGet(DravirexEngineCommon.DRAVIREX_DB_URL);
                Log.v("top21", "DravirexEngineUpdaterTask: download online database file " + DravirexEngineCommon.DRAVIREX_DB_URL);
                HttpResponse response = androidHttpClient.execute(httpget);
                // get the content stream of the entity
                data = response.getEntity().getContent();
                // The archive is staged as dravirex-db.zip in the base directory, read back for
                // extraction, then deleted.
                zipOut = new FileOutputStream(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "dravirex-db.zip"));
                InputStream in = data;
                // The progress percentage is count / max * 100. For example, with 2,048,000 bytes
                // announced and 1,024,000 read so far, the value is 50.
                int max = (int) response.getEntity().getContentLength();
                Log.v("top21", "DravirexEngineUpdaterTask: max " + max);
                int count = 0, len1;
                byte[] buffer = new byte[1024];
                while ((len1 = in.read(buffer)) > 0) {
                    zipOut.write(buffer, 0, len1);
                    count += len1;
                    ub.value = (int) ((((float) count / (float) max) * 100));
                    ub.text = c.getString(R.string.downloadingUpdates);
                    publishProgress(ub);
                }
                // Closed here so every written byte is on disk before the file is reopened for
                // reading. The closeQuietly call in finally then closes it a second time, which
                // does nothing.
                zipOut.close();
                newDBFile = new FileInputStream(DravirexEngineCommon.DRAVIREX_BASIC_DIR + "/" + "dravirex-db.zip");
                // This three-argument call passes DRAVIREX_DB_FILENAME as the target name. The
                // asset fallback uses the two-argument form.
                DravirexEngineCoreUtils
                        .decompressZipArchive(newDBFile,
                                DravirexEngineCommon.DRAVIREX_BASIC_DIR,
                                DravirexEngineCommon.DRAVIREX_DB_FILENAME);

                new File(
                        DravirexEngineCommon.DRAVIREX_BASIC_DIR + "/" + "dravirex-db.zip")
                        .delete();
                newDBFile.close();

            } catch (Exception e) {
                // Error during download, copying from asset
                e.printStackTrace();

                // Any failure in the download or extraction ends up here. The bundled database is
                // unpacked instead, but ERROR_DOWNLOADING_DB is still returned, so the user sees
                // the error dialog and the media refresh below is skipped.
                try {
                    DravirexEngineCoreUtils
                            .decompressZipArchive(c.getAssets().open("dravirex_db/dravirex.zip"),
                                    DravirexEngineCommon.DRAVIREX_BASIC_DIR);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return ERROR_DOWNLOADING_DB;
            } finally {
                // Runs on success and on failure alike. closeQuietly ignores null streams, and
                // shutting down the connection manager releases the HTTP client's connections.
                IOUtils.closeQuietly(zipOut);
                IOUtils.closeQuietly(data);
                IOUtils.closeQuietly(newDBFile);
                if (androidHttpClient != null) {
                    androidHttpClient.getConnectionManager().shutdown();
                }
            }

        } else if (whichDbToUpdate == 1) {
            // 1: copy the bundled database from the assets
            Log.v("UpdaterTask", "CopyDB from Assets Folder");
            // If the asset copy fails, ERROR_COPIYING_DB is returned and the media refresh is
            // skipped.
            try {
                DravirexEngineCoreUtils
                        .decompressZipArchive(c.getAssets().open("dravirex_db/dravirex.zip"),
                                DravirexEngineCommon.DRAVIREX_BASIC_DIR);
            } catch (Exception e) {
                e.printStackTrace();
                return ERROR_COPIYING_DB;
            }

        } else {
            // do nothing
            return null;
        }

        // A null list means the user database query failed; the refresh pass is then skipped and
        // the task still reports success.
        ArrayList<DravirexEngineTourPOIBean> list = DravirexEngineUserDatabaseConnector.getInstance()
                .getDownloadedToursPOIs();
        // we always have to close this stuff
        DravirexEngineUserDatabaseConnector.getInstance().closeDB();
        if (list != null) {
            ub.text = c.getString(R.string.updatingToursAndPOIs);
            publishProgress(ub);
            ub.intermediate = false;
            int listsize = list.size();
            // Until this flag is true, the freshness check is bypassed and the first
            // thumbnail is fetched regardless of timestamps. It is read once, so every item in
            // this run is migrated.
            boolean migrationDone = this.c.getSharedPreferences("dravirex", 0).
                    getBoolean("large_thumb_migration", false);
            // Each item is handled in its own try, so one failing item does not stop the others.
            for (int i = 0; i < listsize; i++) {
                DravirexEngineTourPOIBean tpb = list.get(i);
                Cursor c = null;
                boolean refreshed = false;
                try {
                    String folderDir = "";
                    // The target folder depends on the item type. Unknown types skip the item
                    // entirely, including its dating and its progress update.
                    if (tpb.getType().equals("Tour")) {
                        folderDir = DravirexEngineCoreUtils
                                .getDownloadTourFolderPath() + "/" + tpb.getiD();
                    } else if (tpb.getType().equals("Article")) {
                        folderDir = DravirexEngineCoreUtils
                                .getDownloadArticleFolderPath() + "/" + tpb.getiD();
                    } else if (tpb.getType().equals("POI")) {
                        folderDir = DravirexEngineCoreUtils
                                .getDownloadPOIFolderPath() + "/" + tpb.getiD();
                    } else {
                        continue;
                    }

                    // This Cursor shadows the Context field c for the rest of the loop body, so
                    // the context can only be reached there as this.c.
                    c = DravirexEngineDatabaseConnector
                            .getInstance()
                            .getDB()
                            .rawQuery(
                                    "SELECT LANDSCAPE_URL, RETINA_URL, LAST_UPDATE FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = ? AND ITEM_ID = ?",
                                    new String[]{tpb.getType(), tpb.getiD()});
                    // A picture is skipped only when both timestamps are longer than one character
                    // and the last download is at least as new. For example, a last download of
                    // 1500 against LAST_UPDATE 1200 skips the picture, while 1200 against 1500
                    // fetches it. Because the timestamps are parsed as long, a value that is not a
                    // number throws and aborts the whole item.
                    while (c.moveToNext()) {
                        String lastUpdate = c.getString(2);
                        // check whether the picture must be downloaded
                        // or updated
                        if (lastUpdate != null && tpb.getLastDownloaded() != null
                                && tpb.getLastDownloaded().length() > 1
                                && lastUpdate.length() > 1) {
                            if (Long.parseLong(tpb.getLastDownloaded()) >= Long
                                    .parseLong(lastUpdate)) {
                                // we dont have to download the picture, it is still up to date
                                continue;
                            }
                        }
                        // Only column 0, the landscape URL, is fetched.
                        download(c.getString(0), folderDir);
                    }
                    c.close();
                    // Only the thumbnail of the photo with the lowest POSITION is fetched for an
                    // item.
                    c = DravirexEngineDatabaseConnector
                            .getInstance()
                            .getDB()
                            .rawQuery(
                                    "SELECT THUMB_URL, LAST_UPDATE FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = ? AND ITEM_ID = ? ORDER BY POSITION ASC LIMIT 1",
                                    new String[]{tpb.getType(), tpb.getiD()});
                    while (c.moveToNext()) {
                        String lastUpdate = c.getString(1);
                        // check whether the picture must be downloaded
                        // or updated
                        if (migrationDone) { // No migration needed
                            if (lastUpdate != null
                                    && tpb.getLastDownloaded() != null
                                    && tpb.getLastDownloaded().length() > 1
                                    && lastUpdate.length() > 1) {
                                if (Long.parseLong(tpb.getLastDownloaded()) >= Long
                                        .parseLong(lastUpdate)) {
                                    // we dont have to download the picture, it is still up to date
                                    continue;
                                }
                            }
                        }
                        String photo = c.getString(0);
                        // For example, .../thumb_150/a.jpg becomes .../thumb_large/a.jpg.
                        if (DravirexEngineCommon.useNewExtraLargeLayoutForListView)
                            photo = photo.replace("/thumb_150/", "/thumb_large/");
                        download(photo, folderDir);
                    }
                    c.close();
                    // Written after an item's thumbnail pass, so the next run sees true.
                    this.c.getSharedPreferences("dravirex", 0).edit().putBoolean("large_thumb_migration", true).commit();
                    if (tpb.getType().equals("Tour")) {
                        // GPX rows exist only for tours. The JSON at URL is saved as
                        // <folder>/<id>.json, and IMAGE_URL is fetched as a picture. The freshness
                        // check follows the same rule as for photos.
                        c = DravirexEngineDatabaseConnector
                                .getInstance()
                                .getDB()
                                .rawQuery(
                                        "SELECT URL, IMAGE_URL, LAST_UPDATE FROM DRAVIREX_GPX WHERE ITEM_ID = ?",
                                        new String[]{tpb.getiD()});
                        while (c.moveToNext()) {
                            String lastUpdate = c.getString(2);
                            // check whether the GPX must be downloaded
                            // or updated
                            if (lastUpdate != null && tpb.getLastDownloaded() != null
                                    && tpb.getLastDownloaded().length() > 1
                                    && lastUpdate.length() > 1) {
                                if (Long.parseLong(tpb.getLastDownloaded()) >= Long
                                        .parseLong(lastUpdate)) {
                                    // we dont have to download the GPX, it is still up to date
                                    continue;
                                }
                            }
                            DravirexEngineCoreUtils
                                    .downloadJSONFromServer(
                                            c.getString(0),
                                            folderDir
                                                    + "/"
                                                    + tpb.getiD()
                                                    + ".json");
                            download(c.getString(1), folderDir);
                        }
                        c.close();
                    }
                    // The content database is closed after every item, so each getInstance call in
                    // the next iteration works on a fresh handle.
                    DravirexEngineDatabaseConnector.getInstance().closeDB();
                    refreshed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (c != null) {
                        c.close();
                    }
                    DravirexEngineDatabaseConnector.getInstance().closeDB();
                }
                // only a refresh that ran through is dated, so a failed one is retried next time
                if (refreshed) {
                    // The current time is stored in the user database format. The freshness checks
                    // above later compare it against LAST_UPDATE.
                    Date d = new Date();
                    d.setTime(System.currentTimeMillis());
                    DravirexEngineUserDatabaseConnector.getInstance()
                            .addDateToDownloadedTourPOI(tpb.getiD(), tpb.getType(),
                                    DravirexEngineCoreUtils.getDateInZweitagFormat(d));
                }
                // The value is computed from i before the increment. With 4 items it reports 0,
                // 25, 50 and 75, so it never reaches 100 here.
                ub.value = (int) ((((float) i / (float) listsize) * 100));
                publishProgress(ub);
            }
            // we always have to close this stuff
            DravirexEngineUserDatabaseConnector.getInstance().closeDB();
            DravirexEngineDatabaseConnector.getInstance().closeDB();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(DravirexEngineUpdateBean... values) {
        // Only the first bean is used, because publishProgress is always called with exactly one.
        DravirexEngineUpdateBean ub = values[0];
        pd.setMessage(ub.text);
        pd.setIndeterminate(ub.intermediate);
        pd.setProgress(ub.value);
        super.onProgressUpdate(values);
    }

    /**
     * The file name is the MD5 of the URL, so the same URL always overwrites the same file in
     * folderDir. A blank URL or a null bitmap writes nothing, and a null URL throws into the
     * caller's catch. The picture is re-encoded as JPEG at quality 80 whatever its source format,
     * and the method returns true on every path that does not throw.
     */
    private boolean download(String url, String folderDir) throws MalformedURLException, IOException{
        boolean result = true;
        if(url.trim().length()!=0){
            String filename = DravirexEngineCoreUtils.md5(url) + "";
            File f = new File(folderDir, filename);

            if(f!=null){
                Bitmap bitmap = DravirexEngineCoreUtils.downloadBitmap(url);
                if(bitmap!=null){
                    FileOutputStream out = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    if(out!=null){
                        out.close();
                    }
                    if(bitmap!=null){
                        bitmap.recycle();
                    }
                }

            }

        }
        return result;
    }

    @Override
    protected void onPostExecute(Short result) {
        if (c instanceof Activity) {
            Activity a = (Activity) c;
            a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Any exception from dismissing the dialog, showing the error, or the listener callback is
        // swallowed, so super is still called.
        try {
            if (pd != null) {
                pd.dismiss();
            }
            // A non-null result is only ever one of the two error codes.
            if (result != null) {
                showDialog(result);
            } else {
                if (dravirexInterface != null) {
                    dravirexInterface.importComplete();
                }
            }
        } catch (Exception e) {
        }
        super.onPostExecute(result);
    }

    /**
     * The failure text and the SD card hint are joined and used as the format string. A download
     * error fills the placeholder with the internet clause, and a copy error fills it with an
     * empty string. Any other id leaves the dialog without a message.
     */
    private void showDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        String message = c.getString(R.string.makeSureSDMount);
        if (id == ERROR_DOWNLOADING_DB) {
            builder.setMessage(String.format(c.getString(R.string.dBupdatedFailed) + message,
                    c.getString(R.string.andInternetIsAvailable)));
        } else if (id == ERROR_COPIYING_DB) {
            builder.setMessage(String.format(c.getString(R.string.dBupdatedFailed) + message, ""));
        }

        // The button only closes the dialog; no further action follows the error.
        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }
}
