/*
 * Drives the camera flash as a torch. The first toggleLight, on Marshmallow or later, gets
 * CameraManager and picks the first camera that reports a flash. setLight then switches it and
 * updates lightOn only when setTorchMode succeeds, so lightOn reflects only what this object has
 * set. onDestroy turns the light off and drops the manager, so a later toggle repeats the lookup.
 */
package fenrelia.locker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import fenrelia.library.tool;
import fenrelia.logger.Log;

/**
 * The camera flash as a torch, through CameraManager.setTorchMode (Marshmallow and up).
 */
public class Torch {
    private static final String TAG = "Torch";
    private CameraManager mCameraManager;
    private String mCameraId;
    private boolean lightOn;

    public boolean isLightOn() {
        return lightOn;
    }

    /**
     * Switches the light on or off and returns the new state.
     */
    public boolean toggleLight(Context context) {
        // Below M the manager stays null and so does mCameraId, so toggling never lights the flash
        // and always returns false.
        if (mCameraManager == null && tool.atLeast(Build.VERSION_CODES.M)) {
            mCameraManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            try {
                for (String id : mCameraManager.getCameraIdList())
                    if (Boolean.TRUE.equals(mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        mCameraId = id;
                        break;
                    }
            } catch (Exception e) {
                // The manager is already set at this point, so the lookup is not retried and
                // mCameraId stays null until onDestroy resets the manager.
                Log.e(TAG, "cannot list the cameras", e);
            }
        }
        setLight(!lightOn);
        return lightOn;
    }

    public void turnLightOff() {
        if (lightOn)
            setLight(false);
    }

    private void setLight(boolean on) {
        if (mCameraId == null)
            return;
        try {
            mCameraManager.setTorchMode(mCameraId, on);
            // Set only after the call succeeds, so a failure leaves the earlier state.
            lightOn = on;
        } catch (Exception e) {
            Log.e(TAG, "cannot set the torch", e);
        }
    }

    /**
     * Turns the light off and lets the camera go.
     */
    public void onDestroy() {
        turnLightOff();
        mCameraManager = null;
        mCameraId = null;
    }

    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
