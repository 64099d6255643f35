/*
 * Fragment that fetches a share template (message text, image URL and app link) from a web service
 * keyed by the user's DES-encrypted phone number, shows it, and lets the user send it through
 * ShareSDK platforms or SMS. onCreateView wires the views and starts searchTask, whose background
 * call is PackageParameter; parseSearchDataList then runs on the UI thread and fills tempcontent,
 * appimgpath and apppath. onClick reads those three fields to build the share payload, then
 * addShareTask reports the share to the server with a channel code. A banner ad is added only
 * while Util.ifaddshow is true.
 */
package com.renmefen.llh.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;
import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class InvitaFriendsActivity extends Fragment implements View.OnClickListener {
	private TextView tv_intite_biaoTi,tv_intite_neirong;
	private LinearLayout layout_progress,layout_prompt,lly_invitefriem;
	private RelativeLayout rla_invitefriem,adcontent;
	private Button btn_reload,btn_invite_weixin,btn_invite_xinlang,btn_invite_duanxin,btn_invite_qq;
	private ImageView img_lodfail,img_nodata,img_intite,img_mysheretab;
	private TextView tv_prompt;
	private View view;
	private FinalBitmap fb;
	/**
	 * Written only by parseSearchDataList and read by onClick and addShare; until a successful
	 * load they are null, and Java string concatenation then turns them into the text "null".
	 */
	private String appimgpath,apppath,tempcontent;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			img_mysheretab=(ImageView)getActivity().findViewById(R.id.img_mysheretab);
			img_mysheretab.setBackgroundResource(R.drawable.btn_fxjl);
			img_mysheretab.setOnClickListener(this);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// If a view from an earlier onCreateView is still attached to a parent, it is detached and
		// dropped before a fresh layout is inflated below.
		if (null != view) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (null != parent) {
				parent.removeView(view);
				view = null;
			}
		}
		// Any exception during setup makes this method return null, so the fragment then has no
		// view.
		try {
			view = inflater.inflate(R.layout.invitefriends, container, false);
			rla_invitefriem=(RelativeLayout)view.findViewById(R.id.rla_invitefriem);
			lly_invitefriem=(LinearLayout)view.findViewById(R.id.lly_invitefriem);
			img_intite=(ImageView)view.findViewById(R.id.img_intite);
			tv_intite_neirong=(TextView)view.findViewById(R.id.tv_intite_neirong);
			btn_invite_weixin=(Button)view.findViewById(R.id.btn_invite_weixin);
			btn_invite_xinlang=(Button)view.findViewById(R.id.btn_invite_xinlang);
			btn_invite_duanxin=(Button)view.findViewById(R.id.btn_invite_duanxin);
			btn_invite_qq=(Button)view.findViewById(R.id.btn_invite_qq);
			// ShareSDK is initialised here, before onClick can call ShareSDK.getPlatform.
			ShareSDK.initSDK(getActivity().getApplicationContext());
			btn_invite_weixin.setOnClickListener(this);
			btn_invite_xinlang.setOnClickListener(this);
			btn_invite_duanxin.setOnClickListener(this);
			btn_invite_qq.setOnClickListener(this);
			
			layout_progress=(LinearLayout)view.findViewById(R.id.layout_progress);
			layout_prompt=(LinearLayout)view.findViewById(R.id.layout_prompt);
			img_lodfail=(ImageView)view.findViewById(R.id.img_lodfail);
			img_nodata=(ImageView)view.findViewById(R.id.img_nodata);
			tv_prompt=(TextView)view.findViewById(R.id.tv_prompt);
			btn_reload=(Button)view.findViewById(R.id.btn_reload);
			btn_reload.setOnClickListener(this);
			fb = FinalBitmap.create(getActivity());
			// Started only after fb is created, because parseSearchDataList uses fb to load the
			// template image.
			searchTask();
			if (Util.ifaddshow) {
				adcontent=(RelativeLayout)view.findViewById(R.id.adcontent);
				AdView adv=new AdView(getActivity(),AdSize.BANNER ,"YOUR_AD_APP_ID","YOUR_AD_POS_ID");
				adcontent.addView(adv);
				AdRequest adr=new AdRequest();
				adr.setRefresh(30);
				adr.setShowCloseBtn(true);
				adv.setAdListener(new AdListener() {

					@Override
					public void onNoAd() {

					}

					@Override
					public void onAdReceiv() {

					}

					@Override
					public void onBannerClosed() {
						// Clearing the shared flag means fragments created later skip the banner
						// block above.
						Util.ifaddshow=false;
					}

					@Override
					public void onAdExposure() {
					}

					@Override
					public void onAdClicked() {
					}
				});
				adv.fetchAd(adr);
			}
		} catch (Exception e) {
			return null;
		}
		return view;
	}
	/**
	 * Stores the text under the key "hello"; no code in this class reads the arguments back.
	 */
	static InvitaFriendsActivity newInstance(String text) {
		InvitaFriendsActivity newFragment = new InvitaFriendsActivity();
		// 创建一个Bundle对象
		Bundle bundle = new Bundle();
		// 将传递的参数放入bundle中
		bundle.putString("hello", text);
		// bundle放入fragment生命周期中
		newFragment.setArguments(bundle);
		return newFragment;
	}
	/**=========================查询分享内容=============================================*/
	private void searchTask ()
	{
		// onPreExecute hides the content and shows the spinner; onPostExecute then chooses one of
		// three screens: null response shows the failure prompt, state "1" shows the content,
		// state "4" shows the no-data prompt, and any other state shows the failure prompt. Each
		// prompt screen shows btn_reload, which calls this method again.
		new AsyncTask<Void , Void , String> ()
		{

			@Override
			protected void onPreExecute ()
			{
				layout_progress.setVisibility(View.VISIBLE);
				lly_invitefriem.setVisibility(View.GONE);
				rla_invitefriem.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground (Void ... arg0)
			{
				return PackageParameter();
			}

			@Override
			protected void onPostExecute (String jsondata)
			{
				if(jsondata == null)
				{
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("数据查询失败！");
					tv_prompt.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.VISIBLE);
				}else
				{
					// Parsing runs before the state check, so the template fields and views may
					// already be filled even when the state is not "1". If the JSON cannot be
					// parsed, the bundle has no "state", getString returns null, and the last
					// branch runs.
					Bundle bun = parseSearchDataList ( jsondata  );
					String state = bun.getString ( "state" );
					if ( "1".equals(state) )
					{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lly_invitefriem.setVisibility(View.VISIBLE);
						rla_invitefriem.setVisibility(View.VISIBLE);
					}else if ("4".equals(state)) {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						tv_prompt.setText("暂时没有分享信息！");
						tv_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
					}else
					{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("数据查询失败！");
						tv_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
					}
				}
			}
		}.execute ();
	}
	/**=========================打包查询----请求数据=============================================*/
	private String PackageParameter ()
	{

		ArrayList < PropertyInfo > proInfoList = new ArrayList < PropertyInfo >();
		new PropertyInfo ();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName ( "mobile" );
		// If encryption throws, phone stays null and the "mobile" property is sent with a null
		// value.
		String phone = null;
		try
		{
			phone = DES.encryptDES(Util.phone);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		proInfo.setValue (phone);
		proInfoList.add ( proInfo );
		// Blocking network call; it is safe here only because this method runs inside
		// doInBackground.
		String jsondata = ConnectWebservice2.getInStance ().connectLLH (
				Util.second_level_Share  , Util.third_level_Share   ,Util.queryShareTemp_url
				, proInfoList);
		System.out.print("jsondata===================" + jsondata);
		return jsondata;
	}
	/**=========================解析查询后的返回数据=============================================*/
	private Bundle parseSearchDataList (String jsondata)
	{
		System.out.println("查询分享的图片、内容，下载地址--->"+jsondata);
		Bundle bundle = new Bundle ();
		try 
		{
			JSONObject jsonObject = new JSONObject(jsondata);
			// state is stored before "data" is read, so a failure while reading the array still
			// leaves the state in the bundle.
			bundle.putString ("state", jsonObject.getString ("state"));
			if(jsonObject.has("data"))
			{
				JSONArray jsonarray = jsonObject.getJSONArray ("data");
				// Only the first element is used; an empty array throws, the exception is caught,
				// and a state of "1" then shows the content area without new text or image.
				JSONObject jsonObject2 =jsonarray.getJSONObject (0);
				tempcontent=jsonObject2.getString("tempcontent");
				appimgpath=jsonObject2.getString("appimgpath");
				apppath=jsonObject2.getString("apppath");
				// FinalBitmap loads the image asynchronously into img_intite from the URL in the
				// response.
				fb.display(img_intite, appimgpath);
				tv_intite_neirong.setText(tempcontent+apppath);
			}

		}  catch (Exception e)
		{
			e.printStackTrace();
		}
		return bundle;
	}
	@Override
	public void onClick(View v) {
	    // The payload is built on every click, including reload and the record tab, where it goes
	    // unused; the title link and site link both use apppath.
	    Platform.ShareParams sp = new Platform.ShareParams();  
	    sp.setTitle("");  
	    sp.setTitleUrl(apppath); // 标题的超链接  
	    sp.setText(tempcontent+apppath);  
	    sp.setImageUrl(appimgpath);  
	    sp.setSite("");  
	    sp.setSiteUrl(apppath);  
	    
		
		switch (v.getId()) {
		case R.id.btn_reload:
			searchTask();
			break;
		case R.id.btn_invite_weixin:
			Platform wx = ShareSDK.getPlatform (getActivity(), WechatMoments.NAME);
			wx.share(sp);
			wx.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					System.out.println("arg2.getMessage()---分享失败了--->"+arg2.getMessage());
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					System.out.println("分享成功了");
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					System.out.println("取消分享了");
				}
			});
			// Channel codes sent to the server: "3" WeChat Moments, "2" Sina Weibo, "4" SMS, "1"
			// QQ. The report is sent right after share() returns, whatever the listener later
			// reports.
			addShareTask("3");
			break;
		case R.id.btn_invite_xinlang:
			Platform weibo = ShareSDK.getPlatform(getActivity(),SinaWeibo.NAME);
			weibo.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					System.out.println("arg2.getMessage()---分享失败了--->"+arg2.getMessage());
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					System.out.println("分享成功了");
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					System.out.println("取消分享了");
				}
			});
			weibo.share(sp);
			addShareTask("2");
			break;
		case R.id.btn_invite_duanxin:
			// SMS path bypasses ShareSDK and hands the message plus app link to the system
			// messaging app through the sms_body extra.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("sms_body", tempcontent+apppath); 
			intent.setType("vnd.android-dir/mms-sms");
			startActivity(intent);
			addShareTask("4");
			break;
		case R.id.btn_invite_qq:
			Platform qqsdk = ShareSDK.getPlatform(getActivity(),QQ.NAME);
			qqsdk.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					System.out.println("arg2.getMessage()---分享失败了--->"+arg2.getMessage());
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					System.out.println("分享成功了");
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					System.out.println("取消分享了");
				}
			});
			qqsdk.share(sp);
			addShareTask("1");
			break;
		case R.id.img_mysheretab:
			System.out.println("分享记录");
			// Opens the share history screen; reached from the activity-level tab icon set up in
			// setUserVisibleHint.
			startActivity(new Intent(getActivity(),ShareRecordTabActivity.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reports one completed share in the background; shareway is the channel code chosen in
	 * onClick.
	 */
	private void addShareTask(final String shareway)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{

			}

			@Override
			protected String doInBackground(Void... p1)
			{
				return addShare(shareway);
			}

			@Override
			protected void onPostExecute(String result)
			{
				// 23 stays as the result code when the response is null or empty; a missing state
				// becomes 0. A non-numeric state makes Integer.parseInt throw on the UI thread.
				// Every branch of the switch only hides the spinner.
				int ret = 23;
				if (result != null && !result.equals(""))
				{
					Bundle bundle = praseOrderData(result);
					String strState = bundle.getString("state");
					if (strState == null)
					{
						ret = 0;
					} else
					{
						ret = Integer.parseInt(strState);	
					}
				}
				switch (ret)
				{
					case 1:
						layout_progress.setVisibility(View.GONE);
						break;
					default:
						layout_progress.setVisibility(View.GONE);
						break;
				}
			}	
		}.execute();
	}
	
	/**
	 * Sends three properties: the encrypted phone, the shared text (template plus link) and the
	 * channel code. Unlike PackageParameter, a failed encryption leaves the phone as "" rather
	 * than null.
	 */
	private String addShare (String shareway)
	{
		String jsondata;
		ArrayList < PropertyInfo > proInfoList = new ArrayList < PropertyInfo >();
		PropertyInfo proInfo = new PropertyInfo ();
		proInfo.setName ( "mobile" );
		String encryptedPhone = "";
		try
		{
			encryptedPhone = DES.encryptDES(Util.phone);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		proInfo.setValue (encryptedPhone);
		proInfoList.add(proInfo );

		proInfo = new PropertyInfo();
		proInfo.setName("sharecontent");
		proInfo.setValue(tempcontent+apppath);
		proInfoList.add(proInfo);
		
		proInfo=new PropertyInfo();
		proInfo.setName("shareway");
		proInfo.setValue(shareway);
		proInfoList.add(proInfo);
		// In debug mode no request is made and a canned response with state 1 is returned;
		// org.json accepts its single-quoted keys.
		if (Util.debug)
		{
			jsondata = "{'state':1}";
		}else
		{
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Share, Util.third_level_Share, Util.addShare_url, proInfoList);
		}
		System.out.println("proInfoList========="+proInfoList+"分享结果jsondata----->"+jsondata);
		return jsondata;
	}
	
	/**
	 * Returns an empty bundle when the response is not valid JSON or lacks "state", which the
	 * caller maps to result code 0.
	 */
	private Bundle praseOrderData (String jsondata)
	{
		String state;
		
		Bundle bundle = new Bundle();
		try
		{
			state = new JSONObject(jsondata).getString("state");
			bundle.putString("state", state);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}			
		return bundle;
	}
	
}
