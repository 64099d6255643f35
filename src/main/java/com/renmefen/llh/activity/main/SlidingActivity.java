/*
 * Hosts a two-pane sliding layout, with a settings fragment on the left and a main fragment in the
 * center, and checks in the background whether a newer client build exists. onCreate inflates the
 * layout, fills both panes in one fragment transaction and starts an AsyncTask. The task fetches a
 * JSON reply off the UI thread: a fixed string when Util.debug is set, otherwise a
 * ConnectWebservice2 call carrying ksoap2 properties. Back on the UI thread it parses the reply
 * into the shared bundle field, compares the reply's version with the installed versionName, and
 * on a negative comparison opens VersionUpdate's upgrade dialog with the download path and app id.
 * The Menu key opens the left pane, and Back asks for confirmation before ending the process.
 */
package com.renmefen.llh.activity.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.renmefen.llh.R;
import com.renmefen.llh.activity.appstore.DownLoadApp;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;
import com.renmefen.llh.util.VersionUpdate;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class SlidingActivity extends FragmentActivity {
    SlidingMenu mSlidingMenu;
    FragmentSet setFragment;
    FragmentMain centerFragment;

    private String app_id;

    /**
     * Stays empty when the reply has no apppath, and is then passed to the upgrade dialog as is.
     */
    private String strVerpath = "";// 版本升级包下载地址

    /**
     * Shared result holder: praseVersionPathJsonData writes into this object and returns it, so
     * keys from a parse stay for the activity's lifetime.
     */
    private Bundle bundle = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because init looks up the slidingMenu view by id.
        setContentView(R.layout.slidmain);
        init();
        getVersionTask();
    }

    private void init() {
        mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
        // The frames replaced below live inside these inflated views, so both views must be
        // attached before the transaction is committed.
        mSlidingMenu.setLeftView(getLayoutInflater().inflate(
                R.layout.set_frame, null));
        mSlidingMenu.setCenterView(getLayoutInflater().inflate(
                R.layout.center_frame, null));
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        setFragment = new FragmentSet();
        fragmentTransaction.replace(R.id.set_frame, setFragment);
        centerFragment = new FragmentMain();
        fragmentTransaction.replace(R.id.center_frame, centerFragment);
        // commit is asynchronous, so the fragments attach later on the main thread, not before
        // init returns.
        fragmentTransaction.commit();
    }

    public void showLeft() {
        mSlidingMenu.showLeftView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        // Returning true for Menu consumes the key; every other key falls back to default
        // handling, which for Back leads to onBackPressed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                showLeft();
                b = true;
                break;
            default:
                b = super.onKeyDown(keyCode, event);
                break;
        }
        return b;
    }

    // 重写退出处理
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(
                        "您确定退出客户端吗？")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                                // Each static manager is cancelled with id 0 only when it has been
                                // set, which avoids a NullPointerException when no update or
                                // download ever started.
                                if (VersionUpdate.manager != null) {
                                    VersionUpdate.manager.cancel(0);
                                }
                                if (DownLoadApp.mManager != null) {
                                    DownLoadApp.mManager.cancel(0);
                                }
                                // Ends the whole process after finish, so nothing else in the app
                                // keeps running once the user confirms.
                                System.exit(0);
                            }
                        }).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                }).show();

    }

    // 获取当前客户端版本信息
    private String getLocalVersionCode() {
        PackageManager pkgManager = getPackageManager();
        // Fallback returned if looking up this app's own package info fails.
        String versionName = "1.2.0.8";
        try {

            PackageInfo packInfo = pkgManager.getPackageInfo(getPackageName(), 0);

            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "1.2.0.8";
        }

        return versionName;
    }


    private void getVersionTask() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                // 请求获取JSON数据
                String versionDatajsonData = getVersionPath();
                return versionDatajsonData;
            }

            @Override
            protected void onPostExecute(String jsondata) {
                // A null reply skips the check. An empty or malformed reply makes the parse fail
                // inside its try block, so no new keys are stored.
                if (jsondata != null) {
                    // 解析返回JSON数据
                    Bundle upadatePathbundle = null;
                    upadatePathbundle = praseVersionPathJsonData(jsondata);
                    // upadatePathbundle is the same object as the bundle field, so both checks
                    // read one bundle, and version is present only if data was parsed.
                    if (upadatePathbundle != null
                            && bundle.containsKey("version")) {
                        String ver = upadatePathbundle.getString("version");
                        String locver = getLocalVersionCode();

                        // A negative result from comparing local to server version is what
                        // triggers the upgrade; zero or positive leaves the user undisturbed.
                        if (VersionUpdate.compareVersion(locver, ver) < 0) {// 服务器版本高于本地客户端版本，升级
                            if (upadatePathbundle.containsKey("apppath")) {
                                strVerpath = upadatePathbundle
                                        .getString("apppath");
                            }
                            if (upadatePathbundle.containsKey("app_id")) {
                                app_id = upadatePathbundle.getString("app_id");
                            }
                            VersionUpdate update = new VersionUpdate();
                            update.showUpgradeDialog(SlidingActivity.this,
                                    strVerpath, app_id);
                        }

                    }
                }
            }
        }.execute();

    }

    private String getVersionPath() {
        ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

        PropertyInfo proInfo = new PropertyInfo();
        proInfo.setName("mobile");
        // If encryption throws, mobile stays empty and the request is still sent with an empty
        // mobile value.
        String mobile = "";
        try {
            mobile = DES.encryptDES(Util.phone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        proInfo.setValue(mobile);

        proInfoList.add(proInfo);

        PropertyInfo proInfo3 = new PropertyInfo();
        proInfo3.setName("no");
        proInfo3.setValue(Util.no);
        proInfoList.add(proInfo3);

        String jsondata = "";
        // The debug branch skips the network and returns a fixed reply.
        if (Util.debug) {
            jsondata = "{state:1,data:{ver:1.0,path:'http://ota.mmarket.com:38080/rs/res/client/app/Android/new/MM_online_hd.apk?msisdn=10000000000&flag=1&type=0&ver=MM3.5.0.001.01_CTAndroid_JT&ptype=&pver=&pt=&mt=0&sqid=1356508921769&apn=WIFI&at=3&ct=0&r=www&ip=203.0.113.82&sessionId=SESSION_ID_PLACEHOLDER&deviceid=8020'}}";
        } else {
            // Sends the encrypted phone as mobile and Util.no as no to the interface named by the
            // Util fields.
            jsondata = ConnectWebservice2.getInStance().connectLLH(
                    Util.second_level_SystemInterface,
                    Util.third_level_SystemInterface, Util.queryVersion_url,
                    proInfoList);
        }


        System.out.println("queryVersionjsondata=============" + jsondata
                + "proInfoList======" + proInfoList);
        return jsondata;
    }

    private Bundle praseVersionPathJsonData(String jsondata) {
        try {
            JSONObject jsonObject = new JSONObject(jsondata);
            // A missing state throws before data is read, leaving the bundle unchanged.
            String state = jsonObject.getString("state");
            bundle.putString("state", state);
            if (jsonObject.has("data")) {
                JSONObject datajson = jsonObject.getJSONObject("data");
                // The three keys are read in order, so a missing apppath stores version but leaves
                // apppath and app_id untouched, and any values from an earlier parse remain.
                bundle.putString("version", datajson.getString("version"));
                bundle.putString("apppath", datajson.getString("apppath"));
                bundle.putString("app_id", datajson.getString("app_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the field even after a JSONException, so the result is never null; a failed
        // parse shows up only as missing keys.
        return bundle;

    }


}
