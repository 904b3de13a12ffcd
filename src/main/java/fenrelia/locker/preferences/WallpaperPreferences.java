/*
 * Opens the system image picker once, decodes the chosen image and passes it, with the overlay
 * colour resource, to WallpaperHelper.prepareWallpaper. The activity then finishes in every case.
 * A missing picker or a failed read or preparation shows a message, while a cancelled pick closes
 * without one.
 */
package fenrelia.locker.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import fenrelia.locker.R;
import fenrelia.locker.WallpaperHelper;
import fenrelia.logger.Log;

import java.io.InputStream;

/**
 * Picks an image from the gallery and hands it to WallpaperHelper.prepareWallpaper, then closes.
 */
public class WallpaperPreferences extends Activity {
    private static final String TAG = "WallpaperPreferences";
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the picker's result, so launching again
        // would open a second picker.
        if (savedInstanceState != null)
            return;
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.wallpaper_no_picker, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            boolean done = false;
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it cannot decode, which counts as a failure.
                done = bitmap != null && WallpaperHelper.prepareWallpaper(this, bitmap,
                        getResources().getInteger(R.integer.overlaycolor));
            } catch (Exception e) {
                Log.e(TAG, "cannot read the image", e);
            }
            if (!done)
                Toast.makeText(this, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
