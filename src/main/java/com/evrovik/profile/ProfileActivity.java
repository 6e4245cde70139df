/*
 * Shows a user's profile name and picture and, for non-parent users, lets them replace the
 * picture. onCreate loads the stored or web image in the background. A tap opens a
 * gallery-or-camera chooser, and onActivityResult decodes the chosen image into the photo field.
 * UploadPicTask then sends it with the token, saves a local copy named from the server's reply,
 * and passes the path back to the caller through setResult. The tasks share photo, fpic and
 * resultJSON with the activity; AsyncTask runs doInBackground to completion before onPostExecute
 * reads those fields.
 */
package com.evrovik.profile;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.EvrovikFunctions;
import com.evrovik.model.ImageDownloader;
import com.evrovik.model.UploadFile;
import com.evrovik.view.SquareImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressBar pbLoad;
    private Bitmap photo = null;
    /**
     * fpic first holds the temporary upload copy and, after a successful upload, the copy saved in
     * directory under the name taken from the server reply.
     */
    private File fpic, directory;
    /**
     * Parsed upload reply, written on the background thread and read in onPostExecute. Null means
     * the reply was empty or not valid JSON.
     */
    private JSONObject resultJSON = null;
    private String token = null;
    private RelativeLayout snackbarLayout;
    private SquareImageView ivProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar tb=(Toolbar)findViewById(R.id.cptoolbar);
        setSupportActionBar(tb);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setShowHideAnimationEnabled(true);
            actionBar.setTitle("Profile");
        }
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ContextWrapper cw = new ContextWrapper(this);
        // App-private folder where the picture is kept after a successful upload.
        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#0288d1"));
        }

        snackbarLayout = (RelativeLayout)findViewById(R.id.snackbarLayout);
        ivProfile = (SquareImageView)findViewById(R.id.ivprofile);
        pbLoad = (ProgressBar) findViewById(R.id.pbload);
        pbLoad.setVisibility(View.GONE);
        TextView tvName = (TextView) findViewById(R.id.tvName);
        TextView tvMessage = (TextView)findViewById(R.id.tvmessage);
        ViewCompat.setTransitionName(ivProfile, "ProfilePic");
        Bundle bundle = getIntent().getExtras();
        boolean isParent = bundle.getBoolean("parent");
        String image_file = bundle.getString("Image");
        String web_image = bundle.getString("WebImage");
        token = bundle.getString("token");
        ivProfile.setImageResource(R.drawable.ic_unknown_pic);
        // The file path is tried first and the web address only as a fallback. Until one of them
        // decodes, the placeholder set just above stays visible.
        new LoadImage(ivProfile).execute(image_file, web_image);
        tvName.setText(bundle.getString("Name"));
        tvMessage.setText("This is not your username. " +
                "This name will be visible to your all Evrovik users of " +
                "your institute.");

        // Parent accounts get no click listener, so their picture cannot be changed from this
        // screen.
        if(!isParent)
            ivProfile.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 matches the chooser started in onClick. A cancelled pick fails the
        // RESULT_OK test and changes nothing.
        if (resultCode == RESULT_OK && requestCode == 2) {
            // A camera capture returns a small bitmap in the "data" extra. A gallery pick returns
            // a content URI that has to be resolved to a file path.
            if (data.hasExtra("data")) {
                photo = (Bitmap) data.getExtras().get("data");
            } else {
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePath, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePath[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so the sample size can be chosen
                // before any pixels load. The second pass decodes at that reduced size, which
                // keeps large photos from using too much memory.
                options.inJustDecodeBounds = true;
                try {
                    BitmapFactory.decodeFile(picturePath, options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                options.inSampleSize=EvrovikFunctions.calculateInSampleSize(options,220,220);
                options.inJustDecodeBounds=false;
                try {
                    photo = BitmapFactory.decodeFile(picturePath, options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The upload starts only when a bitmap is held in photo.
            if (photo != null)
                new UploadPicTask().execute();
        }
    }

    String uploadpic(File image, String path, String token) {
        return UploadFile.uploadProfilePic(image, path, token);
    }

    public class UploadPicTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dims and disables the picture so a second pick cannot begin during this upload.
            // onPostExecute reverses all three changes.
            pbLoad.setVisibility(View.VISIBLE);
            ivProfile.setAlpha(0.4f);
            ivProfile.setClickable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            File temp = null;
            try {
                // The bitmap is written to a temp file because the upload helper takes a File.
                temp = File.createTempFile("p_temp_p",".jpg");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if(temp!=null){
                fpic = ImageDownloader.saveToInternalStorage(photo, temp);
            }

            // If the response stays empty, as it does when token is null, the JSONObject
            // constructor throws. That leaves resultJSON null, and the no-internet message is
            // shown.
            String response = "";

            if (token != null) {
                response = uploadpic(fpic, fpic.getName(), token);
            }
            if(temp!=null) temp.delete();
            try {
                resultJSON = new JSONObject(response);
            } catch (JSONException e) {
                resultJSON = null;
            }
            if (resultJSON != null) {
                // A missing or non-numeric status stays 0, which counts as failure.
                int status = 0;
                try {
                    status = resultJSON.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status == 1) {
                    String imageUrl=null;
                    try {
                        imageUrl = resultJSON.getString("filename");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(imageUrl!=null) {
                        // Keeps the text after the first "//" and turns its slashes into
                        // underscores to build a flat file name. For example, "a//b/c.jpg" splits
                        // into "a" and "b/c.jpg", giving "b_c.jpg".
                        String []path = imageUrl.split("//");
                        path[1] = path[1].replaceAll("/", "_");

                        final File mypath = new File(directory, path[1]);
                        fpic = ImageDownloader.saveToInternalStorage(photo, mypath);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (resultJSON != null) {
                int status = 0;
                try {
                    status = resultJSON.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status == 1) {
                    // Reloads the picture from the saved local copy with no web fallback, then
                    // returns its absolute path to the calling activity as the "filename" extra.
                    new LoadImage(ivProfile).execute(fpic.getAbsolutePath(),null);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("filename",fpic.getAbsolutePath());
                    setResult(RESULT_OK,resultIntent);
                }
                try {
                    // The server's message is shown for both success and failure.
                    Snackbar.make(snackbarLayout, resultJSON.getString("message"), Snackbar.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Snackbar.make(snackbarLayout, "Unable to connect to internet", Snackbar.LENGTH_SHORT).show();
            }
            pbLoad.setVisibility(View.GONE);
            ivProfile.setAlpha(1f);
            ivProfile.setClickable(true);
        }
    }

    public class LoadImage extends AsyncTask<String, String, Bitmap> {

        private final WeakReference<SquareImageView> imageViewReference;

        public LoadImage(SquareImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm = null;
            try {
                // If the file decode throws or yields null, the web address is tried next, decoded
                // at the smaller 105-pixel target.
                bm=EvrovikFunctions.decodeSampledBitmapFromFile(params[0],220,220);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(bm==null && params[1]!=null ) {
                    bm=EvrovikFunctions.decodeSampledBitmapFromURL(params[1],105,105);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            SquareImageView squareImageView = imageViewReference.get();
            // The view may already be gone if the activity closed during decoding; in that case
            // the bitmap is dropped.
            if (bitmap != null && squareImageView != null) {
                squareImageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooserIntent=Intent.createChooser(pickIntent,"Profile photo");
        // Adds the camera as an extra choice next to the gallery apps. Both return through
        // onActivityResult with request code 2.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[]{camera});
        startActivityForResult(chooserIntent, 2);
    }
}
