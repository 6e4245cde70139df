/*
 * Downloads images into the app-private imageDir folder. addImages creates a fresh cached thread
 * pool and submits one ImageDownloader task per URL, returning without waiting; each task's run
 * works out a file name from its URL, fetches and decodes the image only if that file is absent,
 * and hands the bitmap to saveToInternalStorage.
 */
package com.evrovik.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader implements Runnable{

    private String mImageUrl;
    private Context mContext;

    public ImageDownloader(String imageUrl,Context context) {
        mImageUrl=imageUrl;
        mContext=context;
    }


    /**
     * Writes the bitmap as JPEG at quality 80 whatever the source format, closes the stream in
     * every case and returns mypath even when writing failed.
     */
    public static File saveToInternalStorage(Bitmap bitmapImage,File mypath){


        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mypath;
    }

    public static void addImages(List<String> imageUrls,Context context) {
        try{
            // A new pool per call, with threads made on demand; an empty list submits nothing.
            ExecutorService executor = Executors.newCachedThreadPool();
            for (String image : imageUrls) {
                executor.execute(new ImageDownloader(image,context));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    @Override
    public void run() {
        try {

            String[] path=mImageUrl.split("//");
            path[1]=path[1].replaceAll("/","_");
            ContextWrapper cw = new ContextWrapper(mContext);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath=new File(directory,path[1]);
            // An existing file counts as cached and is never fetched again.
            if (!mypath.exists()) {
                InputStream is = (InputStream) new URL(mImageUrl).getContent();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                is.close();

                // Content that doesn't decode leaves no file, so the next call fetches it again.
                if (bitmap != null) saveToInternalStorage(bitmap, mypath);
            }


        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            // An address with no "//" (empty or relative) names no file to fetch.
            e.printStackTrace();

        }
    }
}
