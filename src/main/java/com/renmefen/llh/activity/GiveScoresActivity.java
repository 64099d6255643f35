/*
 * A fragment that lets the user give points from their own balance to another mobile number. Each
 * time its view is created it fetches the current balance in the background, switching between the
 * progress, prompt and content layouts. The balance is kept in userpoint and used to check the
 * amount before a give request is sent. Request code 1 returns a picked contact's number into the
 * phone field, and request code 2 refetches the balance. A successful give clears both inputs and
 * fetches the balance again.
 */
package com.renmefen.llh.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 
 * title:赠送积分
 */
public class GiveScoresActivity extends Fragment implements OnClickListener {
	
	/**
	 * Root view kept between onCreateView calls; it is detached from any old parent before a new
	 * layout replaces it.
	 */
	private View view;
	//赠送积分界面标题栏的赠送按钮，赠送积分按钮，现有积分文本，选中的联系人电话控件，赠送积分额控件
	private Button btn_givescores_xztel,btn_givescores_zs;
	private ImageView img_mysheretab;
	private TextView tv_givescores_xyjf;
	private EditText edt_givescores_xztel,edt_givescores_xzjf;
	//除了布局标题之外的全部控件布局，进度条布局，提示文本或者图片布局
	private RelativeLayout rl_all;
	private LinearLayout  layout_progress,layout_prompt;
	//联网失败 要显示的图片，
	private ImageView img_lodfail,img_nodata;
	//联网失败或者获取内容为空（加载无数据）时的提示文本，重新加载按钮
	private TextView tv_prompt;
	private Button btn_reload;
	//要赠送的给谁或者赠送的额度
	private String receiveMobile="",receivePoint="";
	//用户现有积分
	private int userpoint;
	
	/**
	 * When the fragment becomes visible, it takes over the host activity's shared tab image, sets
	 * its drawable and routes its clicks to onClick, which opens ZengSongTab with request code 2.
	 * The host activity must already contain R.id.img_mysheretab.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			img_mysheretab = (ImageView) getActivity().findViewById(R.id.img_mysheretab);
			img_mysheretab.setBackgroundResource(R.drawable.zs);
			img_mysheretab.setOnClickListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A cached view still attached to a parent is removed and dropped; a new view is inflated
		// below in every case.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
				view = null;
			}
		}
		// Any exception while inflating or looking up views makes this method return null, so the
		// fragment shows no view.
		try {
			view = inflater.inflate(R.layout.givescores, container, false);
			
			btn_givescores_xztel = (Button) view.findViewById(R.id.btn_givescores_xztel);
			btn_givescores_zs = (Button) view.findViewById(R.id.btn_givescores_zs);
			tv_givescores_xyjf = (TextView) view.findViewById(R.id.tv_givescores_xyjf);
			edt_givescores_xztel = (EditText) view.findViewById(R.id.edt_givescores_xztel);
			edt_givescores_xzjf = (EditText) view.findViewById(R.id.edt_givescores_xzjf);
			//给赠送积分和选择联系人添加点击事件
			btn_givescores_zs.setOnClickListener(this);
			btn_givescores_xztel.setOnClickListener(this);
			
			rl_all = (RelativeLayout) view.findViewById(R.id.rl_all);
			layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
			layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
			img_lodfail = (ImageView) view.findViewById(R.id.img_lodfail);
			img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
			tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
			btn_reload = (Button) view.findViewById(R.id.btn_reload);
			btn_reload.setOnClickListener(this);
			
			// The balance is fetched again on every view creation, not only the first.
			searchTask_xyjf();
		} catch (Exception e) {
			return null;
		}
		return view;
	}

	/**
	 * Builds the fragment and stores msg in its arguments under the key "hello".
	 */
	static GiveScoresActivity newInstance(String msg) {
		GiveScoresActivity newFragment = new GiveScoresActivity();
		Bundle args = new Bundle();
		args.putString("hello", msg);
		newFragment.setArguments(args);
		return newFragment;
	}
	
