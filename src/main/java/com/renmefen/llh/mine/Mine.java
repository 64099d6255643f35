/*
 * Shows the user's account page as a fragment: it binds rows and counters from the mine_main
 * layout, sends each tap to another screen, and on each resume refreshes the counters and head
 * picture if Variable.SYS_MOBILE is non-empty. The static Variable.SYS_MOBILE serves as the login
 * state: checkifLogin gates most screens on it, the login result in onActivityResult sets it, and
 * the account-switch popup clears it along with the stored phone and pwd. Counters come from a
 * background web-service query whose JSON praseUserJsonData writes straight into the text views.
 * Picking a gallery image (request 2) shows it downsampled, copies it to the app folder under a
 * name built from picType and the mobile, and uploads it base64-encoded in a second background
 * task.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Function;
import com.renmefen.llh.pub.SelectPicPopupWindow;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.LoginActivity;
import com.renmefen.llh.sys.LoginBase;
import com.renmefen.llh.sys.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;

public class Mine extends Fragment implements View.OnClickListener {
	private View view;
	private RelativeLayout rl_myluck;//我的幸运屋
	private RelativeLayout rl_mymessage;//我的消息
	private RelativeLayout rl_myupdate;//版本更新
	private RelativeLayout rl_question;//业务问答
	private RelativeLayout rl_feedback;//意见反馈
	private RelativeLayout rl_about;//关于
	private RelativeLayout rl_exit;//切换账号
	private RelativeLayout group_layout;//我的团
    private LinearLayout ll_back;//返回
	private TextView tv_login;
	private RelativeLayout order_layout; //我的订单
	private RelativeLayout point_layout;    //我的积分
	private RelativeLayout present_layout;  //接受到的礼盒
	private RelativeLayout bank_layout;  //个人账户
	private TextView tv_mobile;
	private TextView tv_ngroup;//团队发展
	private TextView tv_nprsent;//礼盒
	private TextView level;//等级
	private TextView tv_norder; //订单数量
	private TextView tv_nwealth;  //个人账户
	private TextView tv_npoint; //积分数量
	/**
	 * Holds either the bundle returned by the login screen or the parsed state of the latest user
	 * query; whichever runs later overwrites the other.
	 */
	private Bundle bundle;
	private Dialog progressDialog;
	
	private	Bundle prasebundle;
	private	String phone = "";
	private	String pwd = "";
	private ImageView iv_headpic;
	private TextView tv_titlename;
	private String date;
	/**
	 * Set true when the local picture file is found or copied, false when it is missing or the
	 * copy fails.
	 */
	private boolean qrExist = false;
	/**
	 * Prefix of the local and uploaded picture name, so for mobile M the file is named 1_M.png.
	 */
	private String picType = "1";
	SelectPicPopupWindow menuWindow;
	private boolean warnflag = false;
	private boolean AutoStates;
	private String Iscm = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.mine_main, container, false);
		initView();
		setListeners();
		return view;
	}

	private void initView() {
		tv_login=(TextView) view.findViewById(R.id.tv_login);
		tv_login.setVisibility(View.GONE);
		tv_titlename = (TextView) view.findViewById(R.id.tv_title);
		iv_headpic = (ImageView) view.findViewById(R.id.iv_headpic);
		level = (TextView) view.findViewById(R.id.level);
		tv_norder = (TextView) view.findViewById(R.id.tv_norder);
		tv_nprsent = (TextView) view.findViewById(R.id.tv_nprsent);
		tv_mobile = (TextView) view.findViewById(R.id.tv_mobile);
		tv_ngroup = (TextView) view.findViewById(R.id.tv_ngroup);
		tv_nwealth = (TextView) view.findViewById(R.id.tv_nwealth);
		tv_npoint = (TextView) view.findViewById(R.id.tv_npoint);
		rl_myluck = (RelativeLayout) view.findViewById(R.id.rl_myluck);
		rl_mymessage = (RelativeLayout) view.findViewById(R.id.rl_mymessage);
		rl_myupdate = (RelativeLayout) view.findViewById(R.id.rl_myupdate);
		rl_question = (RelativeLayout) view.findViewById(R.id.rl_question);
		rl_feedback = (RelativeLayout) view.findViewById(R.id.rl_feedback);
		rl_about = (RelativeLayout) view.findViewById(R.id.rl_about);
		rl_exit = (RelativeLayout) view.findViewById(R.id.rl_exit);
		group_layout = (RelativeLayout) view.findViewById(R.id.group_layout);
		point_layout = (RelativeLayout) view.findViewById(R.id.point_layout);
		order_layout = (RelativeLayout) view.findViewById(R.id.order_layout);
		bank_layout = (RelativeLayout) view.findViewById(R.id.bank_layout);
		present_layout = (RelativeLayout) view.findViewById(R.id.present_layout);
		ll_back = (LinearLayout) view.findViewById(R.id.ll_back);
		tv_titlename.setText(getString(R.string.mine_app_name));

	    // Captures the creation time as a 14-digit stamp: four-digit year followed by two digits
	    // each for month, day, hour, minute and second.
	    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());       
	    date = sDateFormat.format(new Date());   
	}

	private void setListeners() {
		rl_myluck.setOnClickListener(this);
		rl_mymessage.setOnClickListener(this);
		rl_myupdate.setOnClickListener(this);
		rl_question.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_exit.setOnClickListener(this);
		group_layout.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		point_layout.setOnClickListener(this);
		order_layout.setOnClickListener(this);
		present_layout.setOnClickListener(this);
		bank_layout.setOnClickListener(this);
		iv_headpic.setOnClickListener(this);
		level.setOnClickListener(this);
	}
    
	@Override
	public void onResume() {
		super.onResume();
        tv_mobile.setText(Variable.SYS_MOBILE);
		// The mobile label is set even when empty, but the picture load and the user query run
		// only when a mobile is logged in.
		if(!Variable.SYS_MOBILE.equals("")){
			getQRCode(Variable.SYS_MOBILE);
			getUserTask();
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 comes from the login screen opened by checkifLogin, and request 2 comes from
		// the gallery picker opened by selectQRCode.
		if(requestCode==1){
			if(resultCode == Activity.RESULT_OK){
				if(data != null && LoginBase.action.equals("login")){
					AutoStates = false;
					String resultPhone = data.getStringExtra("Phone");
					String Pwd = data.getStringExtra("Pwd");
					String resultIscm = data.getStringExtra("Iscm");
					phone = resultPhone;
					Iscm = resultIscm;
					bundle = data.getBundleExtra("bundle");
					warnflag = false;
					// The returned phone becomes the login only when both the phone and password
					// extras are non-empty; otherwise the login is cleared.
					if (resultPhone != null && !resultPhone.equals("") &&  Pwd!= null && !Pwd.equals("")) {
						Variable.SYS_MOBILE = resultPhone;
					}
					else
					{
						Variable.SYS_MOBILE = "";
					}
				}
			}else{
				// When login did not return RESULT_OK, this falls back to the credentials saved in
				// preferences, with the same both-non-empty rule.
				Config config = new Config(getActivity());
				phone = config.getStringKey("phone");//读取SharedPreferences中的电话
				pwd = config.getStringKey("pwd");//读取SharedPreferences中的密码
				Variable.SYS_MOBILE = phone;
				if (phone != null && !phone.equals("") &&  pwd!= null && !pwd.equals("")) {
					Variable.SYS_MOBILE = phone;
				}
				else
				{
					Variable.SYS_MOBILE = "";
				}
			}
		}

		if(resultCode == Activity.RESULT_OK && requestCode == 2) 
		{
			try{
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column; a null intent, an empty cursor or a missing path throws and lands in the
				// catch.
				Uri selectedImage = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
	
				Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
	
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				
				// The first decode reads only the bounds to learn the height, and the second
				// decode uses a sample size that shrinks the picture toward about 200 pixels tall.
				BitmapFactory.Options opts=new BitmapFactory.Options();
				opts.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(picturePath, opts);

				opts.inJustDecodeBounds = false; // 这里一定要将其设置回false，因为之前我们将其设置成了true  
				float realHeight = opts.outHeight;
                // A 1000-pixel-tall image gives 1000 / 200 = 5; a 350-pixel one gives 1.75, which
                // truncates to 1, so any height up to 399 loads at full size.
                int scale = (int) ((realHeight > 200F) ? (realHeight / 200F) : 1.0);  
                if (scale <= 0) {  
                    scale = 1;  
                }  
                opts.inSampleSize = scale;  
				Bitmap bm = BitmapFactory.decodeFile(picturePath, opts);

				iv_headpic.setImageBitmap(bm);
				
				// The copy and upload run after the picture is displayed, so the new picture shows
				// even if the copy fails.
				setQRCode(Variable.SYS_MOBILE,picturePath);

			}
			catch(Exception e){
				e.printStackTrace();
			}						
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	 
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Most rows go through checkifLogin and open only while logged in; the level, question and
		// about rows open directly.
		switch (v.getId()) {
		case R.id.present_layout:
			intent.setClass(getActivity(), PresentList.class);
			checkifLogin(intent);
			break;			
		case R.id.group_layout:
			intent.setClass(getActivity(), GroupList.class);
			checkifLogin(intent);
			break;
		case R.id.iv_headpic:
			selectQRCode();
            break;
		case R.id.level:
			intent.setClass(getActivity(), Level.class);
			startActivity(intent);
            break;							
		case R.id.order_layout:
			intent.setClass(getActivity(), Order.class);
			checkifLogin(intent);
			break;  
		case R.id.bank_layout:
			intent.setClass(getActivity(), Bank.class);
			checkifLogin(intent);
		    break; 
			
		case R.id.point_layout:
			intent.setClass(getActivity(), JiFenActivity.class);
			checkifLogin(intent);
			break; 
		case R.id.rl_myluck:
			intent.setClass(getActivity(), Luck.class);
			checkifLogin(intent);
			break;
		case R.id.rl_mymessage:
			intent.setClass(getActivity(), MineMessage.class);
			checkifLogin(intent);
			break;
		case R.id.rl_myupdate:
			intent.setClass(getActivity(), UpdateActivity.class);
			checkifLogin(intent);
			break;
		case R.id.rl_question:
			intent.setClass(getActivity(), ProblemActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_feedback:
			intent.setClass(getActivity(), SuggestActivity.class);
			checkifLogin(intent);
			break;
		case R.id.rl_about:

			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_exit:
			// The exit row opens a popup whose buttons are handled by itemsOnClick, anchored at
			// the bottom of the host activity's R.id.main view.
			menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick);
			menuWindow.showAtLocation((View) getActivity().findViewById(R.id.main),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			break;
		case R.id.ll_back:
			// Back asks the host Main instance to switch to item 0 rather than finishing an
			// activity.
			Main.getInstance().setChioceItem(0, null);
			break;
		default:
			break;
		}

	}

   // 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The popup is dismissed before either action runs, so it never stays open over the
			// home screen or the login screen.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.bt_swcsys:
				//切换系统
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());

				break;
			case R.id.bt_swcaccount:
				//切换账号
				Intent aintent = new Intent();
				aintent.setClass(getActivity(), LoginActivity.class);
			    // Removing the saved credentials from the LLH preferences means the fallback in
			    // onActivityResult finds nothing later; the login screen is started without a
			    // request code, so no request-1 result comes back here.
			    SharedPreferences mySharedPreferences = getActivity().getSharedPreferences("LLH",Activity.MODE_PRIVATE);
			    SharedPreferences.Editor editor=mySharedPreferences.edit();
			    editor.remove("phone");
			    editor.remove("pwd");
			    editor.commit();
			    phone = "";
		        Variable.SYS_MOBILE = "";
			    startActivity(aintent);
																		
				break;
			default:
				break;
			}

		}

	};
	
	/**
	 * Shows the loading dialog, runs getUserData off the main thread, then parses the reply on the
	 * main thread, where praseUserJsonData also fills the counters.
	 */
	private void getUserTask() {
	    new AsyncTask<Void,Void,String>(){
	    	protected void onPreExecute() {
	    		//调用网络数据
	    		showDialog();
	    	}
			
			@Override
			protected String doInBackground(Void... params) {
				String data = getUserData();
				return data;
			}
			
		    protected void onPostExecute(String jsondata) {
		    	int ret;
		    	// A null reply maps to 26, and JSON that failed to parse leaves no state and maps
		    	// to 0; every branch below only hides the dialog.
		    	if (jsondata == null)
		    		ret = 26;
		    	else{
		    		bundle = praseUserJsonData(jsondata);
		    		String strState = bundle.getString("state");
		    		if (strState == null)
		    			ret = 0;
		    		else
		    			ret = Integer.parseInt(strState);
		    	}
				switch(ret){
				case 1:
					hideDialog();
					break;
				case 4:
					hideDialog();
					break;
				case 26://返回为空
					hideDialog();
					break;
				case 0:
					hideDialog();
					break;
				default:
					hideDialog();
					break;
				}
			}	    	
	    }.execute();


	}
	
	
	/**
	 * Sends the DES-encrypted mobile as the "mobile" parameter to QueryUserAllTwo and returns the
	 * raw JSON text, or a fixed sample reply when Util.debug is set.
	 */
	private String getUserData()
	{
    	ArrayList<PropertyInfo> proInfoList=new ArrayList<PropertyInfo>();

    	PropertyInfo proInfo = new PropertyInfo();
        proInfo.setName("mobile");
        String str="";
        try {
			// If encryption throws, the parameter is sent as an empty string.
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
        proInfo.setValue(str);
        proInfoList.add(proInfo);
    	String jsondata;
    	if(Util.debug){
    		jsondata = "{state:1,data:{version:1.0,apppath:'http://ota.mmarket.com:38080/rs/res/client/app/Android/new/MM_online_hd.apk?msisdn=13000000001&flag=1&type=0&ver=MM3.5.0.001.01_CTAndroid_JT&ptype=&pver=&pt=&mt=0&sqid=1356508921769&apn=WIFI&at=3&ct=0&r=www&ip=203.0.113.82&sessionId=SESSION_ID_PLACEHOLDER&deviceid=8020'}}";	

    	}else{
	    	jsondata = Webservice.getInStance().connectLLH(
					"/Users/Users.asmx", "QueryUserAllTwo",
					proInfoList);	    		
    	}
    	System.out.println("用户信息-jsondata-->"+jsondata+"-用户信息---->"+proInfoList);
    	return jsondata;
	}
	
	
	/**
	 * Only "state" goes into the returned bundle; the data fields are written straight to the
	 * views, so this must run on the main thread.
	 */
	private Bundle praseUserJsonData(String data) {
		Bundle bundle = new Bundle();
		// A JSONException, such as a missing key, stops at that point: counters set before it keep
		// their new values, and state is stored only if it was read first.
		try {
			JSONObject jsonObject = new JSONObject(data);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONObject dataObject = jsonObject.getJSONObject("data");

				String grade = dataObject.getString("grade");
  
				tv_ngroup.setText(dataObject.getString("tgnums"));
				tv_nprsent.setText(dataObject.getString("boxnums"));		
				tv_norder.setText(dataObject.getString("orders"));
				tv_nwealth.setText(dataObject.getString("cfnums"));
				tv_npoint.setText(dataObject.getString("point"));
				
				// An empty grade shows the label with level 0 instead of a blank.
				if(grade.equals(""))
					level.setText("等级  0");
				else
					level.setText(grade);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	/**
	 * An empty SYS_MOBILE means logged out; confirming opens the login screen for request 1 and
	 * drops the passed intent, so the user must tap the row again after logging in.
	 */
	protected void checkifLogin(final Intent intent) {
		if (Variable.SYS_MOBILE.equals(""))  //判断是否可以跳转
		{
			new AlertDialog.Builder(getActivity()).setTitle("提示")
					.setMessage("请您先登录")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						    Intent intent = new Intent(getActivity(), LoginActivity.class);
						    startActivityForResult(intent, 1);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
		else
		{
			startActivity(intent);
		}
	}
	
	private Dialog dialog = null;
	/**
	 * Inflates the loading layout into a dialog with the transparent_loading style and stores it
	 * in the dialog field for hideDialog.
	 */
	private void showDialog() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pub_page_loading, null);// 得到加载view
		dialog = new Dialog(getActivity(), R.style.transparent_loading);// 创建自定义样式dialog
		dialog.setContentView(view);// 设置布局
		dialog.show();// 显示对话框

	}
	
	/**
	 * 隐藏对话框
	 */
	private void hideDialog() {
		// Clearing the field after dismissing makes repeat calls do nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	
	/**
	 * The path is built from Variable.SYS_MOBILE and picType, the same name setQRCode writes. If
	 * the file exists, it is decoded with the same downsampling to about 200 pixels as the gallery
	 * path and shown.
	 */
	public void getQRCode(String userId){
		
        Function function =new Function();
        String destination = function.getLLHPath()  + "/" + picType + "_" + Variable.SYS_MOBILE+".png";		
        File file = new File(destination);	 
        
        if(file.exists()){
			BitmapFactory.Options opts=new BitmapFactory.Options();
			opts.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(destination, opts);
			opts.inJustDecodeBounds = false; // 这里一定要将其设置回false，因为之前我们将其设置成了true  
			float realHeight = opts.outHeight;
	        int scale = (int) ((realHeight > 200F) ? (realHeight / 200F) : 1.0);  
	        if (scale <= 0) {  
	            scale = 1;  
	        }  
	        opts.inSampleSize = scale;  
			Bitmap bm = BitmapFactory.decodeFile(destination, opts);	        
	        
	        iv_headpic.setImageBitmap(bm);
	        qrExist = true;

        }else{
        	qrExist = false;
        }
	}
	
	/**
	 * Copies the picked file in 1024-byte chunks into the app folder under the name getQRCode
	 * reads, always ending in .png whatever the source extension.
	 */
	private void setQRCode(String userId,String fileSource){
		

		String extension;
		extension = fileSource.substring(fileSource.lastIndexOf(".")+1, fileSource.length());
		
        Function function =new Function();
        function.initFile();
        String fileDestination = function.getLLHPath()  + "/" + picType + "_" + Variable.SYS_MOBILE+".png";
        
		try { 
			int bytesum = 0; 
			int byteread = 0; 
			InputStream inStream = new FileInputStream(fileSource); // 读入原文件 
			// Opening this stream creates or truncates the destination, so a failed copy can leave
			// a partial file under the expected name.
			FileOutputStream fs = new FileOutputStream(fileDestination);

			Log.d("TAG","File destination is:"+fileDestination);
			byte[] buffer = new byte[1024]; 
			while ( (byteread = inStream.read(buffer)) != -1) { 
			bytesum += byteread; //字节数 文件大小 
			fs.write(buffer, 0, byteread); 
            } 
			inStream.close(); 
			qrExist = true;
			// The upload starts only after the copy loop finishes; any exception clears qrExist
			// and skips the upload.
			uploadQRCode();
			}
			catch (Exception e) { 
			e.printStackTrace(); 
			qrExist =false;
			} 

	}
	
	/**
	 * Opens the gallery picker for images; the choice comes back to onActivityResult as request 2.
	 */
	private void selectQRCode()
	{
		Intent i = new Intent(Intent.ACTION_PICK,null);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(i, 2);
	}
	
	/** 
	 * 根据传进来的文件路径获取字节数组 
	 */ 
	public static byte[] getBytesFromFile(String filepath) 
	{ 
	    byte[] ret = null; 
	    try { 
	        File file = new File(filepath); 
	        if(file == null) { 
	            return null; 
	        } 
	        if(file.isFile()){
	        	FileInputStream in = new FileInputStream(file); 
		        // available() only sizes the starting buffer; the loop reads until end of stream,
		        // so a larger file is still read in full.
		        int lenth = in.available(); 
		        ByteArrayOutputStream out = new ByteArrayOutputStream(lenth); 
		        // a zero-length buffer would never reach end of stream
		        byte[] b = new byte[lenth > 0 ? lenth : 1024]; 
		        int n; 
		        while ((n = in.read(b)) != -1) { 
		            out.write(b, 0, n); 
		        } 
		        in.close(); 
		        out.close(); 
		        ret = out.toByteArray(); 
	        }
	    } catch (IOException e) { 
	        e.printStackTrace(); 
	    } 
	    return ret; 
	} 
	

	/**
	 * Builds three upload parameters: the encrypted mobile as "phone", the bare file name such as
	 * 1_M.png as "user_img", and the file contents base64-encoded as "base64bytestring".
	 */
	private String UpdatePicPath(){
		
    	ArrayList<PropertyInfo> proInfoList=new ArrayList<PropertyInfo>();	
    	String destination = picType + "_" + Variable.SYS_MOBILE+".png";
    	
        Function function =new Function();
        String filepath = function.getLLHPath()  + "/" + picType + "_" + Variable.SYS_MOBILE+".png";
        PropertyInfo proInfo = new PropertyInfo();
        proInfo.setName("phone");
        String str="";
        try {
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
        proInfo.setValue(str);
        
        proInfoList.add(proInfo);
        
        PropertyInfo proInfo1 = new PropertyInfo();
        proInfo1.setName("user_img");
        proInfo1.setValue(destination);
        proInfoList.add(proInfo1);
        
        PropertyInfo proInfo2 = new PropertyInfo();
        proInfo2.setName("base64bytestring");
        // The bytes come from Util.getBytesFromFile, not the static method in this class, and are
        // read from the path setQRCode just wrote.
        proInfo2.setValue(Base64.encode(Util.getBytesFromFile(filepath)));
        proInfoList.add(proInfo2);
        
    	String jsondata;
    	String name = "/Users/Users.asmx";

    	// With Util.debug set, the upload call is skipped and the same fixed sample reply is
    	// returned.
    	if(Util.debug){
    		jsondata = "{state:1,data:{version:1.0,apppath:'http://ota.mmarket.com:38080/rs/res/client/app/Android/new/MM_online_hd.apk?msisdn=13000000001&flag=1&type=0&ver=MM3.5.0.001.01_CTAndroid_JT&ptype=&pver=&pt=&mt=0&sqid=1356508921769&apn=WIFI&at=3&ct=0&r=www&ip=203.0.113.82&sessionId=SESSION_ID_PLACEHOLDER&deviceid=8020'}}";	

    	}else{
	    	jsondata = Webservice.getInStance().connectLLH(name, "uploadpic",
					proInfoList);	    		
    	}
    	
    	return jsondata;
		
	}
	
	
	/**
	 * Runs the upload off the main thread and only logs the reply; the result changes neither the
	 * views nor qrExist.
	 */
	private void uploadQRCode(){
		
	    new AsyncTask<Void,Void,String>(){
	    	protected void onPreExecute() {
	    		
	    	}
			
			@Override
			protected String doInBackground(Void... params) {
				String data = UpdatePicPath();
				return data;
			}
			
		    protected void onPostExecute(String jsondata) {
		    	
		    	Log.v("state头像", String.valueOf(jsondata));
			}	    	
	    }.execute();

		
	}
	
	
}
