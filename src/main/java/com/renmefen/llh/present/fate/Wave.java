/*
 * Picks a random receiver number when the phone is shaken and offers it for gifting. The
 * accelerometer listener is registered in onResume and removed in onPause. A shake above the
 * threshold either picks again from the cached fateNumbers or, when none are cached, fetches up to
 * FATE_NUMBER candidates in the background. The pick is stored in receiver and shown masked, and
 * the select button passes it with the logged-in user to Select. user comes from Config's phone
 * key and is also copied into Variable.SYS_MOBILE.
 */
package com.renmefen.llh.present.fate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Wave extends Fragment {
	private String TAG = getClass().getSimpleName();
	/**
	 * Sent as num, the number of candidates requested.
	 */
	private final int FATE_NUMBER = 50;

	private View view;
	private ImageView ivIcon;
	private ImageView ivHint;
	private TextView tvFateNumber;
	private TextView tvFateArea;
	private Button btnSelect;

	private String user = "";
	/**
	 * Stays null until a query succeeds; later shakes reuse it without another request.
	 */
	private String[] fateNumbers = null;
	/**
	 * Set only by displayFateNumber, and null until a number has been shown.
	 */
	private String receiver = null;
	private Dialog dialog = null;
	private Config config = null;
	private SensorManager sensorManager = null;
	private Vibrator vibrator = null;
	private ShakeListener shakeListener = new ShakeListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.present_fate_wave, container, false);
		initial();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so a login made elsewhere takes effect before the next shake.
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;
		regSensor();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregSensor();
	}

	private void initial() {
		tvFateNumber = (TextView) view.findViewById(R.id.tv_fate_number);
		tvFateArea = (TextView) view.findViewById(R.id.tv_fate_area);
		btnSelect = (Button) view.findViewById(R.id.btn_select);
		ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
		ivHint = (ImageView) view.findViewById(R.id.iv_hint);

		tvFateNumber.setVisibility(View.INVISIBLE);
		tvFateArea.setVisibility(View.INVISIBLE);
		btnSelect.setVisibility(View.INVISIBLE);
		ivIcon.setVisibility(View.VISIBLE);

		// config must exist before onResume reads it; onCreateView runs earlier in the fragment
		// lifecycle.
		config = new Config(getActivity());
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;

		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), Select.class);
				intent.putExtra("buyer", user);
				intent.putExtra("receiver", receiver);
				startActivity(intent);
			}
		});

	}

	private void regSensor() {
		// Looked up on each resume; unregSensor uses the sensorManager stored here, so it depends
		// on an earlier onResume.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void unregSensor() {
		sensorManager.unregisterListener(shakeListener);
	}

	private void showDialog() {
		if (dialog == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(getActivity(), R.style.transparent_loading);
			dialog.setContentView(layout);
			dialog.show();
		}
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	// 查询可用的星缘号码
	private String queryFateNumber() {
		// 默认参数
		String url = "/interfacetwo/giftpacks.asmx";
		String method = "fatenumberquery";
		// 添加参数
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String encrypt = null;
		try {
			encrypt = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypt);
		propInfoList.add(propInfo);

		PropertyInfo propInfoTwo = new PropertyInfo();
		propInfoTwo.setName("num");
		// Passed as an int, while the other parameter values are strings.
		propInfoTwo.setValue(FATE_NUMBER);
		propInfoList.add(propInfoTwo);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		// A blocking call, made only from doInBackground.
		String jsondata = Webservice.getInStance().connectLLH(url, method, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}

	private void queryFateNumberTask() {
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(getActivity(), getString(R.string.present_not_login), Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPreExecute() {
					showDialog();// 显示加载中提示框
				}

				@Override
				protected String doInBackground(Void... unused) {
					return queryFateNumber();
				}

				@Override
				protected void onPostExecute(String jsondata) {
					hideDialog();// 隐藏进度框
					parseFateNumberJson(jsondata);// 解析json数据
					displayFateNumber(fateNumbers);
				}
			}.execute();
		}
	}

	private void parseFateNumberJson(String jsondata) {
		// For a state other than 1 or a reply without data, fateNumbers keeps its old value, so
		// the next shake queries again if it was still null.
		if (Util.getJsonState(jsondata) == 1) {
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				if (jsonObject.has("data")) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					// The array is sized from the reply; if a JSONException occurs partway, the
					// later entries stay null.
					fateNumbers = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						fateNumbers[i] = item.getString("fatenumber");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void displayFateNumber(String[] content) {
		// 查询失败或无可用号码时不显示
		if (content == null || content.length == 0) {
			return;
		}
		ivIcon.setVisibility(View.INVISIBLE);
		tvFateNumber.setVisibility(View.VISIBLE);
		btnSelect.setVisibility(View.VISIBLE);

		// With 50 numbers, max is 49 and nextInt(50) yields 0 to 49, so any entry can be picked,
		// including the one shown last time.
		int max = content.length - 1;// 最大
		int min = 0;// 最小
		Random rand = new Random();
		int index = 0;
		// 随机生成min至max的int值
		index = rand.nextInt(max - min + 1) + min;
		receiver = content[index];
		tvFateNumber.setText(hidePhone(receiver));
	}

	private String hidePhone(String phone) {
		if (phone == null) {
			return null;
		} else {
			// Masks the middle four digits: 12345678901 becomes 123XXXX8901, made of the first
			// three characters, then XXXX, then everything from index 7 on.
			return phone.subSequence(0, 3) + "XXXX" + phone.substring(7);
		}
	}

	class ShakeListener implements SensorEventListener {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// 传感器信息改变时执行该方法
			int sensorType = event.sensor.getType();
			float[] values = event.values;
			// 当传感器类型为加速度传感器
			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				// Values are in m/s²; gravity alone gives about 9.8 on one axis, so only a sharp
				// movement passes 17 on any axis.
				if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17)) {
					// The hint switches to the again image on every qualifying shake, including
					// the first.
					ivHint.setImageResource(R.drawable.present_fate_wave_again);
					if (fateNumbers != null) {
						displayFateNumber(fateNumbers);
					} else {
						// Runs when nothing is cached, which covers the first shake and any shake
						// after a failed query; the number appears later in onPostExecute.
						queryFateNumberTask();
					}
					// Vibrates for 500 ms on every qualifying shake, whether or not a number was
					// shown.
					vibrator.vibrate(500);// 震动一段时间
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// 当传感器精度改变时执行该方法
		}
	}
}
