/*
 * Shows a one-field text prompt with a title, a message and prefilled text. On OK the entered text
 * is passed, together with this fragment, to the caller's OnTextSetListener. Cancel only closes
 * the prompt.
 */
package ch.renvilia.readerplusmanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import ch.renvilia.readerplusmanager.R;

public class TextBoxDialogFragment extends DialogFragment {
    private String title;
    private String message;
    private String text;
    private Context mContext;
    private OnTextSetListener onTextSetListener;

    /**
     * Only this factory sets these fields, and none go into the arguments bundle. A fragment
     * recreated by the framework through the empty constructor has them all null, and closes.
     */
    public static TextBoxDialogFragment newInstance(Context context, String title, String message, String text, OnTextSetListener onTextSetListener) {
        TextBoxDialogFragment textBoxDialogFragment = new TextBoxDialogFragment();
        textBoxDialogFragment.mContext = context;
        textBoxDialogFragment.title = title;
        textBoxDialogFragment.message = message;
        textBoxDialogFragment.text = text;
        textBoxDialogFragment.onTextSetListener = onTextSetListener;
        return textBoxDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the caller's listener there is no one to hand the text to.
        if (mContext == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the context given to the factory, not getActivity().
        AlertDialog.Builder alert = new AlertDialog.Builder(this.mContext);
        alert.setTitle(title);
        alert.setMessage(message);
        final EditText input = new EditText(this.mContext);
        input.setText(text);
        alert.setView(input);
        // A null listener makes Cancel only close the dialog.
        alert.setNegativeButton(getString(R.string.button_cancel_text), null);
        alert.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads the field at click time, so the listener receives whatever the user typed,
                // not the prefilled text.
                onTextSetListener.onTextSet(TextBoxDialogFragment.this, input.getText().toString());
            }
        });

        // show() both creates and displays the dialog before it is returned to the framework.
        return alert.show();
    }

    /**
     * Implemented by callers to receive the text; the fragment argument lets the caller act on the
     * dialog that produced it.
     */
    interface OnTextSetListener {
        void onTextSet(TextBoxDialogFragment fragment, String text);
    }
}
