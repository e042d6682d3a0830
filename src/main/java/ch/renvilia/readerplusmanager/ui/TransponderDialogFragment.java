/*
 * Shows a transponder dialog in one of three modes taken from the "Mode" argument: 0 maps a new
 * transponder, 1 edits the transponder serialized under "Transponder", and 2 adds a new one.
 * onCreate casts the host activity to TransponderDialogFragmentListener. On OK the listener
 * receives the original arguments bundle, the ID and name text and the four time windows. The
 * getters and setters read and write the same text fields, so they work only after onCreateDialog
 * has bound them.
 */
package ch.renvilia.readerplusmanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import ch.renvilia.readerplusmanager.R;
import ch.renvilia.readerplusmanager.TimeWindowView;
import ch.renvilia.readerplusmanager.data.TimeWindow;
import ch.renvilia.readerplusmanager.data.Transponder;

import java.util.List;

public class TransponderDialogFragment extends DialogFragment {
    private EditText txtTransponderID;
    private EditText txtTransponderName;
    private TimeWindowView timeWindow1;
    private TimeWindowView timeWindow2;
    private TimeWindowView timeWindow3;
    private TimeWindowView timeWindow4;

    /**
     * The host activity, set in onCreate; it receives the result when OK is pressed.
     */
    private TransponderDialogFragmentListener mCallback;

    static TransponderDialogFragment newInstance(Bundle args) {
        TransponderDialogFragment f = new TransponderDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Fails early with a clearer message if the host activity doesn't implement the
            // listener, before any dialog is built.
            mCallback = (TransponderDialogFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement TransponderDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.transponder_dialog, null);

        txtTransponderID = (EditText) v.findViewById(R.id.txtTransponderID);
        txtTransponderName = (EditText) v.findViewById(R.id.txtTransponderName);
        timeWindow1 = (TimeWindowView) v.findViewById(R.id.timeWindow1);
        timeWindow2 = (TimeWindowView) v.findViewById(R.id.timeWindow2);
        timeWindow3 = (TimeWindowView) v.findViewById(R.id.timeWindow3);
        timeWindow4 = (TimeWindowView) v.findViewById(R.id.timeWindow4);

        // Any other mode value sets no title and leaves both fields in their layout state.
        switch (getArguments().getInt("Mode")) {
            case 0: // neuen Transponder zuweisen

                builder.setTitle(getString(R.string.button_maptransponder_text));
                // Mapping mode: both ID and name can be typed.
                txtTransponderID.setEnabled(true);
                txtTransponderName.setEnabled(true);
                break;

            case 1: // Transponder bearbeiten

                builder.setTitle(getString(R.string.title_edittransponder_text));
                // Mode 1 needs a Transponder in the arguments; its ID and name fill the two text
                // fields.
                Transponder transponder = (Transponder) getArguments().getSerializable("Transponder");

                txtTransponderID.setText(transponder.getTransponderID());
                txtTransponderName.setText(transponder.getName());

                List<TimeWindow> timeWindows = transponder.getTimeWindows();

                // Only a list of exactly four is copied, one window per view; null or any other
                // size leaves all four views at their defaults.
                if (timeWindows != null && timeWindows.size() == 4) {
                    timeWindow1.setTimeWindow(timeWindows.get(0));
                    timeWindow2.setTimeWindow(timeWindows.get(1));
                    timeWindow3.setTimeWindow(timeWindows.get(2));
                    timeWindow4.setTimeWindow(timeWindows.get(3));
                }

                // When editing, the ID can't be changed, only the name.
                txtTransponderID.setEnabled(false);
                txtTransponderName.setEnabled(true);
                break;

            case 2: // neuen Transponder hinzufügen

                builder.setTitle(getString(R.string.button_addtransponder_text));
                // Adding mode: the user can't type the ID, so the field stays empty unless
                // setTransponderId fills it.
                txtTransponderID.setEnabled(false);
                txtTransponderName.setEnabled(true);
                break;
        }

        builder.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String transponderID = txtTransponderID.getText().toString();
                String transponderName = txtTransponderName.getText().toString();
                // Passing the arguments back lets the listener see the mode and, in mode 1, the
                // original transponder; the windows are read from the views as they are at click
                // time.
                mCallback
                        .TransponderDialogFragmentResult(
                                TransponderDialogFragment.this.getArguments(),
                                transponderID,
                                transponderName,
                                timeWindow1.getTimeWindow(),
                                timeWindow2.getTimeWindow(),
                                timeWindow3.getTimeWindow(),
                                timeWindow4.getTimeWindow()
                        );

                getDialog().dismiss();
            }
        }).setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getDialog().dismiss();
            }
        }).setView(v);

        return builder.create();
    }

    /**
     * Reads the field bound in onCreateDialog; before that call the field is still null.
     */
    public String getTransponderId() {
        return txtTransponderID.getText().toString();
    }

    public void setTransponderId(String transponderId) {
        txtTransponderID.setText(transponderId);
    }

    public String getTransponderName() {
        return txtTransponderName.getText().toString();
    }

    public void setTransponderName(String transponderName) {
        txtTransponderName.setText(transponderName);
    }
}
