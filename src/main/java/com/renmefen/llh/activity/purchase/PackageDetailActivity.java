/*
 * Shows the details of one data package, identified by the "flow_id" intent extra, and lets the
 * user order it. On creation a background request fetches the package details. The JSON reply is
 * then parsed on the UI thread, which fills the text views and switches between the progress,
 * error-prompt and content layouts. The purchase button runs a second background request that
 * creates an order; when that reply's state is 1, its "data" text is passed to
 * OrderConfirmActivity. Both requests send the DES-encrypted phone number and the package id, and
 * in debug mode they use a fixed JSON reply instead of calling the web service.
 */
package com.renmefen.llh.activity.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.BigDecimalUtil;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 流量包详情界面
 */
public class PackageDetailActivity extends Activity implements View.OnClickListener {

    private ImageView imageview_back;
    private TextView title_name;
    /**
     * Package id read from the launching intent in onCreate. It is null if the extra was not set,
     * and it is sent unchanged as the flow_id parameter of both requests.
     */
    private String flow_id;
    
    private TextView tv_type;
    private TextView tv_cost;
    private TextView tv_flowname;
    private TextView tv_remark;
    private TextView tv_notice;
    /**
     * Container of the detail content. It is hidden while loading and shown only when the detail
     * reply has state 1.
     */
    private RelativeLayout ll_message;
    
    private LinearLayout layout_progress;
    /**
     * Error prompt with the reload button, shown for any detail reply other than state 1.
     */
    private LinearLayout layout_prompt;
    private ImageView img_lodfail;
    private ImageView img_nodata;
    private TextView tv_prompt;
    private Button btn_reload;
    
