/*
 * Lets a logged-in user choose a recipient mobile number and a holiday, then passes both to the
 * Select activity. The user's number comes from Config on create and on each resume. The holiday
 * list is fetched through a SOAP call with that number DES-encrypted, parsed into maps, and shown
 * in a grid whose adapter reads the shared holidays list. The recipient can be typed or picked
 * from contacts, and both paths end in the text watcher, which resets receiver and keeps only a
 * valid number. Choosing a holiday records its id and a density-specific picture name, and starts
 * caching that picture in the background.
 */
package com.renmefen.llh.present.holiday;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.CustomGridView;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Function;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Holiday extends Fragment {
	private String TAG = getClass().getSimpleName();
	/**
	 * Exact length a recipient number must have. The too-long check in the watcher uses a literal
	 * 11 instead.
	 */
	private final int MOBILE_NUM_LENGTH = 11;
	private View view;
	private EditText etPhone;
	private ImageView ivContact;
	private CustomGridView gvHolidays;
	private Button btnConfirm;
	private String user = "";
	/**
	 * Holds the recipient only while the field contains a valid number; otherwise it stays "".
	 */
	private String receiver = "";
	/**
	 * Picks which picture key is used. For example, a scale of 1.5 truncates to 1, and 2.75
	 * truncates to 2.
	 */
	private int density = 0;
	
	/**
	 * Shared by the parser, the adapter and the selection code. If it is still empty, onResume
	 * queries again.
	 */
	private List<Map<String, String>> holidays = new ArrayList<Map<String, String>>();
	private DataAdapter adapter = new DataAdapter();
	/**
	 * Both stay null until a grid item is clicked, or until confirm falls back to the first
	 * holiday.
	 */
	private String holidayId = null;
	private String holidayPic = null;
	/**
	 * Non-null only while the loading dialog is showing.
	 */
	private Dialog dialog = null;
	
	private Config config = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.present_holiday_main, container, false);
		
		initial();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-read on every resume so the query below uses whatever number Config currently holds.
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;
		
		// Once the list has data it is not fetched again. A failed or empty response leaves the
		// list empty, so the next resume retries.
		if(holidays.size() == 0){
			queryHolidayTask();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so every RESULT_OK arriving here is read as a contact
		// pick.
		if(Activity.RESULT_OK == resultCode){
			Uri uri = data.getData();
			ContentResolver cr = getActivity().getContentResolver();
			Cursor cursor = cr.query(uri, null, null, null, null);
			cursor.moveToFirst();
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = " + contactId, null, null);
			// Each phone row overwrites receiver, so a contact with several numbers yields the
			// last row returned.
			while(phones.moveToNext()){
				receiver = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			// Non-digits are stripped, e.g. "(012) 345-6789" becomes "0123456789". setText then
			// fires the text watcher, which clears receiver and restores it only if the digits
			// form a valid number.
			receiver = receiver.replaceAll("[^0-9]", "");
			etPhone.setText(receiver);
			if(!TextUtils.isEmpty(etPhone.getText())){
				etPhone.setSelection(etPhone.getText().length());
			}
			
			phones.close();
			cursor.close();
		}
	}
	
	private void initial(){
		etPhone = (EditText)view.findViewById(R.id.et_phone);
		ivContact = (ImageView)view.findViewById(R.id.iv_contact);
		gvHolidays = (CustomGridView)view.findViewById(R.id.gv_holidays);
		btnConfirm = (Button)view.findViewById(R.id.btn_confirm);
		
		config = new Config(getActivity());
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;
		
		gvHolidays.setAdapter(adapter);
		// Integer part of the display density scale factor
		density = (int) getResources().getDisplayMetrics().density;
		
		ivContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// Request code 0 is not inspected in onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
		
		etPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// receiver is set only by an 11-digit number that matches the pattern; shorter or
				// invalid input clears it.
				receiver = "";
				// Only an input of exactly 11 characters is tested against the pattern. A valid
				// number equal to the user's own is still kept in receiver with a warning, and
				// confirm rejects it later. Shorter input is silent, and longer input gets its own
				// warning.
				if(s.length() == MOBILE_NUM_LENGTH){
					if(Util.isRegular(s.toString(), "^1(3[0-9]|4[5-9]|5[0-35-9]|7[0-9]|8[0-9])\\d{8}$")){
						receiver = s.toString();
						if(TextUtils.equals(user, receiver)){
							Toast.makeText(getActivity(), getString(R.string.present_user_eq_receiver), Toast.LENGTH_SHORT).show();
						}
					}
					else{
						Toast.makeText(getActivity(), getString(R.string.buy_order_phone_invalid), Toast.LENGTH_SHORT).show();
					}
				}
				else if(s.length() > 11){
					Toast.makeText(getActivity(), getString(R.string.buy_order_phone_exceed), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		gvHolidays.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridView gv = (GridView) parent;
				// Moves the highlight by updating the adapter's selected position and redrawing
				// the grid.
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				
				Map<String, String> map = (Map<String, String>) gv.getItemAtPosition(position);
				holidayId = map.get("holiday_id");
				// Density 2 uses holiday_pic2, 3 or more uses holiday_pic3, and 0 or 1 uses
				// holiday_pic. setDefaultHoliday repeats this same choice.
				if(density == 2){
					holidayPic = map.get("holiday_pic2");
				}
				else if(density >= 3){
					holidayPic = map.get("holiday_pic3");
				}
				else{
					holidayPic = map.get("holiday_pic");
				}
				AdvLog.d(TAG, "Selected holiday id: " + holidayId + ", density: " + density + ", pic name: " + holidayPic);
				
				// Starts caching the picture; confirm does not wait for the download to finish.
				prepareBackground(holidayPic);
			}
		});
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: logged in, recipient set, recipient differs from the user,
				// then holiday chosen.
				if(TextUtils.isEmpty(user)){
					Toast.makeText(getActivity(), getString(R.string.present_not_login), Toast.LENGTH_SHORT).show();
				}
				else if(TextUtils.isEmpty(receiver)){
					Toast.makeText(getActivity(), getString(R.string.present_receiver_unselected), Toast.LENGTH_SHORT).show();
				}
				else if(TextUtils.equals(user, receiver)){
					Toast.makeText(getActivity(), getString(R.string.present_user_eq_receiver), Toast.LENGTH_SHORT).show();
				}
				else if(TextUtils.isEmpty(holidayId)){
					// With no holiday clicked, the first item is used, which matches the adapter
					// highlighting position 0 by default. With an empty list the tap does nothing.
					if(!holidays.isEmpty()){
						setDefaultHoliday(0);
						startPresentSelect();
					}
				}
				else{
					startPresentSelect();
				}
			}
		});
	}
	
	/**
	 * Builds and shows the dialog only when none is showing. hideDialog clears the reference so
	 * the next call builds a fresh one.
	 */
	private void showDialog(){
		if(dialog == null){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.pub_page_loading, null);
    		dialog = new Dialog(getActivity(), R.style.transparent_loading);
    		dialog.setContentView(view);
            dialog.show();
		}
	}
	
	private void hideDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Runs on the background thread. It sends the encrypted number as the "mobile" property of
	 * holidayquery and returns the raw JSON string. If encryption throws, the value stays null and
	 * the request is still sent.
	 */
	private String queryHoliday(String phone){
		// 接口名称
		String method = "holidayquery";
		String url = "/interfacetwo/giftpacks.asmx";
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		String encrypted = null;
		
		propInfo.setName("mobile");
		try {
			encrypted = DES.encryptDES(phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);
		
		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		
		String jsondata = Webservice.getInStance().connectLLH( url, method, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}
	
	private void queryHolidayTask(){
		// Skipped when both numbers are empty; the user's number is preferred over receiver.
		if (!TextUtils.isEmpty(user) || !TextUtils.isEmpty(receiver)) {
			new AsyncTask<Void, Void, String>() {

				protected void onPreExecute() {
					showDialog();
				}

				@Override
				protected String doInBackground(Void... params) {
					String jsondata = null;
					if(!TextUtils.isEmpty(user)){
						jsondata = queryHoliday(user);
					}
					else if(!TextUtils.isEmpty(receiver)){
						jsondata = queryHoliday(receiver);
					}
					return jsondata;
				}

				// Runs on the UI thread and dismisses the dialog before applying the data, whether
				// or not the call succeeded.
				protected void onPostExecute(String jsondata) {
					hideDialog();
					setHolidayData(jsondata);
					
				}
			}.execute();
		}
	}
	
	private void setHolidayData(String jsondata){
		// The response is parsed only when Util.getJsonState returns 1; otherwise the current list
		// is kept.
		if(Util.getJsonState(jsondata) == 1){
			parseHolidayJson(jsondata);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void parseHolidayJson(String jsondata){
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			if(jsonObject.has("data")){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				String holiday_id, holiday_name, holiday_date, holiday_pic, holiday_pic2, holiday_pic3;
				JSONObject item;
				// The list is cleared only when a data array is present. getString throws if any
				// of the six keys is missing, which ends the loop with the earlier items already
				// added.
				holidays.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					item = jsonArray.getJSONObject(i);
					holiday_id = item.getString("holiday_id");
					holiday_name = item.getString("holiday_name");
					holiday_date = item.getString("holiday_date");
					holiday_pic = item.getString("holiday_pic");
					holiday_pic2 = item.getString("holiday_pic2");
					holiday_pic3 = item.getString("holiday_pic3");
					
					Map<String, String> map = new HashMap<String, String>();
					// A literal "null" string is stored as "", so these keys never hold "null".
					holiday_id = (holiday_id != null && !holiday_id.equals("null")) ? holiday_id : "";
					map.put("holiday_id", holiday_id);
					holiday_name = (holiday_name != null && !holiday_name.equals("null")) ? holiday_name : "";
					map.put("holiday_name", holiday_name);
					holiday_date = (holiday_date != null && !holiday_date.equals("null")) ? holiday_date : "";
					map.put("holiday_date", holiday_date);
					holiday_pic = (holiday_pic != null && !holiday_pic.equals("null")) ? holiday_pic : "";
					map.put("holiday_pic", holiday_pic);
					holiday_pic2 = (holiday_pic2 != null && !holiday_pic2.equals("null")) ? holiday_pic2 : "";
					map.put("holiday_pic2", holiday_pic2);
					holiday_pic3 = (holiday_pic3 != null && !holiday_pic3.equals("null")) ? holiday_pic3 : "";
					map.put("holiday_pic3", holiday_pic3);
					
					holidays.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	class DataAdapter extends BaseAdapter {
		/**
		 * Starts at 0, so the first cell is highlighted before any click.
		 */
		private int selectedPosition = 0;
		
		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return (holidays != null) ? holidays.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (holidays != null) ? holidays.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused through the ViewHolder tag. The background is set
			// on every bind because a recycled view keeps its previous one.
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.present_holiday_item, parent, false);
				holder.tvHolidayName = (TextView) convertView.findViewById(R.id.tv_holiday_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> item = holidays.get(position);
			holder.tvHolidayName.setText(item.get("holiday_name"));
			if (position == selectedPosition) {
				convertView.setBackgroundResource(R.drawable.holiday_selected_bg);
			} else {
				convertView.setBackgroundResource(R.drawable.holiday_normal_bg);
			}
			return convertView;
		}

		class ViewHolder {
			private TextView tvHolidayName;
		}
	}
	
	/**
	 * Fills holidayId and holidayPic from the item at location using the same density rule as a
	 * click. It does not move the highlight or start the picture download.
	 */
	private void setDefaultHoliday(int location){
		Map<String, String> map = holidays.get(location);
		holidayId = map.get("holiday_id");
		if(density == 2){
			holidayPic = map.get("holiday_pic2");
		}
		else if(density >= 3){
			holidayPic = map.get("holiday_pic3");
		}
		else{
			holidayPic = map.get("holiday_pic");
		}
		AdvLog.d(TAG, "Default holiday id: " + holidayId + ", density: " + density + ", pic name: " + holidayPic);
	}
	
	/**
	 * Takes the text after the last "/" as the file name, e.g. "a/b/c.png" gives "c.png". A null
	 * url or one without "/" does nothing. An image is downloaded into the folder given by
	 * Function only when no file of that name exists there, and the callbacks only log the
	 * outcome.
	 */
	private void prepareBackground(String url){
		String filename = null;
		if(url != null){
			if(url.lastIndexOf("/") != -1){
				filename = url.substring(url.lastIndexOf("/") + 1, url.length());
			}
		}
		
		if(filename != null && Util.IsImage(filename)){
			Function fuc = new Function();
			fuc.initFile();
			String path = fuc.getLLHPath() + "/" + filename;
			File file = new File(path);
			if(!file.exists()){
				FinalHttp fh = new FinalHttp();
				fh.download(url, path, new AjaxCallBack<File>() {

					@Override
					public void onStart() {
						super.onStart();
						
					}

					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(File t) {
						super.onSuccess(t);
						
						AdvLog.d(TAG, "Download remote image success: " + url);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						
						AdvLog.d(TAG, "Download remote image fail: " + url);
					}
				});
			}
		}
	}
	
	/**
	 * holidayPic is sent as the same value prepareBackground received as a url, not as the local
	 * file path.
	 */
	private void startPresentSelect(){
		Intent intent = new Intent(getActivity(), Select.class);
		intent.putExtra("buyer", user);
		intent.putExtra("receiver", receiver);
		intent.putExtra("holiday_id", holidayId);
		intent.putExtra("holiday_pic", holidayPic);
		startActivity(intent);
	}
}
