/*
 * About screen: onCreate sets the layout, stores the activity in the static instance and calls
 * initLayout, which shows the app label from the package manager, "Version " plus
 * SysHelper.versionName, and a back button that finishes the activity.
 */
package com.sytetra.android.BeMakeup;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

public class AppAbout extends AppCompatActivity {

    public static AppAbout instance;

    public void initLayout(){
        Log.d("AppAbout", "## initLayout ... ");
        TextView txtName = (TextView) findViewById(ViewIds.txtAboutName);
        txtName.setText(getApplicationInfo().loadLabel(getPackageManager()));

        TextView txtVersion = (TextView) findViewById(ViewIds.txtAboutVersion);
        // versionName stays "" until SysHelper.init has run, which leaves the text as "Version ".
        txtVersion.setText("Version " + SysHelper.versionName);

        View btnBack = findViewById(ViewIds.btnAboutBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)    {
                AppAbout.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
        Log.d("AppAbout","## onCreate ...");
        setContentView(LayoutIds.activityAbout);
        instance = this;
        initLayout();
    }
}