    private Button btn_purchase;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.packagedetail);
		
		/*********自定义标题部分控件****************/
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		imageview_back.setOnClickListener(this);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("套餐明细");
		flow_id=this.getIntent().getStringExtra("flow_id");//流量包Id
		
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_flowname = (TextView) findViewById(R.id.tv_flowname);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		tv_cost = (TextView) findViewById(R.id.tv_cost);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		ll_message = (RelativeLayout) findViewById(R.id.ll_message);
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
        img_nodata = (ImageView) findViewById(R.id.img_nodata);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        btn_reload = (Button) findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(this);
        btn_purchase = (Button) findViewById(R.id.btn_purchase);
        btn_purchase.setOnClickListener(this);
        
		// Loading starts only after every view is bound, because the task's callbacks use those
		// views.
		searchDetailTask();
	}
	
	
	/**
	 * 从服务器获取流量包信息异步线程
	 */
	private void searchDetailTask(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                //显示进度布局
                layout_progress.setVisibility(View.VISIBLE);
                //隐藏正常布局
                ll_message.setVisibility(View.GONE);
            }
            @Override
            protected String doInBackground(Void... params) {
                String jsondata = searchDetail();
                return jsondata;
            }
            @Override
            protected void onPostExecute(String jsondata) {
                // ret holds the outcome: the server's state when one was parsed, 0 when the reply
                // had no state, and 23 when the reply was null or empty. Only 1 leads to the
                // content layout.
                int ret = 0;
                if(jsondata != null && !jsondata.equals("")){
                    // Parsing also fills the text views, so it must run here on the UI thread
                    // rather than in doInBackground.
                    Bundle bundle = prasePackagesData(jsondata);
                    String strState = bundle.getString("state");
                    if (strState == null) {
                        ret = 0;
                    }else{
                        // A state that is not numeric throws NumberFormatException here, outside
                        // the parser's try block.
                        ret = Integer.parseInt(strState);
                    }
                }else{
                    ret = 23;
                }
                switch(ret){
                    case 1:
                        //显示正常界面
                        layout_progress.setVisibility(View.GONE);
                        layout_prompt.setVisibility(View.GONE);
                        ll_message.setVisibility(View.VISIBLE);
                        break;
                    // Any other state, including 0 and 23, shows the load-failure image and the
                    // reload button. The progress layout is hidden so that a reload can show it
                    // again.
                    default:
                        layout_progress.setVisibility(View.GONE);
                        layout_prompt.setVisibility(View.VISIBLE);
                        img_lodfail.setVisibility(View.VISIBLE);
                        img_nodata.setVisibility(View.GONE);
                        //tv_prompt显示字样
                        tv_prompt.setText("数据查询失败！");
                        tv_prompt.setVisibility(View.VISIBLE);
                        //btn_reload显示
                        btn_reload.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }.execute();
    }
	
	/**
	 * 向服务器获取流量套餐详情信息
	 */
	private String searchDetail(){
		
		// Parameters are added in order: encrypted mobile first, then flow_id.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
        PropertyInfo proInfo = new PropertyInfo();
        proInfo.setName("mobile");//手机号
        String str = "";
		try {
			// If encryption throws, the mobile parameter is sent as an empty string and the
			// request still goes ahead.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		} 
        proInfo.setValue(str);
        proInfoList.add(proInfo);
        
        PropertyInfo proInfo1 = new PropertyInfo();
        proInfo1.setName("flow_id");//流量包Id
        proInfo1.setValue(flow_id);
        proInfoList.add(proInfo1);
        
        String jsondata = "";
        // In debug mode no network call is made and a fixed sample reply is returned.
        if (Util.debug) {
            jsondata = "{'state':1,'data':[{'flow_id':'1','flow_name':'10元流量包','price':'10','points':'100','givepoints':'1','product_type':'3'},{'flow_id':'2','flow_name':'5元流量包','price':'5','points':'50','givepoints':'0','product_type':'3'},{'flow_id':'3','flow_name':'20元流量包','price':'20','points':'200','givepoints':'5','product_type':'2'},{'flow_id':'4','flow_name':'10元流量包','price':'10','points':'100','givepoints':'2','product_type':'1'},{'flow_id':'5','flow_name':'20元流量包','price':'20','points':'200','givepoints':'5','product_type':'1'},{'flow_id':'6','flow_name':'30元流量包','price':'20','points':'300','givepoints':'10','product_type':'1'}]}";
        }else {
            jsondata = ConnectWebservice2.getInStance().connectLLH(
                    Util.second_level_Buy, Util.third_level_Buy,
                    Util.queryPackagesInfo_url, proInfoList);
        }
        System.out.println("proInfoList========="+proInfoList+"套餐详情jsondata----->"+jsondata);
        return jsondata;
	}
	
	
	/**
	 * 解析流量套餐详情信息
	 */
	private Bundle prasePackagesData(String jsondata){
	
		   // The bundle carries only the state string back to the caller; the package fields go
		   // straight into the views.
		   Bundle bundle = new Bundle();
		   try {
	        JSONObject jsonObject = new JSONObject(jsondata);
	        // getString throws when state is absent, so the bundle stays empty and the caller
	        // treats the reply as state 0.
	        String state = jsonObject.getString("state");
	        bundle.putString("state", state);   
	        if(jsonObject.has("data")){
	            // getJSONObject needs data to be an object. If it is an array, or any field read
	            // below is missing, the exception is caught after state was stored, so the views
	            // are filled only up to the failing field.
	            JSONObject job = jsonObject.getJSONObject("data");
	            String type = "";
	            // product_type is compared as a string. Codes 3, 1 and 2 map to the three labels,
	            // and any other value leaves the type text empty.
	            if(job.get("product_type").equals("3")  ){
	                type = "叠加包";
	            }else if(job.get("product_type").equals("1")){
	                type = "季包";
	            }else if(job.get("product_type").equals("2")){
                    type = "半年包";
                }
	            tv_type.setText(type);
	            tv_flowname.setText(job.get("flow_name").toString());
	            // Literal backslash-n sequences in the server text become real line breaks.
	            String remark=job.get("remark").toString().replace("\\n",
                        "\n");
	            tv_remark.setText(remark);
	            String price =job.get("price").toString(); 
	            // price is in hundredths of a yuan. For example, 300 is divided by 100 to give
	            // 3.00, and the cast to int makes the text read "3元或…积分". A price of 250 would
	            // show 2, because the cast truncates.
	            double payprice= BigDecimalUtil.div(Double.parseDouble(price), 100, 2);
	            tv_cost.setText(String.valueOf((int)payprice)+"元或"+job.get("points")+"积分");
	            
	            String flow_desc =job.get("flow_desc").toString();
	            String notice=flow_desc.replace("\\n","\n");
	            tv_notice.setText(notice);
	        }

	       } catch (Exception e) {
	              e.printStackTrace();
	        }
		   return bundle;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.imageview_back:
			this.onBackPressed();
			break;
			
		//重新加载
		case R.id.btn_reload:
			searchDetailTask();
			break;
		
		//立即购买
		case R.id.btn_purchase:
			// The order uses the id from the intent, not any value parsed from the detail reply.
			makeOrderTask(flow_id);
			break;
		default:
			break;
		}

	}
	
	/**
	 * 从服务器获取订单信息异步线程
	 */
	private void makeOrderTask(final String flowId){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                //显示进度布局
                layout_progress.setVisibility(View.VISIBLE);
            }
            @Override
            protected String doInBackground(Void... params) {
                String jsondata = makeOrder(flowId);
                return jsondata;
            }
            @Override
            protected void onPostExecute(String jsondata) {
                int ret = 0;
                // bundle stays null when the reply is empty. That path sets ret to 23, so case 1
                // never reads a null bundle.
                Bundle bundle = null;
                if(jsondata != null && !jsondata.equals("")){
                    bundle = praseOrderData(jsondata);
                    String strState = bundle.getString("state");
                    if (strState == null) {
                        ret = 0;
                    }else{
                        ret = Integer.parseInt(strState);
                    }
                }else{
                    ret = 23;
                }
                switch(ret){
                case 1:
                    //跳转到订单确认界面
                    layout_progress.setVisibility(View.GONE);
                    // ordermessage is the text of the reply's data value, passed on for
                    // OrderConfirmActivity to read. It is null if the reply had no data.
                    String ordermessage = bundle.getString("ordermessage");
                    Intent intent =new Intent();
                    intent.setClass(PackageDetailActivity.this, OrderConfirmActivity.class);
                    intent.putExtra("ordermessage", ordermessage);
                    startActivity(intent);
                    break;
                // 23 marks a null or empty reply and is reported as a network error, separate from
                // the generic order failure shown for any other state.
                case 23:
                    layout_progress.setVisibility(View.GONE);
                    Util.showToast(PackageDetailActivity.this, "网络连接错误，请稍后再试！");
                    break;
                default:
                    layout_progress.setVisibility(View.GONE);
                    Util.showToast(PackageDetailActivity.this, "订购失败，请稍后再试！");
                    break;
               
                }
            }
        }.execute();
    }
	
	/**
	 * 向服务器得到生成的订单信息
	 */
	private String makeOrder(String flowId) {

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
        PropertyInfo proInfo = new PropertyInfo();
        proInfo.setName("mobile");//手机号
        String str = "";
		try {
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		} 
        proInfo.setValue(str);
        proInfoList.add(proInfo);
        
        PropertyInfo proInfo1 = new PropertyInfo();
        proInfo1.setName("flow_id");//流量包Id
        proInfo1.setValue(flowId);
        proInfoList.add(proInfo1);
        
        String jsondata = "";
        // In debug mode a fixed sample order reply is used instead of calling the service.
        if (Util.debug) {
            jsondata = "{'state':1,'data':[{'order_id':'201408070000007','t_order_id':null,'order_time':'20140807134331','order_status':'1','pay_status':'0','pay_type':null,'pay_result':null,'flow_id':'8','flow_name':'10MB叠加包','remark':'1、套餐费3元，包含10M移动数据流量。\\n2、立即生效，当月有效。','product_type':'3','price':300.0,'points':300.0,'givepoints':1.0,'scale':3.0}]}";
        }else {
            jsondata = ConnectWebservice2.getInStance().connectLLH(
                    Util.second_level_Flow, Util.third_level_Flow,
                    Util.order_url, proInfoList);
        }
        System.out.println("proInfoList========="+proInfoList+"订单参数jsondata----->"+jsondata);
        return jsondata;
	}
	
    /**
     * 解析订单生成信息
     * @param jsondata
     * @return
     */
    private Bundle praseOrderData(String jsondata){
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(jsondata);
            String state = jsonObject.getString("state");
            bundle.putString("state", state);
            if(jsonObject.has("data")){
                // Android's org.json getString coerces the value to text, so data is passed on
                // unparsed even when it is an array or object.
                String ordermessage = jsonObject.getString("data");
                bundle.putString("ordermessage", ordermessage);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
