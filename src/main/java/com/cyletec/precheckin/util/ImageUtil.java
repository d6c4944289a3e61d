package com.cyletec.precheckin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyletec.precheckin.model.BitmapObject;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;

/**
 * Static helpers that load images into ImageViews with Picasso, decode local image files at
 * reduced size, and write bitmaps out as PNG files.
 */
public class ImageUtil {
    public static void picassoLoadImage(ImageView imgView, int imgDrawableId) {
        Context context = imgView.getContext();
        Picasso.with(context).load(imgDrawableId).into(imgView);
    }

    /**
     * A null or empty url shows the drawable straight away. Otherwise a bitmap already in
     * Picasso's memory cache is set synchronously, and a network request with the drawable as
     * placeholder starts only on a cache miss.
     */
    public static void picassoLoadImage(ImageView imgView, String url, int imgDrawableId) {
        Context context = imgView.getContext();
        if (!StringUtil.isStringNullOrEmpty(url)) {
            Picasso picasso = Picasso.with(context);
            if (!isLoadFromCache(picasso, imgView, url)) {
                Uri uri = Uri.parse(url);
                picasso.load(uri)
                        .placeholder(imgDrawableId)
                        .into(imgView);
            }
        } else {
            imgView.setImageResource(imgDrawableId);
        }
    }

    private static boolean isLoadFromCache(Picasso picasso, ImageView imgView, String url) {
        LinkedHashMap cacheMap = getPicassoMap(picasso);
        // The lookup hits only when the stored key is exactly the url followed by a newline.
        String imageKey = url.concat("\n");
        if (cacheMap.containsKey(imageKey)) {
            Bitmap bitmap = (Bitmap) cacheMap.get(imageKey);
            imgView.setImageBitmap(bitmap);
            return true;
        }
        return false;
    }

