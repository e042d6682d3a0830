/*
 * Shows a dialog for editing a reader's parameter set: eight bit flags as switches, a switch time
 * as text and a switch type as a spinner position. The current ReaderParameters travels in the
 * arguments bundle. onCreate reads it back, and onCreateDialog uses it to fill the widgets. On OK
 * a fresh ReaderParameters is built from the widgets and handed to the host activity's serial port
 * service. Failures are reported to ACRA and shown as a toast, and either button closes the
 * dialog.
 */
package ch.renvilia.readerplusmanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import ch.renvilia.readerplusmanager.R;
import ch.renvilia.readerplusmanager.ReaderParameters;

import org.acra.ACRA;

public class ReaderParameterDialogFragment extends DialogFragment {
    private Switch switch_bit0_impulsemode;
    private Switch switch_bit1_retrigger;
    private Switch switch_bit2_saveunauthorizedevents;
    private Switch switch_bit3_eventsavemode;
    private Switch switch_bit4_switchrelais;
    private Switch switch_bit5_readerbuttonswitchrelais;
    private Switch switch_bit6_readerbuttontag0;
    private Switch switch_bit7_sendtransponderevents;
    private EditText edittext_switchtime;
    private Spinner spinner_switchtype;
    /**
     * Parameters shown when the dialog opens; they are only read to fill the widgets and are never
     * changed by OK.
     */
    private ReaderParameters readerParameters;

    /**
     * Stores the parameters as a Serializable under the key "ReaderParameters", which onCreate
     * reads back; arguments survive fragment recreation, unlike plain fields.
     */
    static ReaderParameterDialogFragment newInstance(ReaderParameters readerParameters) {
        ReaderParameterDialogFragment f = new ReaderParameterDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("ReaderParameters", readerParameters);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerParameters = (ReaderParameters) getArguments().getSerializable("ReaderParameters");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated without a parent, because the builder's setView attaches it to the dialog.
        View v = getActivity().getLayoutInflater().inflate(R.layout.readerparameter_dialog, null);

        switch_bit7_sendtransponderevents = (Switch) v
                .findViewById(R.id.readerparameter_dialog_switch_bit7_sendtransponderevents);
        switch_bit6_readerbuttontag0 = (Switch) v
                .findViewById(R.id.readerparameter_dialog_switch_bit6_readerbuttontag0);
        switch_bit5_readerbuttonswitchrelais = (Switch) v
                .findViewById(R.id.readerparameter_dialog_switch_bit5_readerbuttonswitchrelais);
        switch_bit4_switchrelais = (Switch) v.findViewById(R.id.readerparameter_dialog_switch_bit4_switchrelais);
        switch_bit3_eventsavemode = (Switch) v.findViewById(R.id.readerparameter_dialog_switch_bit3_eventsavemode);
        switch_bit2_saveunauthorizedevents = (Switch) v
                .findViewById(R.id.readerparameter_dialog_switch_bit2_saveunauthorizedevents);
        switch_bit1_retrigger = (Switch) v.findViewById(R.id.readerparameter_dialog_switch_bit1_retrigger);
        switch_bit0_impulsemode = (Switch) v.findViewById(R.id.readerparameter_dialog_switch_bit0_impulsemode);
        edittext_switchtime = (EditText) v.findViewById(R.id.readerparameter_dialog_edittext_switchtime);
        spinner_switchtype = (Spinner) v.findViewById(R.id.readerparameter_dialog_spinner_switchtime);

        switch_bit7_sendtransponderevents.setChecked(readerParameters.isBit7_sendtransponderevents());
        switch_bit6_readerbuttontag0.setChecked(readerParameters.isBit6_readerbuttontag0());
        switch_bit5_readerbuttonswitchrelais.setChecked(readerParameters.isBit5_readerbuttonswitchrelais());
        switch_bit4_switchrelais.setChecked(readerParameters.isBit4_switchrelais());
        switch_bit3_eventsavemode.setChecked(readerParameters.isBit3_eventsavemode());
        switch_bit2_saveunauthorizedevents.setChecked(readerParameters.isBit2_saveunauthorizedevents());
        switch_bit1_retrigger.setChecked(readerParameters.isBit1_retrigger());
        switch_bit0_impulsemode.setChecked(readerParameters.isBit0_impulsemode());

        // Shown as decimal text; OK parses it back with Integer.parseInt.
        edittext_switchtime.setText(String.valueOf(readerParameters.getSwitchtime()));
        // The switch type is used directly as the spinner position, and OK reads the position
        // back. Its values must therefore be valid indexes into the spinner's entries: type 1, for
        // example, selects the second entry.
        spinner_switchtype.setSelection(readerParameters.getSwitchtype());

        builder.setTitle(getString(R.string.dialog_readerparameter_title))
                .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Builds a new object from the widgets rather than changing the one
                            // shown; this local shadows the field of the same name.
                            ReaderParameters readerParameters = new ReaderParameters();
                            readerParameters.setBit7_sendtransponderevents(switch_bit7_sendtransponderevents
                                    .isChecked());
                            readerParameters.setBit6_readerbuttontag0(switch_bit6_readerbuttontag0.isChecked());
                            readerParameters.setBit5_readerbuttonswitchrelais(switch_bit5_readerbuttonswitchrelais
                                    .isChecked());
                            readerParameters.setBit4_switchrelais(switch_bit4_switchrelais.isChecked());
                            readerParameters.setBit3_eventsavemode(switch_bit3_eventsavemode.isChecked());
                            readerParameters.setBit2_saveunauthorizedevents(switch_bit2_saveunauthorizedevents
                                    .isChecked());
                            readerParameters.setBit1_retrigger(switch_bit1_retrigger.isChecked());
                            readerParameters.setBit0_impulsemode(switch_bit0_impulsemode.isChecked());
                            readerParameters.setSwitchtype(spinner_switchtype.getSelectedItemPosition());
                            // Empty or non-numeric text, such as "" or "2.5", throws
                            // NumberFormatException here, so the service call below is skipped.
                            readerParameters
                                    .setSwitchtime(Integer.parseInt(edittext_switchtime.getText().toString()));
                            // A host activity that doesn't implement the listener throws
                            // ClassCastException, caught below like the parse error.
                            ReaderPlusManagerFragmentActivityListener activity =
                                    (ReaderPlusManagerFragmentActivityListener)getActivity();
                            activity.getSerialPortService().setReaderParameters(readerParameters);
                        } catch (Exception e) {
                            // Any exception from building or sending is sent to ACRA and its
                            // message shown briefly; the dialog still closes afterwards.
                            ACRA.getErrorReporter().handleException(e);
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        getDialog().dismiss();
                    }
                }).setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().dismiss();
                    }
                }).setView(v);
        return builder.create();
    }
}
