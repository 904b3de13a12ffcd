/*
 * Provides the lock screen background in two steps that meet at the same file and the
 * "LockscreenBackground" setting. prepareWallpaper renders a picked bitmap into a screen-sized
 * JPEG in the app's files folder, stores its average colour and switches the mode to custom.
 * loadWallpaper later decodes that file on a worker thread according to the mode. It then passes
 * the drawable to the subclass's setWallpaper.
 */
package fenrelia.locker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads the lock screen background chosen under "LockscreenBackground" and prepares a picked
 * image as that background.
 */
public abstract class WallpaperHelper {
    private static final String TAG = "WallpaperHelper";
    private final Context mContext;

    public WallpaperHelper(Context context) {
        mContext = context;
    }

    /** Receives the background on the UI thread. */
    public abstract void setWallpaper(Drawable drawable);

    /**
     * Reads the background off the UI thread and hands it to setWallpaper: the app's default,
     * the saved image (the default if there is none), or a transparent drawable over which the
     * window shows the system wallpaper.
     */
    public void loadWallpaper() {
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                // Custom and as-home modes both read the saved file. A missing or undecodable file
                // falls through to the default drawable, and so does any unrecognised mode.
                switch (Pref.getInt(mContext, "LockscreenBackground", LockPreferences.BACKGROUND_MODE_DEFAULT)) {
                    case LockPreferences.BACKGROUND_MODE_CUSTOM:
                    case LockPreferences.BACKGROUND_MODE_AS_HOME:
                        Bitmap bitmap = BitmapFactory.decodeFile(getFile(mContext).getPath());
                        if (bitmap != null)
                            return new BitmapDrawable(mContext.getResources(), bitmap);
                        break;
                    case LockPreferences.BACKGROUND_MODE_TRANSPARENT:
                        return new ColorDrawable(Color.TRANSPARENT);
                }
                return mContext.getResources().getDrawable(R.drawable.default_wallpaper);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                setWallpaper(drawable);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static File getFile(Context context) {
        return new File(context.getFilesDir(), "lockscreen_wallpaper.jpg");
    }

    /**
     * Scales and crops bitmap to fill the portrait screen, lays the overlay colour over it and
     * saves it as the custom background, storing its average colour. False when it cannot.
     */
    public static boolean prepareWallpaper(Context context, Bitmap bitmap, int overlay) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        // Real metrics include the system bars. min and max give portrait sizes whatever the
        // current orientation, so 2400x1080 in landscape gives w=1080 and h=2400.
        int w = Math.min(dm.widthPixels, dm.heightPixels), h = Math.max(dm.widthPixels, dm.heightPixels);
        try (OutputStream out = new FileOutputStream(getFile(context))) {
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // The larger factor makes the image cover the whole screen and crops the other axis. A
            // 2000x1000 image on a 1080x2400 screen scales by max(0.54, 2.4) = 2.4 to 4800x2400,
            // then shifts by (1080-4800)/2 = -1860 to centre it.
            float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
            canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            // drawColor paints across the whole bitmap over the image, so a semi-transparent
            // overlay tints it and an opaque one covers it.
            canvas.drawColor(overlay);
            // Opening the file has already truncated it, but on false neither setting is changed.
            if (!result.compress(Bitmap.CompressFormat.JPEG, 90, out))
                return false;
            // Samples every 8th pixel in both directions, and n counts the samples. n is at least
            // 1 because w and h are positive; for example, 1080x2400 gives 135*300 = 40500
            // samples.
            long r = 0, g = 0, b = 0, n = 0;
            for (int y = 0; y < h; y += 8)
                for (int x = 0; x < w; x += 8, n++) {
                    int pixel = result.getPixel(x, y);
                    r += Color.red(pixel);
                    g += Color.green(pixel);
                    b += Color.blue(pixel);
                }
            // Only the saved JPEG is needed from here on. The caller's input bitmap is left alone.
            result.recycle();
            Pref.setInt(context, Pref.KEY_AVERAGECOLOR, Color.rgb((int) (r / n), (int) (g / n), (int) (b / n)));
            // The mode switches only after a successful save, so loadWallpaper will read the new
            // file.
            Pref.setInt(context, "LockscreenBackground", LockPreferences.BACKGROUND_MODE_CUSTOM);
            return true;
        } catch (OutOfMemoryError | IOException e) {
            Log.e(TAG, "cannot prepare the wallpaper", e);
            return false;
        }
    }
}
