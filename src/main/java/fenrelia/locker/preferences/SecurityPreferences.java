/*
 * On a button tap, sets a new PIN or removes it through CryptoPreferences and commits at once. It
 * then copies the PIN state into the security flag and redraws the status. Only exactly four
 * digits 0 to 9 are accepted; any other entry shows a message and changes nothing.
 */
package fenrelia.locker.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fenrelia.locker.R;
import fenrelia.logger.Log;

/**
 * Sets or removes the lock screen's 4-digit PIN, keeping Pref.KEY_SECURITYSYSTEM in step.
 */
public class SecurityPreferences extends Activity implements View.OnClickListener {
    private static final String TAG = "SecurityPreferences";
    private CryptoPreferences mCrypto;
    private EditText mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "fromSmartLocker " + getIntent().getBooleanExtra("fromSmartLocker", false));
        setContentView(R.layout.security_preferences);
        mCrypto = new CryptoPreferences(this);
        mPin = (EditText) findViewById(R.id.security_pin);
        findViewById(R.id.security_set_pin).setOnClickListener(this);
        findViewById(R.id.security_remove_pin).setOnClickListener(this);
        refresh();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.security_set_pin) {
            String pin = mPin.getText().toString();
            // matches needs the whole text to match, so "123" and "12345" are both refused.
            if (!pin.matches("[0-9]{4}")) {
                Toast.makeText(this, R.string.security_pin_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            mCrypto.setPin(pin);
        } else {
            mCrypto.removePin();
        }
        // Committed before isPinSet is read, because CryptoPreferences reads only stored values.
        mCrypto.commit();
        // Taken from the stored state rather than from the button pressed, so the flag agrees with
        // what was committed.
        Pref.set(this, Pref.KEY_SECURITYSYSTEM, mCrypto.isPinSet());
        mPin.setText("");
        refresh();
    }

    /**
     * Shows whether the PIN is on; Remove is enabled only then.
     */
    private void refresh() {
        boolean on = mCrypto.isPinSet();
        ((TextView) findViewById(R.id.security_status)).setText(on ? R.string.security_pin_on : R.string.security_pin_off);
        findViewById(R.id.security_remove_pin).setEnabled(on);
    }

    @Override
    protected void onDestroy() {
        mCrypto.destroy();
        super.onDestroy();
    }
}