	/**
	 * 选择联系人
	 */
	private void startContact() {
		// Opens the system contact picker; the chosen contact comes back to onActivityResult with
		// request code 1.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case 1:
			
			// Only an OK result is handled. The picked contact row is queried and its mobile
			// number has hyphens and spaces removed. For example, "138-0013 8000" splits on "-"
			// into "138" and "0013 8000", which join to "1380013 8000". Splitting that on spaces
			// and joining again gives "13800138000".
			if (resultCode == Activity.RESULT_OK) {
				
				Uri contactData = data.getData();
				Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
				c.moveToFirst();
				// 去掉所选联系人手机号码中的“-”和空格
				String b[] = getContactPhone(c).split("-");
				String tel = "";
				String phone = "";
				for (int i = 0; i < b.length; i++) {
					tel += b[i].trim();
				}
				String d[] = tel.split(" ");
				for (int i = 0; i < d.length; i++) {
					phone += d[i];
				}
				
				edt_givescores_xztel.setText(phone);
			}
			break;
		case 2:
			//从ZengSongTab跳转回来刷新可以赠送积分
			tv_givescores_xyjf.setText("0积分");
			searchTask_xyjf();
			break;
		default:
			break;
		}
	}
	
	private String getContactPhone(Cursor cursor) {
		// If the contact has a phone number, all Phone rows for its id are scanned. The number
		// kept is the last row of type 2, which is Phone.TYPE_MOBILE. The result is an empty
		// string when the contact has no number or no mobile-type row.
		int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		int phoneNum = cursor.getInt(phoneColumn);
		String phoneResult = "";
		if (phoneNum > 0) {
			int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			String contactId = cursor.getString(idColumn);
			Cursor phones = getActivity().getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId,
					null, null);
			if (phones.moveToFirst()) {
				while (!phones.isAfterLast()) {
					int index = phones.getColumnIndex(Phone.NUMBER);
					int typeindex = phones.getColumnIndex(Phone.TYPE);

					int phone_type = phones.getInt(typeindex);
					String phoneNumber = phones.getString(index);
					// 只取手机号码
					switch (phone_type) {
					case 2:
						phoneResult = phoneNumber;
						break;
					}
					phones.moveToNext();
				}
				if (!phones.isClosed()) {
					phones.close();
				}
			}
		}
		return phoneResult;
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_reload:
			searchTask_xyjf();
			break;
		case R.id.btn_givescores_xztel:
			startContact();
			break;
		case R.id.btn_givescores_zs:
			// The trimmed inputs are stored in fields because givePoints reads them later on the
			// background thread.
			receiveMobile = edt_givescores_xztel.getText().toString().trim();
			receivePoint = edt_givescores_xzjf.getText().toString().trim();
			
			// Checks run in this order: recipient present, amount neither empty nor "0", then
			// amount not above the balance. The last comparison uses BigInteger, so a very long
			// amount cannot overflow int. For example, with a balance of 50, an entry of "120" is
			// rejected.
			if(receiveMobile.equals("")){
				Util.showToast(getActivity(), "请填写赠送对象！");
			}else if(receivePoint.equals("")||receivePoint.equals("0")){
				Util.showToast(getActivity(), "赠送积分不能为空或0！");
			}else if(new BigInteger(receivePoint).compareTo(BigInteger.valueOf(userpoint)) > 0){
				Util.showToast(getActivity(), "赠送积分不能超过现有积分！");
			}else{
				//可以赠送积分
				givePointsTask();
			}
			
			break;
		case R.id.img_mysheretab:
			Intent intent = new Intent(getActivity(),ZengSongTab.class);
			startActivityForResult(intent, 2);
			break;
		default:
			break;
		}
	}
	
	/** 查询现有积分 */
	private void searchTask_xyjf() {
		// Hides the content and shows progress, calls the web service off the main thread, then
		// picks a layout on the main thread from the response.
		new AsyncTask<Void, Void, String>() {

			// 加载数据开始
			@Override
			protected void onPreExecute() {
				layout_progress.setVisibility(View.VISIBLE);
				rl_all.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// A null response means the request failed, so the failure image, message and
				// reload button are shown.
				if(jsondata==null){//联网失败
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("获取可以积分失败，请稍后再试！");
					tv_prompt.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.VISIBLE);
				}else{
					
					// Parsing also sets userpoint as a side effect, so the balance text below uses
					// the new value. If parsing fails, the state is null and the failure branch is
					// taken.
					String State = parseSearchDataList_xyjf(jsondata).getString("state");
					if("1".equals(State)){
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						rl_all.setVisibility(View.VISIBLE);
						tv_givescores_xyjf.setText(userpoint+"积分");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("获取可以积分失败，请稍后再试！");
						tv_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
					}
				}
			}
		}.execute();
	}
	
	/** 联网获取现有积分 */
	private String PackageParameter() {
		// Sends the signed-in phone, DES-encrypted, as the "mobile" property and returns the raw
		// response string. If encryption throws, the value sent is null.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = null;
		try {
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		String jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Users,Util.third_level_Users,Util.QueryUserPoint_url,proInfoList);
		
		return jsondata;
	}
	
	/**
	 * Returns a bundle holding "state" and writes userpoint when a "data" object is present.
	 * Without "data", userpoint keeps its previous value. Parse errors are caught, leaving only
	 * the keys stored before the error.
	 */
	private Bundle parseSearchDataList_xyjf(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			bundle.putString("state", jsonObject.getString("state"));
			if(jsonObject.has("data")){
				JSONObject obj = jsonObject.getJSONObject("data");
				userpoint = Integer.parseInt(obj.getString("userpoint"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	
	//开始赠送积分
	private void givePointsTask(){
		
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				layout_progress.setVisibility(View.VISIBLE);
				rl_all.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground(Void... params) {
				
				return givePoints();
			}

			@Override
			protected void onPostExecute(String jsondata) {

				// Maps the response to a numeric state. A null or empty response becomes 23, the
				// network-error case, and a missing state becomes 0, which falls to the default
				// "failed" message. For example, {'state':7} gives 7, the not-a-mobile-user
				// message.
				int state = 0;
				if(jsondata==null||jsondata.equals("")){
					state = 23;//联网出现异常
				}else{
					
					String StrState = prasePackagesData(jsondata).getString("state");
					if(StrState==null){
						state = 0;
					}else{
						state = Integer.parseInt(StrState);
					}
				}
				
				switch (state) {
				case 1:
					// On success the inputs are cleared and the balance is refetched, which shows
					// the progress layout again.
					rl_all.setVisibility(View.VISIBLE);
					edt_givescores_xztel.setText("");
					edt_givescores_xzjf.setText("");
					layout_progress.setVisibility(View.GONE);
					Util.showToast(getActivity(), "赠送成功");
					//赠送成功后重新获取积分
					searchTask_xyjf();
					break;
				case 7:
					rl_all.setVisibility(View.VISIBLE);
					layout_progress.setVisibility(View.GONE);
					Util.showToast(getActivity(), "赠送对象非移动用户");
					break;
				case 8:
					rl_all.setVisibility(View.VISIBLE);
					layout_progress.setVisibility(View.GONE);
					Util.showToast(getActivity(), "赠送对象不存在");
					break;
				case 23:
					rl_all.setVisibility(View.VISIBLE);
					layout_progress.setVisibility(View.GONE);
					Util.showToast(getActivity(), "网络连接异常，请稍后再试");
					break;
				default:
					rl_all.setVisibility(View.VISIBLE);
					layout_progress.setVisibility(View.GONE);
					Util.showToast(getActivity(), "赠送失败");
					break;
				}
			}
		}.execute();
	}
	
	//联网赠送积分
	private String givePoints() {
		// Three properties are built: the sender's encrypted mobile, and the recipient number and
		// amount as plain strings taken from the fields set in onClick.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("receivemobile");
		proInfo1.setValue(receiveMobile);
		proInfoList.add(proInfo1);
		
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("point");
		proInfo2.setValue(receivePoint);
		proInfoList.add(proInfo2);
		
		String jsondata;
		
		// In debug mode a fixed success response is returned without any network call. org.json
		// accepts its single-quoted keys.
		if(Util.debug){
			jsondata = "{'state':1}";
		}else{
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Share,Util.third_level_Share,Util.givePoint_url,proInfoList);
		}
		
		System.out.println("proInfoList=========" + proInfoList + "赠送积分结果jsondata----->"
				+ jsondata);
		return jsondata;
	}
	
	/**
	 * Returns a bundle with only the "state" string. If parsing fails the bundle is empty, so the
	 * caller reads null and treats it as state 0.
	 */
	private Bundle prasePackagesData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
}
