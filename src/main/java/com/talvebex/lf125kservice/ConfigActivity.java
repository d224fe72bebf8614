/*
 * Hosts the settings screen: it places a ConfigFragment in the config_content container. When the
 * about text is tapped, it shows a dialog with the app's versionName followed by the reader's Port
 * and power mode name from Lf125KManager.
 */
package com.talvebex.lf125kservice;

import android.app.FragmentTransaction;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dallatix.LF125K.Lf125KManager;

public class ConfigActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace swaps out whatever the container holds, so a recreated activity still ends up
        // showing one fragment.
        fragmentTransaction.replace(R.id.config_content, new ConfigFragment());
        fragmentTransaction.commit();
        TextView tvAbout = findViewById(R.id.config_about);
        tvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PackageInfo packageInfo = getApplicationContext().getPackageManager()
                            .getPackageInfo(getPackageName(), 0);
                    String localVersion = packageInfo.versionName;
                    new AlertDialog.Builder(ConfigActivity.this).setTitle(R.string.about_this)
                            .setMessage(getString(R.string.version) + localVersion +
                                    " (" + Lf125KManager.Port + "," + Lf125KManager.getPowrString() + ")")
                            .create().show();
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails the exception is only printed and no dialog
                    // appears.
                    e.printStackTrace();
                }
            }
        });
    }
}
