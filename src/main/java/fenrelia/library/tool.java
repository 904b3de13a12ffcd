/*
 * Stateless static helpers used across the app: unit and API-level checks, window bar padding,
 * file copying, image decoding with EXIF rotation, package queries and small conversions. Each
 * method stands alone; the only shared piece is systemDimen, which setTranslucentBars uses to read
 * the platform's bar heights. Most methods turn failures into neutral results (a null bitmap,
 * false, an empty string or 0). copyFile is the exception and passes IOException on to the caller.
 */
package fenrelia.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import fenrelia.logger.Log;

/**
 * Small static helpers shared by the lock screen and its settings.
 */
public class tool {

    private static final String TAG = "tool";

    /** dp to pixels at the screen density (no Context needed). */
    public static int dpToPx(int dp) {
        // Uses the system Resources, so the density is the default display's. For example, 16 dp
        // at density 2.75 gives round(44.0) = 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** True when the device runs at least the given API level. */
    public static boolean atLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    /**
     * Makes the status and navigation bars translucent and pads top below the status bar and
     * bottom above the navigation bar.
     */
    public static void setTranslucentBars(Window window, View top, View bottom) {
        // The translucent bar flags exist from KitKat on; on older systems nothing changes, the
        // padding included.
        if (!atLeast(Build.VERSION_CODES.KITKAT)) return;
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Only the top padding of top and the bottom padding of bottom are replaced; the other
        // sides keep their current values, so padding from the layout is not lost.
        top.setPadding(top.getPaddingLeft(), systemDimen("status_bar_height"), top.getPaddingRight(), top.getPaddingBottom());
        bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(), bottom.getPaddingRight(), systemDimen("navigation_bar_height"));
    }

    private static int systemDimen(String name) {
        Resources res = Resources.getSystem();
        // getIdentifier returns 0 when the android package defines no dimen by that name; this
        // maps to 0 px instead of calling getDimensionPixelSize with an invalid id, which would
        // throw.
        int id = res.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    /** Copies src to dst, creating dst's folder. */
    public static void copyFile(File src, File dst) throws IOException {
        File dir = dst.getParentFile();
        // The folder is checked before mkdirs because mkdirs also returns false when the folder
        // already exists, and that case must not count as a failure.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // try-with-resources closes both streams even when a read or write throws; an existing dst
        // is truncated when it is opened.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Copies in 8 KB chunks until read signals the end of the stream with -1.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /** Decodes the image file and turns it upright by its EXIF orientation; null if it cannot be decoded. */
    public static Bitmap fixRotationBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile gives null for a missing or undecodable file, and this is the only path that
        // returns null.
        if (bitmap == null) return null;
        int degrees = 0;
        try {
            // Any other orientation, including flips and a missing tag (read as NORMAL), leaves
            // degrees at 0, and the bitmap is returned as decoded.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            // An unreadable EXIF block is logged and treated as no rotation, so the decoded bitmap
            // is still returned.
            Log.w(TAG, "no EXIF data in " + path);
        }
        if (degrees == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // With filter true the rotation is smoothed. For 90 or 270 degrees the width and height
        // swap: a 4000x3000 bitmap becomes 3000x4000.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        // createBitmap may return the same object; the source is recycled only when a new bitmap
        // was made, so the returned bitmap is never recycled here.
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }

    public static boolean isInstalled(Context context, String pkg) {
        try {
            // Flags 0 asks for no extra details; the answer depends only on whether
            // NameNotFoundException is thrown.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The row of value in values, 0 if absent. */
    public static int getIndex(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        // An absent value gives 0, the same result as a match in the first slot, and an empty
        // array also gives 0.
        return 0;
    }

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /** The drawable's bitmap, or the drawable drawn at its intrinsic size (at least 1x1). */
    public static Bitmap drawableToBitmap(Drawable d) {
        // A BitmapDrawable's own bitmap is returned as it is, without drawing a copy.
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap();
        }
        // Drawables without a natural size, such as colours, report -1; max(1, …) keeps
        // createBitmap from getting a non-positive size, so the result is then 1x1.
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The bounds cover the whole canvas, so the drawable fills the bitmap.
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return b;
    }

    /** The screen density in dpi. */
    public static int getDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** This app's versionName. */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string is returned when the package cannot be found.
            return "";
        }
    }

    /** An explicit intent for pkg/className that starts a new task. */
    public static Intent makeLockscreenIntent(String pkg, String className) {
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a Context that is not an
        // activity.
        return new Intent().setClassName(pkg, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
