/*
 * Application subclass that, when the process starts, points Log at a file in the app's private
 * files folder before any activity is created.
 */
package fenrelia.locker;

import android.app.Application;

import java.io.File;

import fenrelia.logger.Log;

/**
 * The application: sends the app's log lines to its log file.
 */
public class LockscreenContext extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.init(getLogFile());
    }

    /** The log file, filesDir/&lt;package&gt;.log. */
    public File getLogFile() {
        return new File(getFilesDir(), getPackageName() + ".log");
    }
}
