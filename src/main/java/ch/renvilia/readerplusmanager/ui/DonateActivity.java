/*
 * Shows the donation text in a padded TextView built in code, with no layout resource.
 */
package ch.renvilia.readerplusmanager.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ch.renvilia.readerplusmanager.R;

public class DonateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView txtDonate = new TextView(this);
        // setPadding takes raw pixels, not density-independent units.
        txtDonate.setPadding(24, 24, 24, 24);
        txtDonate.setText(R.string.donate_text);
        setContentView(txtDonate);
    }
}
