package com.dravirex.engine.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.CallbackManager;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineCheckForUpdateTask;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class DravirexEngineDetailFragment extends SherlockFragment implements DravirexEngineDialogDismissInterface,
        DravirexEngineStartupListener, DravirexEngineRatingCountInterface {

    protected String localizedTitle = null;
    /**
     * Holds -10 until a detail id is assigned. The query methods use it as the item id.
     */
    protected int detail_id = -10;

    protected DravirexEngineBean dravirexBean;

    // the gallery picture URL's
    protected ArrayList<String> galleryURLs = new ArrayList<String>();

    protected ProgressDialog progressDialog;

    protected int importComplete = 0;

    protected String qr_addon = "";

    protected ProgressDialog dialog;

    protected Uri imageUri;

    int rating_count = -1;

    CallbackManager callbackManager = null;

    public String getArticleDetail() throws Exception, IOException {

        String article_title = "", article_subcat = "";
        // open the "article.html" template
        String articleTemplate = getTemplateByHMTLFile("dravirex_templates/article.html");
        // get the translated article details
        String regionSQLString = "SELECT SAT.TITLE, " + "SAT.DESCRIPTION, SAT.TEASER_STRING, SAT.SHORT_TEXT, SAT.CATEGORY, SA.VOTES_TOTAL FROM " + "DRAVIREX_ARTICLES SA JOIN DRAVIREX_ARTICLE_TRANSLATIONS SAT "
                + "ON SA.ID = SAT.ID WHERE SA.ID = ? AND SAT.LANG = ?";

        Log.v("EngineDetailActivity", "------->" + regionSQLString);
        // extract the details from the cursor and replace with the template
        String id = "" + detail_id;
        // Binds the id first and then the language, matching the placeholder order of the query
        // above.
        Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(regionSQLString, new String[]{id, DravirexEngineCoreUtils.getSupportedLanguages()});

        DravirexEngineArticle article = new DravirexEngineArticle();
        article.setId(id);
        dravirexBean = article;

        // If several translation rows match, the last one wins. If none match, the placeholders
        // stay in the template and rating_count stays -1.
        while (stmt.moveToNext()) {
            // The word boundaries keep TITLE and DESCRIPTION from matching inside longer names
            // like LOC_DESCRIPTION, because the underscore counts as a word character.
            articleTemplate = articleTemplate.replaceAll("\\bTITLE\\b", stmt.getString(0));
            articleTemplate = articleTemplate.replaceAll("\\bLOC_DESCRIPTION\\b", getString(R.string.DESCRIPTION_TITLE));
            articleTemplate = articleTemplate.replaceAll("\\bDESCRIPTION\\b", stmt.getString(1));
            articleTemplate = articleTemplate.replaceAll("\\bTEASER_STRING\\b", stmt.getString(2));
            articleTemplate = articleTemplate.replaceAll("\\bSHORT_TEXT\\b", stmt.getString(3));
            articleTemplate = articleTemplate.replaceAll("\\bSUBCATEGORY\\b", stmt.getString(4));

            // Takes the stored total and adds one if the current user has voted for this item.
            rating_count = stmt.getInt(5);
            // count the current user's own vote too
            if (hasAlreadyVotedForCurrentItem())
                rating_count++;
        }
        stmt.close();

        // get the article photos
        String photoSQL = "SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Article' AND ITEM_ID = ? ORDER BY position ASC";
        // The position ordering fixes the slide order of the gallery.
        Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(photoSQL, new String[]{id});
        String path = DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + id + "/";
        galleryURLs.clear();
        while (photoURLStmt.moveToNext()) {

            // use the downloaded copy if the article folder exists, the remote URL otherwise
            File imageArticleFolder = new File(DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + id);
            if (imageArticleFolder.exists()) {
                // Only the existence of the article folder is checked, not the file. The local
                // file name is the md5 of the landscape URL, so downloaded copies must be saved
                // under that name.
                galleryURLs.add(path + DravirexEngineCoreUtils.md5(photoURLStmt.getString(0)));
            } else {
                galleryURLs.add(photoURLStmt.getString(0) + "");
            }
        }
        photoURLStmt.close();
        Log.v("top21", "Image URL's for the slider: " + galleryURLs.toString());
        // The connection is closed after both cursors are closed. Each query method here opens and
        // closes it independently.
        DravirexEngineDatabaseConnector.getInstance().closeDB();
        // update google analytics with ITEM ID (detail_id) && ARTICLE_NAME
        DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/Article_" + detail_id + "_" + article_title + "_" + article_subcat + "_android" + qr_addon);

        return articleTemplate;
    }

    public String getRegionDetail(int subregion_id) throws Exception, IOException {
        String region_title = "";
        // open the "region.html" template
        String regionTemplate = getTemplateByHMTLFile("dravirex_templates/region.html");

        // query for the REGION
        String regionSQLString = "SELECT SRT.TITLE,SRT.TEASER_STRING,SRT.TEASER_TEXT,SRT.DECSCRIPTION FROM DRAVIREX_REGION_TRANSLATION SRT WHERE SRT.LANG = ? AND SRT.ID = ?";

        // query for the SUBREGION
        if (subregion_id > 0) {
            regionSQLString = "SELECT SRT.TITLE,SRT.TEASER_STRING,SRT.TEASER_TEXT,SRT.DECSCRIPTION FROM DRAVIREX_SUBREGION_TRANSLATION SRT WHERE SRT.LANG = ? AND SRT.ID = ?";
        }

        Log.v("EngineDetailActivity", "------->" + regionSQLString);
        // extract the details from the cursor and replace with the template
        String id = "" + detail_id;
        // The bind order here is language first and then id, matching this query's placeholders.
        // The article query binds them the other way round.
        Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(regionSQLString, new String[]{DravirexEngineCoreUtils.getSupportedLanguages(), "" + id});
        while (stmt.moveToNext()) {

            // These placeholders are matched as plain substrings without word boundaries, so every
            // occurrence of each word in the template is replaced, including inside text inserted
            // by an earlier step.
            regionTemplate = regionTemplate.replaceAll("TITLE", stmt.getString(0));
            localizedTitle = "" + stmt.getString(0);
            regionTemplate = regionTemplate.replaceAll("TEASER_STRING", stmt.getString(1));
            regionTemplate = regionTemplate.replaceAll("TEASER_TEXT", stmt.getString(2));
            regionTemplate = regionTemplate.replaceAll("DESCRIPTION", stmt.getString(3));
            region_title = stmt.getString(0);
        }
        stmt.close();

        // get the region/subregion photo urls
        String sqlPhotos;

        if (subregion_id > 0)
            sqlPhotos = "SELECT RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Subregion' AND ITEM_ID = ? ORDER BY position ASC";
        else
            sqlPhotos = "SELECT RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Region' AND ITEM_ID = ? ORDER BY position ASC";

        Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlPhotos, new String[]{id});
        galleryURLs.clear();
        while (photoURLStmt.moveToNext()) {
            galleryURLs.add(photoURLStmt.getString(0));
        }
        photoURLStmt.close();

        DravirexEngineDatabaseConnector.getInstance().closeDB();
        // update google analytics with ITEM ID &&
        // REGION_NAME/SUBREGION_NAME
        if (subregion_id > 0)
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/Subregion_" + detail_id + "_" + region_title + "_android");
        else
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/Region_" + detail_id + "_" + region_title + "_android");

        return regionTemplate;
    }

    protected String getTemplateByHMTLFile(String file) throws IOException, UnsupportedEncodingException {
        // open the HTML template
        InputStream htmlStream = getSherlockActivity().getAssets().open(file);

        // We guarantee to the constructor of InputStreamReader that we will
        // only feed it UTF-8 encoded data.
        BufferedReader is = new BufferedReader(new InputStreamReader(htmlStream, "UTF-8"));

        // Read everything from the stream.
        StringBuffer result = new StringBuffer();
        String html;
        // readLine drops line terminators, so the template lines are joined without newlines.
        while ((html = is.readLine()) != null) {
            result.append(html);
        }

        String regionTemplate = result.toString();

        is.close();
        htmlStream.close();
        return regionTemplate;
    }

    @Override
    public String toString() {
        return "DravirexEngineDetailFragment";
    }

    protected int getTourType(String id) {
        // Stays -1 if no tour row matches or the subcategory cannot be parsed. If several rows
        // match, the last one wins.
        int result = -1;
        try {
            String checkForPoiComSql = "SELECT TOUR_SUBCATEGORY_ID FROM DRAVIREX_TOURS WHERE ID = ?";
            Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(checkForPoiComSql, new String[]{id});

            while (stmt.moveToNext()) {
                String subCat = stmt.getString(0);
                result = Integer.parseInt(subCat);
            }

            stmt.close();
            DravirexEngineDatabaseConnector.getInstance().closeDB();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Show an alert that says that this item is not available.
     */
    void showNoItemsAlert() {
        Log.v("top21", "DetailFragment: showNoItemsAlert");
        try {
            // A failure while dismissing is ignored, so the alert is still shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {

        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        // The value 1 shows a plain error and goes back. Any other value offers to check for a
        // database update first.
        if (importComplete == 1) {

            builder.setMessage(R.string.ELEMENT_ERROR).setCancelable(false).setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    dialog.dismiss();
                    getSherlockActivity().onBackPressed();
                }
            });

        } else {

            builder.setMessage(R.string.qrcode_db_too_old).setCancelable(false).setPositiveButton(getString(R.string.NO_LATER), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    dialog.dismiss();
                    getSherlockActivity().onBackPressed();
                }
            }).setNegativeButton(R.string.YES, new DialogInterface.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        // The thread pool executor is used from Honeycomb on, because from then on
                        // plain execute() runs tasks one at a time.
                        new DravirexEngineCheckForUpdateTask(getSherlockActivity(), DravirexEngineDetailFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        new DravirexEngineCheckForUpdateTask(getSherlockActivity(), DravirexEngineDetailFragment.this).execute();

                    }
                }
            });

        }

        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void fbShare() {
    }

    protected void showPhotoDialog() {

        SharedPreferences preferences = getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE);
        String credentials = preferences.getString("token", "");
        // An empty or missing token is treated as not logged in, and the user is offered the login
        // screen instead of the upload.
        if (credentials.equals("")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            builder.setMessage(getString(R.string.PLEASE_LOGIN)).setCancelable(false).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {

                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.login), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    Intent intent = new Intent(getSherlockActivity(), DravirexEngineLoginActivity.class);
                    startActivity(intent);

                }
            });
            final AlertDialog alert = builder.create();
            alert.show();

        } else {
            // Google Analytics
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/post_comment_android");

            // Without a camera, the chooser is skipped and the gallery opens directly.
            if (getSherlockActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Log.d("top21", "Device HAT eine Kamera!");
                final CharSequence[] items = {getString(R.string.CAMERA), getString(R.string.GALLERY)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setTitle(getString(R.string.UPLOAD_PICTURE));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            getPictureFromCamera();
                        } else if (item == 1) {
                            getPictureFromGallery();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Log.d("top21", "Device hat KEINE Kamera!");
                getPictureFromGallery();
            }
        }
    }

    protected void getPictureFromCamera() {

        String fileName = "dravirex_" + System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
        // A MediaStore row is created first so the camera writes into it. Its URI is kept in
        // imageUri for onActivityResult.
        imageUri = getSherlockActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cameraIntent.putExtra("android.intent.extra.videoQuality", 1);
        // Request code 2 marks a camera result in onActivityResult.
        startActivityForResult(cameraIntent, 2);

    }

    protected void getPictureFromGallery() {

        // Start the Intent
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 marks a gallery result in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    protected String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // The managed cursor is owned by the activity, which closes it, so it is not closed here.
        // Only the first row's file path is returned.
        Cursor cursor = getSherlockActivity().managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Results are forwarded to the Facebook callback manager first so it sees every result,
        // including those with other request codes.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Result comes from the photo gallery (1) or the camera (2)
        if (resultCode == Activity.RESULT_OK) {
            String realPath = null;
            if (requestCode == 1) {

                Uri currImageURI = data.getData();
                realPath = getRealPathFromURI(currImageURI);
                Log.d("top21", realPath);
            } else if (requestCode == 2) {

                // The camera result carries no data URI. The target URI saved in
                // getPictureFromCamera is read back instead.
                realPath = getRealPathFromURI(imageUri);
                Log.d("top21", realPath);
            }

            showPictureUploadDialog(realPath);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showUploadDialog() {
        dialog = ProgressDialog.show(getSherlockActivity(), "", getString(R.string.UPLOADING_PICTURE), true, true);
        dialog.show();
    }

    /**
     * Expects showUploadDialog to have run first, since it dismisses the progress dialog stored in
     * the field.
     */
    public void hideUploadDialog() {
        dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setMessage(R.string.PHOTO_UPLOAD_SUCCESS).setCancelable(false).setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Bundles the rotated bitmap and the comment text so the upload task receives them as one
     * parameter.
     */
    protected class TaskArguments {
        public Bitmap bm;
        public String comment;
    }

    protected void showPictureUploadDialog(String path) {

        if (path != null) {
            int orientation = 1;

            try {
                ExifInterface exif = new ExifInterface(path);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                Log.d("top21", "Image Orientation: " + orientation);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // rotate the picture according to its EXIF orientation
            Matrix matrix = new Matrix();
            // EXIF orientation values 6, 3 and 8 need 90, 180 and 270 degree turns. The default
            // value 1, which is also used when EXIF cannot be read, and any other value leave the
            // picture unrotated.
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }

            Bitmap tmpMap = BitmapFactory.decodeFile(path);
            // The new bitmap applies the rotation matrix, with filtering, to the whole decoded
            // image.
            final Bitmap myBitmap = Bitmap.createBitmap(tmpMap, 0, 0, tmpMap.getWidth(), tmpMap.getHeight(), matrix, true);

            int paddingInDP = 5;
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 5 dp to pixels, rounding to nearest, then adds 5 px. For example, at
            // density 2.0 this gives (int)(10 + 0.5) = 10, and then 15 px.
            int mPaddingInPixels = (int) (paddingInDP * scale + 0.5f);
            mPaddingInPixels += 5;

            final Dialog dialog = new Dialog(getSherlockActivity());

            // Build up the custom dialog view
            LinearLayout ll = new LinearLayout(getSherlockActivity());
            ll.setBackgroundColor(Color.WHITE);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            ImageView iv = new ImageView(getSherlockActivity());
            iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            iv.setImageBitmap(myBitmap);
            iv.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels, mPaddingInPixels);

            ll.addView(iv);

            LinearLayout.LayoutParams standardLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            standardLayout.setMargins(5, 5, 5, 5);
            final EditText et = new EditText(getSherlockActivity());
            DravirexEngineCoreUtils.createDravirexEditText(et);
            et.setLayoutParams(standardLayout);
            et.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels, mPaddingInPixels);
            et.setLines(3);
            et.setGravity(Gravity.TOP);
            et.setHint(getString(R.string.COMMENT));
            ll.addView(et);

            final Typeface font = DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD);
            final Button okBtn = new Button(getSherlockActivity());
            DravirexEngineCoreUtils.createDravirexButton(okBtn);
            okBtn.setTypeface(font);
            okBtn.setTextColor(Color.WHITE);
            okBtn.setLayoutParams(standardLayout);
            okBtn.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels, mPaddingInPixels);
            okBtn.setText(getString(R.string.okay));
            okBtn.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {

                    String comment = et.getText().toString();
                    if (comment != null) {

                        TaskArguments params = new TaskArguments();
                        params.bm = myBitmap;
                        params.comment = comment;

                        UploadPictureTask uploadTask = new UploadPictureTask();

                        // The comment dialog is dismissed before the progress dialog is shown, so
                        // only one of them is on screen while the upload runs.
                        dialog.dismiss();
                        showUploadDialog();

                        // From API level 11, tasks run serially by default, so the thread pool is
                        // requested explicitly to let the upload run alongside other tasks.
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        } else {
                            uploadTask.execute(params);
                        }
                    }
                }
            });
            ll.addView(okBtn);

            final Button cancelBtn = new Button(getSherlockActivity());
            cancelBtn.setLayoutParams(standardLayout);
            cancelBtn.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels, mPaddingInPixels);
            DravirexEngineCoreUtils.createDravirexButton(cancelBtn);
            cancelBtn.setTypeface(font);
            cancelBtn.setTextColor(Color.WHITE);
            cancelBtn.setText(getString(R.string.cancel));
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            ll.addView(cancelBtn);

            // Use the view built above as the dialog's content
            dialog.setContentView(ll);
            dialog.setTitle(getString(R.string.UPLOAD_PICTURE));
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            dialog.show();
        }
    }

}
