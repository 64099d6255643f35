/*
 * Binds a list of string maps to rows of an app-store list, one map per row. The adapter's methods
 * report the list's size, item and id, and getView fills each row's text views and icon from the
 * map's keys. Text fields use one rule: a missing, empty or literal "null" value shows as blank
 * text. Each row's app_zjf view gets a click listener that copies that row's name and package into
 * static fields shared by every adapter instance.
 */
package com.renmefen.llh.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;

import java.util.ArrayList;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class AppAdapter extends  BaseAdapter{
	private LayoutInflater mInflater;
	private Activity activity;
	private FinalBitmap fb;
	private Dialog progressDialog = null;
	/**
	 * Holds the rows; the constructor replaces this empty list with the caller's list object
	 * rather than copying its entries.
	 */
	private ArrayList<Map<String, String>> mMessageData = new ArrayList<Map<String, String>>();
    /**
     * Static, so it keeps the name from the most recently clicked row across all adapters.
     */
    public static String appName;
    public static String strApkname;
    SharedPreferences sp;
	public AppAdapter(Activity activity,ArrayList<Map<String, String>> data){
		this.activity = activity;
		
		mMessageData = data;
		mInflater = LayoutInflater.from(activity);
		fb = FinalBitmap.create(activity);
	}
	@Override
	public int getCount() {
		// A null list yields zero rows instead of throwing.
		return mMessageData != null ? mMessageData.size():0;
	}
	@Override
	public Object getItem(int position) {
		return mMessageData.get(position);
	}
	@Override
	public long getItemId(int position) {		
		// The row position doubles as the stable id.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		    final Map<String, String> map = mMessageData.get(position);
 			// A fresh row is inflated on every call; convertView is ignored.
 			View view = mInflater.inflate(R.layout.appstore_item, null);
			TextView appid = (TextView) view.findViewById(R.id.appid); 
			TextView name = (TextView) view.findViewById(R.id.app_name);
			TextView apkname = (TextView) view.findViewById(R.id.apkname);
			TextView appsize = (TextView) view.findViewById(R.id.app_size);
			TextView down_getjf = (TextView) view.findViewById(R.id.down_getjf);
			TextView app_zjf = (TextView) view.findViewById(R.id.app_zjf);
			TextView app_addr = (TextView) view.findViewById(R.id.app_loadurl);
			ImageView app_imgicon = (ImageView) view.findViewById(R.id.app_imgicon);
															
			   String strAppid = map.get("appid");
			   // A value of "null" is rejected as well as null, so a map holding the string "null"
			   // shows a blank field.
			   if (strAppid != null && !strAppid.equals("null") && !strAppid.equals("")) {
					appid.setText(strAppid);
					} 															
					else {
				   		appid.setText("");
				   	 }
			   String strName = map.get("appname");
				 if (strName != null && !strName.equals("null") && !strName.equals("")) {
			   	    name.setText(strName);
			     }
			 	 else {
			 	   	name.setText("");
			     }
				 String strApkName = map.get("apkname");
				 if (strApkName != null && !strApkName.equals("null") && !strApkName.equals("")) {
				   	  apkname.setText(strApkName);
				    }
				 else {
				   	apkname.setText("");
				    }
				 // The suffix is added before the check, so a map value of "12" shows as "12MB".
				 String strAppsize = map.get("appsize")+"MB";
				 if (strAppsize != null && !strAppsize.equals("null") && !strAppsize.equals("")) {
					 appsize.setText(strAppsize);
					  }
					 else {
						appsize.setText("");
					  }
				 String strApppoint = map.get("apppoint");
				 if (strApppoint != null && !strApppoint.equals("null") && !strApppoint.equals("")) {
					 down_getjf.setText(strApppoint);
					  }
					 else {
						 down_getjf.setText("");
					  }
				 String strAppaddr = map.get("app_addr");
				 if (strAppaddr != null && !strAppaddr.equals("null") && !strAppaddr.equals("")) {
				  
				   	app_addr.setText(strAppaddr);
				    }
				  else {
				   		app_addr.setText("");
				    }
				 FinalBitmap fb =FinalBitmap.create(activity);//初始化FinalBitmap模块 
			 	 String picuel = map.get("apppicpath");
				 // A null or empty picture path shows the load_fail drawable as the icon's
				 // background.
				 if (picuel!=null&&!picuel.equals("")) {
				     
				 	  fb.display(app_imgicon, picuel);
				   }
				  else {
				   		  app_imgicon.setBackgroundResource(R.drawable.load_fail);
				   }
				  // The listener captures this row's map, so each click reads the values of the
				  // row it belongs to.
				  app_zjf.setOnClickListener(new View.OnClickListener() {
					 
						@Override
						public void onClick(View v) {
							System.out.println("应用商汇赚积分-------》按钮点击事件");
							final String appid = map.get("appid");
							final String s = map.get("app_addr");
						  appName = map.get("appname");
						  AppAdapter.strApkname = map.get("apkname");
						 System.out.println("应用商汇下载------应用id---" + appid + "----应用名-----" + appName);
						dismissProgressDialog();
							return;
						}
					});
			      
			return view;
	}
	/**
	 * The reference is cleared after dismissing, so a repeated call does nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
}
