/*
 * Wraps a title-less Dialog built from R.layout.dialog_material and fills it in piece by piece.
 * The constructor looks up the title, message and content views once. Each setter writes one part
 * and makes it visible, and the three button setters share setButton, which finds its button by id
 * on every call. Callers set the parts they need, then call show(). A button closes the dialog
 * only if its listener calls dismiss(), as the no-argument setNegativeButton does.
 */
package fenrelia.library;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import fenrelia.locker.R;

/**
 * A plain dialog with an optional title, message, custom content and up to three buttons; the
 * parts never set stay hidden. Buttons run only their listener: they do not dismiss by themselves.
 */
public class MaterialDialogBuilder {

    private final Dialog mDialog;
    private final TextView mTitle;
    private final TextView mMessage;
    private final FrameLayout mContent;

    public MaterialDialogBuilder(Context context) {
        mDialog = new Dialog(context);
        // Must come before setContentView, because window features can only be requested before
        // content is added.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_material);
        mTitle = (TextView) mDialog.findViewById(R.id.dialog_title);
        mMessage = (TextView) mDialog.findViewById(R.id.dialog_message);
        mContent = (FrameLayout) mDialog.findViewById(R.id.dialog_content);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
        // Visibility is switched on the dialog_message_scroll container, not on mMessage, so the
        // message view keeps whatever visibility the layout gives it.
        mDialog.findViewById(R.id.dialog_message_scroll).setVisibility(View.VISIBLE);
    }

    /** The message's TextView. */
    public TextView getMessage() {
        return mMessage;
    }

    /** Puts view in the content area. */
    public void setContent(View view) {
        // Clearing first makes a second call replace the earlier view instead of adding a second
        // child beside it.
        mContent.removeAllViews();
        mContent.addView(view);
        mContent.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(String label, View.OnClickListener listener) {
        setButton(R.id.dialog_positive, label, listener);
    }

    public void setNeutralButton(String label, View.OnClickListener listener) {
        setButton(R.id.dialog_neutral, label, listener);
    }

    public void setNegativeButton(String label, View.OnClickListener listener) {
        setButton(R.id.dialog_negative, label, listener);
    }

    /** A cancel button that only dismisses the dialog. */
    public void setNegativeButton() {
        setNegativeButton(mDialog.getContext().getString(android.R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the outer builder's dismiss(), which closes mDialog.
                dismiss();
            }
        });
    }

    private void setButton(int id, String label, View.OnClickListener listener) {
        // Not cached: calling a setter twice for the same button just overwrites its label and
        // listener.
        Button b = (Button) mDialog.findViewById(id);
        b.setText(label);
        b.setOnClickListener(listener);
        b.setVisibility(View.VISIBLE);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
