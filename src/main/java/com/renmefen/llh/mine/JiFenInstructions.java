/*
 * Shows the points-rule text for the "Mine" section, fetched from a web service and displayed in a
 * scroll view. onCreate binds the views in findView, starts the background load, then wires the
 * back and reload buttons; the reload button reruns the same load. The worker step builds one
 * DES-encrypted "mobile" parameter and returns raw JSON, or a fixed string when Util.debug is set.
 * The UI step parses "state" and "content" into a Bundle and maps the state number onto one of
 * four view layouts.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 我的-积分说明页面
 *
 */
public class JiFenInstructions extends Activity {
    private ImageView imageview_back;
    private TextView title_name;
    private TextView  tv_instructions;
    private LinearLayout layout_progress;
    private LinearLayout layout_prompt;
    private TextView tv_prompt;
    private ImageView img_lodfail;
    private ImageView img_nodata;
    private Button btn_reload;
    private ScrollView sv_detail;
    /**
     * Last parsed "content" value, written in onPostExecute and put into tv_instructions only when
     * the state is 1.
     */
    private String strContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findView runs, because findViewById looks views up in this
        // content view.
        setContentView(R.layout.mine_jifeninstructions);//设置布局
        //初使化view
        findView();
        //网络访问数据显示
        getInstructionsTask();
        //设置点击事件
        setOnClick();

    }



    private void setOnClick() {
        imageview_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新加载积分说明数据
                getInstructionsTask();
            }
        });
    }

    //网络访问积分说明并显示页面
    private void getInstructionsTask() {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread; the pre step shows only the progress layout, so a reload starts from the loading
        // state.
        new AsyncTask<Void,Void,String>(){
            protected void onPreExecute(){
                layout_progress.setVisibility(View.VISIBLE);
                layout_prompt.setVisibility(View.GONE);
                sv_detail.setVisibility(View.GONE);
            }
            @Override
            protected String doInBackground(Void... params) {
                return getInstructions();
            }

            protected void onPostExecute(String jsondata){
                //解析返回的json数据
                int ret = 0;
                if(jsondata == null){
                    ret = 26;
                }else{
                    // Example: {"state":"1","content":"abc"} yields a bundle with state "1" and
                    // content "abc", so ret becomes 1 and "abc" is shown.
                    Bundle bundle = praseInstructionsJsonData(jsondata);
                    System.out.println("bundle-----解析积分规则返回值--->"+bundle);
                    String strState = bundle.getString("state");
                    strContent = bundle.getString("content");
                    System.out.println("bundle-----解析积分规则内容---->"+ strContent);
                    if(strState == null){
                        ret = 0;
                    }else{
                        ret = Integer.parseInt(strState);
                    }
                }
                //根据获取的值显示界面
                switch (ret) {
                    case 1:
                        layout_progress.setVisibility(View.GONE);
                        layout_prompt.setVisibility(View.GONE);
                        img_lodfail.setVisibility(View.GONE);
                        img_nodata.setVisibility(View.GONE);
                        sv_detail.setVisibility(View.VISIBLE);
                        System.out.println("RET_SUCCESSbundle-----------======>");
                        tv_instructions.setText(strContent);
                        break;
                    // State 4 hides the progress, prompt and detail views and sets the no-data
                    // prompt text.
                    case 4:
                        layout_progress.setVisibility(View.GONE);
                        layout_prompt.setVisibility(View.GONE);
                        img_lodfail.setVisibility(View.GONE);
                        img_nodata.setVisibility(View.GONE);
                        sv_detail.setVisibility(View.GONE);
                        tv_prompt.setText("没有找到您想要的信息");
                        break;
                    case 26:
                        layout_progress.setVisibility(View.GONE);
                        layout_prompt.setVisibility(View.VISIBLE);
                        img_lodfail.setVisibility(View.VISIBLE);
                        img_nodata.setVisibility(View.GONE);
                        tv_prompt.setText("网络连接失败,请检查您的网络");
                        sv_detail.setVisibility(View.GONE);
                        break;
                    default:
                        layout_progress.setVisibility(View.GONE);
                        layout_prompt.setVisibility(View.VISIBLE);
                        img_lodfail.setVisibility(View.GONE);
                        img_nodata.setVisibility(View.GONE);
                        tv_prompt.setText("加载数据失败,点击重新加载");
                        sv_detail.setVisibility(View.GONE);
                        break;

                }

            }
        }.execute();

    }

    //解析积分规则json数据
    private Bundle praseInstructionsJsonData(String data) {
        // On a JSONException the bundle keeps the keys put before the failure; if "content" is
        // absent, "state" is kept and content reads back as null.
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(data);
            String state = jsonObject.getString("state");
            bundle.putString("state", state);
            String content = jsonObject.getString("content");
            bundle.putString("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    private String getInstructions() {
        ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

        // The service takes one parameter named "mobile" carrying the DES-encrypted
        // Variable.SYS_MOBILE.
        PropertyInfo proInfo1 = new PropertyInfo();
        proInfo1.setName("mobile");


        // If encryption throws, str stays empty and the request is sent with an empty mobile
        // value.
        String str="";
        try {
            str= DES.encryptDES(Variable.SYS_MOBILE);
        }catch(Exception e){
            e.printStackTrace();
        }
        proInfo1.setValue(str);
        proInfoList.add(proInfo1);
        String jsondata="";
        // With Util.debug set the network call is skipped and a fixed JSON string is returned
        // instead.
        if(Util.debug){
            jsondata = "{'state':1,'data':{'content':' 用户通过在流量汇的一系列合法操作行为，能够获得应用奖励的一种虚拟分值，" +
                    "称为积分。用户需按照积分规则获得积分,积分可以兑换流量，通过分享给周边的朋友可以赚取相应的积分，" +
                    "一天内可获得的积分值有限'}}";
        } else {
            // The service path is second_level_point and third_level_point joined, and
            // QueryPointContent_url names the method.
            jsondata = Webservice.getInStance().connectLLH(Util.second_level_point + ""
                            + Util.third_level_point,
                    Util.QueryPointContent_url, proInfoList);
        }
        System.out.println("积分说明jsondata----->"+jsondata+"积分说明proInfoList----->"+proInfoList);

        return jsondata;
    }

    /**
     * Must run before setOnClick and before the task callbacks, which all dereference these
     * fields.
     */
    private void findView() {
        imageview_back = (ImageView) findViewById(R.id.iv_back);
        title_name = (TextView) findViewById(R.id.tv_title);
        title_name.setText("积分说明");
        tv_instructions = (TextView) findViewById(R.id.tv_instructions);
        layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
        layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
        img_nodata = (ImageView) findViewById(R.id.img_nodata);
        btn_reload = (Button) findViewById(R.id.btn_reload);
        sv_detail = (ScrollView) findViewById(R.id.sv_detail);


    }
}
