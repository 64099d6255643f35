/*
 * Shows the about screen: it puts the app's version name from the package manager into tv_version,
 * sets the title text, and wires a back row that calls onBackPressed.
 */
package com.renmefen.llh.system;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.Base.VersionInfo;
import com.renmefen.llh.R;

/***
 * 关于我们界面
 */
public class AboutActivity extends Activity {

    private ImageView imageview_back;
    private LinearLayout ll_back;
    private TextView title_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        VersionInfo localVersion = getVersionInfo();
        // When the lookup failed, tv_version keeps the text set in its layout; otherwise a
        // versionName of 2.1 shows as 版本: v2.1版.
        if (localVersion != null) {
            tv_version.setText("版本: v" + localVersion.getVersionName() + "版");
        }
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        imageview_back = (ImageView) findViewById(R.id.imageview_back);
        title_name = (TextView) findViewById(R.id.title_name);
        title_name.setText("关于我们");
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Reads this app's own package info twice, once for versionCode and once for versionName, and
     * returns null rather than a half-filled object if the package name cannot be found.
     */
    private VersionInfo getVersionInfo() {
        VersionInfo version = new VersionInfo();
        PackageManager pkgManager = getPackageManager();
        try {
            version.setVersionCode(pkgManager.getPackageInfo(getPackageName(),
                    0).versionCode);
            version.setVersionName(pkgManager.getPackageInfo(getPackageName(),
                    0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        return version;
    }
}
