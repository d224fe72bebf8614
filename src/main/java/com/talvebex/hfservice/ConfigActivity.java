/*
 * Shows the settings screen: the layout holds a new ConfigFragment in config_content, and tapping
 * the about text opens a dialog with the app's version name, the reader's Port and the label for
 * its Power value from HFManager.
 */
package com.talvebex.hfservice;

import android.app.FragmentTransaction;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dallatix.HF.HFManager;

public class ConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Uses replace rather than add, so after the activity is recreated the container still
        // holds just one fragment.
        fragmentTransaction.replace(R.id.config_content, new ConfigFragment());
        fragmentTransaction.commit();

        TextView tvAbout = findViewById(R.id.config_about);
        tvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reads this package's own versionName; if the lookup throws, the error is
                    // only printed and no dialog appears.
                    PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                    String localVersion = pi.versionName;
                    new AlertDialog.Builder(ConfigActivity.this)
                            .setTitle(R.string.about_this)
                            .setMessage(getString(R.string.version) + localVersion +
                                    " (" + HFManager.Port + "," + HFManager.getPowrString() +")")
                            .create()
                            .show();

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