    /**
     * Reads the private "cache" field of Picasso and the private "map" field of LruCache by
     * reflection. If either field is missing or cannot be read, this returns null.
     */
    private static LinkedHashMap getPicassoMap(Picasso picasso) {
        LinkedHashMap cacheMap = null;
        try {
            Field cacheField = Picasso.class.getDeclaredField("cache");
            cacheField.setAccessible(true);
            LruCache lruCache = (LruCache) cacheField.get(picasso);

            Field cacheMapField = LruCache.class.getDeclaredField("map");
            cacheMapField.setAccessible(true);
            cacheMap = (LinkedHashMap) cacheMapField.get(lruCache);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return cacheMap;
    }

    public static void picassoLoadImage(ImageView imgView, int imgDrawableId, int defaultImg) {
        Context context = imgView.getContext();
        Picasso.with(context).load(imgDrawableId).placeholder(defaultImg).into(imgView);
    }


    public static void picassoLoadCircleImage(ImageView imgView, String imgUrl, int defaultImg) {
        if ((imgUrl != null && !imgUrl.isEmpty())) {
            Uri img = Uri.parse(imgUrl);
            Context context = imgView.getContext();
            Picasso.with(context).load(img).transform(new CircleTransformUtil())
                    .placeholder(defaultImg)
                    .into(imgView);
        } else {
            imgView.setImageResource(defaultImg);
        }
    }

    public static void picassoLoadCircleImage(ImageView imgView, int drawableImgId, int defaultImg) {

        Context context = imgView.getContext();
        Picasso.with(context).load(drawableImgId)
                .transform(new CircleTransformUtil())
                .placeholder(defaultImg).into(imgView);

    }

    /**
     * The progress bar is hidden on success, on error, and when building the request throws. It is
     * final so the anonymous Callback can reach it.
     */
    public static void picassoLoadImage(ImageView imgView, String imgUrl, int defaultImg, final ProgressBar progressBar) {
        try {
            Uri img = Uri.parse(imgUrl);
            Picasso.with(imgView.getContext()).load(img)
                    .placeholder(defaultImg)
                    .into(imgView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes a local file into a bitmap reduced toward 1.2 million pixels. Returns null on
     * IOException, or when a large file does not decode. The bitmap field stays unset if a small
     * file does not decode.
     */
    public static BitmapObject getBitmapAndLoadImage(String imagePath, Context activity) {
        String TAG = "Bitmap process";
        InputStream is = null;
        BitmapObject bitmapObj = null;

        try {
            bitmapObj = new BitmapObject();
            Uri uri = Uri.fromFile((new File(imagePath)));
            is = activity.getContentResolver().openInputStream(uri);

            // For save memory, we need ignore allocate java memory size for bitmap
            // get image width/height first, then return null
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels. It
            // consumes the stream, which is why the stream is closed here and reopened below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            // find the sample scale that brings the image to at most 1.2 million pixels
            int scale = 1;
            // Example: 4000x3000 is 12,000,000 px. Scale 3 gives 1,333,333, still above the limit,
            // and scale 4 gives 750,000, so the loop stops at 4.
            while ((options.outWidth * options.outHeight)
                    * (1 / Math.pow(scale, 2)) > 1200000) {
                scale++;
            }

            Bitmap bitmap = null;
            is = activity.getContentResolver().openInputStream(uri);

            // At scale 1 the image is already within the limit, so it is decoded at full size and
            // the path is left unchanged.
            if (scale > 1) {
                // Stepping back one keeps the result at or above the target. In the example, 4
                // becomes 3, requesting about 1333x1000.
                scale--;

                // scale to max possible inSampleSize that still yields an image
                // larger than target
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = scale;
                bitmap = BitmapFactory.decodeStream(is, null, o);
                // A file that does not decode as an image fails like an unreadable one.
                if (bitmap == null) {
                    return null;
                }

                // get image width in pixcel
                double height = bitmap.getHeight();
                double width = bitmap.getWidth();

                Display display = ((WindowManager) activity.getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);

                int widthsize = displayMetrics.widthPixels;
                int heightsize = displayMetrics.heightPixels;

                LogH.d("", "Image size width : " + width + " height " + height + " screen device width " + widthsize + " height screen : " + heightsize);
                // crop large images, stretch small ones
                if (widthsize < width || heightsize < height || height > 400) {
                    bitmap = scaleBitmap(bitmap, widthsize, heightsize / 4);
                } else {
                    bitmap = Bitmap.createScaledBitmap(bitmap, widthsize, heightsize / 4, true);
                }
                // Only this branch swaps in a new timestamped path. No file is written here.
                String sourceFile = getSourceFile(imagePath);
                // set new source file
                if (sourceFile != null) {
                    imagePath = sourceFile;
                }
            } else {
                bitmap = BitmapFactory.decodeStream(is);
            }

            // return bitmap to activity
            if (bitmap != null) {
                System.gc();
                Log.d(TAG,
                        "bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight()
                );
                bitmapObj.bitmap = bitmap;
            }

            // return path bitmap
            bitmapObj.path = imagePath;

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            bitmapObj = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmapObj;
    }

    /**
     * Inserts the current millis before the last dot in the path, the one of the extension.
     * Example: "/sdcard/photo.jpg" becomes "/sdcard/photo" + millis + ".jpg". With no dot,
     * substring throws and null is returned.
     */
    private static String getSourceFile(String uri) {
        String filePath = null;
        try {
            int posDotNeedFind = uri.lastIndexOf(".");
            // get path without extenstion image
            String pathImgWithouExt = uri.substring(0, posDotNeedFind);

            String exten = uri.substring(posDotNeedFind, uri.length());
            filePath = pathImgWithouExt + String.valueOf(System.currentTimeMillis()) + exten;
        } catch (Exception e) {
            filePath = null;
            e.printStackTrace();
        }
        return filePath;
    }


    /**
     * Both scale factors are 1024 divided by the shorter side, so the aspect ratio is kept. A
     * square bitmap takes the portrait branch. The crop region is in source pixels; in portrait
     * mode it is held inside the bitmap, since createBitmap throws otherwise.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        boolean landscape = false;//check image mode
        float shortSide;
        // if width > height
        if (bitmap.getWidth() > bitmap.getHeight()) {
            landscape = true;
        }
        if (landscape) {
            // landscape mode
            shortSide = bitmap.getHeight();
        } else {
            // portrait mode
            shortSide = bitmap.getWidth();
        }

        int neww = 1024;
        int newh = 1024;
        float scaleX = ((float) neww) / shortSide;
        float scaleY = ((float) newh) / shortSide;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        // Set bitmap and return
        Bitmap newBitmap = null;
        if (landscape) {
            // Example: 2000x1000 starts the crop at x = 500 with width 1000, and is scaled by
            // 1.024.
            int x_start = (bitmap.getWidth() - bitmap.getHeight()) / 2;
            LogH.d("", "landscape mode height " + bitmap.getHeight() + " y start " + x_start + " height screen " + height);
            newBitmap = Bitmap.createBitmap(bitmap, x_start, 0, bitmap.getHeight(), height, matrix, true);
        } else {
            int y_start = (bitmap.getHeight() - bitmap.getWidth()) / 2;
            LogH.d("", " poitrait mode height " + bitmap.getWidth() + " y start " + y_start + " width screen " + width);
            newBitmap = Bitmap.createBitmap(bitmap, 0, y_start, Math.min(width, bitmap.getWidth()),
                    Math.min(height, bitmap.getHeight() - y_start), matrix, true);
        }
        return newBitmap;
    }


    /**
     * PNG is lossless, so the quality value 50 has no effect. The loop re-crops until the encoded
     * size is at most 1,048,576 bytes. Any exception is printed and
     * null is returned, since the file was not written.
     */
    public static File getFileBitmap(Bitmap bitmap, String pathOfInputImage) {

        File file = null;
        try {
            file = new File(pathOfInputImage);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, bytes);
            long sizeOfImage = 1024 * 1024;
            int sizeInBytes = bytes.size();
            FileOutputStream out = null;
            while (true) {
                LogH.d("", "size image " + sizeInBytes);
                if (sizeInBytes > sizeOfImage) {
                    bytes = new ByteArrayOutputStream();
                    bitmap = scaleBitmap(bitmap, bitmap.getWidth() - 10, 200);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, bytes);
                    sizeInBytes = bytes.size();
                } else {
                    break;
                }
            }
            LogH.d("", "bitmap with bytes :  " + sizeInBytes);
            out = new FileOutputStream(file);
            try {
                out.write(bytes.toByteArray());
                out.flush();
            } finally {
                out.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Writes a full PNG to the external storage root under the current millis. Null is returned if
     * the file cannot be created, opened or written.
     */
    public static String saveAndGetImageFromCamera(Bitmap img_bitmap) {

        String pathImage = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        img_bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".png");
        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            pathImage = destination.getPath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pathImage;
    }

}
