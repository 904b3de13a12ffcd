package fenrelia.smartlauncher.notifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import fenrelia.smartlauncher.notifier.library.R;

/** Explains how to grant notification access and opens the system screen that grants it. */
public class NotificationPreferences extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_preferences);
        findViewById(R.id.notification_access_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
    }

    /** Opens this screen; with showInstructions the steps are also shown as a Toast. */
    public static void showTutorial(Context context, boolean showInstructions) {
        context.startActivity(new Intent(context, NotificationPreferences.class));
        if (showInstructions) {
            Toast.makeText(context, R.string.notifier_access_instructions, Toast.LENGTH_LONG).show();
        }
    }
}
