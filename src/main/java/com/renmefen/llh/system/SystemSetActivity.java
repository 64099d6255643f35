/*
 * Shows a settings screen whose two values are stored in the private "SystemSet" preferences and
 * copied into static fields of Util. A toggle decides whether the numeric entry field may open the
 * soft keyboard, and the field's text is saved on every edit. onCreate loads the saved values
 * first. It then binds the views and pushes those values into them, and attaches listeners only
 * after that, so the initial fill writes nothing back.
 */
package com.renmefen.llh.system;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renmefen.llh.R;
import com.renmefen.llh.util.Util;

public class SystemSetActivity extends Activity {

	private ToggleButton btn_slipswitch;
	// 是否开启软件盘
	private boolean ifwarn = false;
	private boolean bolifwarn = false;
	private TextView title_name;
	private LinearLayout ll_back;
	private ImageView imageview_back;
	SharedPreferences sp;

	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private Button btn_reload;
	private ImageView img_load_fail;
	private ImageView img_nodata;
	private EditText et_jjzcontent;
	private LinearLayout ll_content;

	private String EtContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sysset);
		// The preferences must exist before initData reads them, and initData must run before
		// findView puts its values into the views.
		sp = getSharedPreferences("SystemSet", MODE_PRIVATE);
		initData();
		findView();
		setOnclick();
	}

	private void initData() {
		// A stored value takes priority; the current Util value is used only when nothing has been
		// saved yet.
		EtContent = sp.getString("flowwarn", Util.flowwarn);
		bolifwarn = sp.getBoolean("ifwarn", Util.ifwarn);
	}

	private void setOnclick() {
		// 实时监听EditText的内容
		et_jjzcontent.addTextChangedListener(new TextWatcher() {

			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			
			@Override
			public void afterTextChanged(Editable s) {
				// Trimming stores " 500 " as "500". Each change commits synchronously and also
				// updates Util.flowwarn, so the preference and the static field move together.
				String strJJZ = et_jjzcontent.getText().toString().trim();
				SharedPreferences.Editor editor = sp.edit();
				Util.flowwarn = strJJZ;
				editor.putString("flowwarn", strJJZ);
				editor.commit();
			}
		});

		ll_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	private void findView() {
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setFocusable(true);
		title_name.setFocusableInTouchMode(true);
		title_name.requestFocus();
		btn_slipswitch = (ToggleButton) findViewById(R.id.btn_slipswitch);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		title_name.setText("系统设置");
		et_jjzcontent = (EditText) findViewById(R.id.et_jjshuzhi);
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);

		// This runs before the text watcher is attached, so filling the field does not write the
		// preference back. String concatenation turns a null value into the text "null".
		et_jjzcontent.setText(EtContent + "");

		// 初始化上次保存的软键盘是否开启的值
		btn_slipswitch.setChecked(bolifwarn);
		String strbolifwarn = Util.ifwarn + "";
		String strEtContent = Util.flowwarn;
		if (bolifwarn == true) {
			System.out.println("开启软键盘");
			et_jjzcontent.setInputType(InputType.TYPE_CLASS_NUMBER);// 使用TYPE_CLASS_NUMBER
																	// 开启键盘

		} else {
			System.out.println("禁止软键盘");
			et_jjzcontent.setInputType(InputType.TYPE_NULL);// 禁止系统软键盘
		}
		// Registered after setChecked, so restoring the saved state fires nothing. Both branches
		// set the input type and write the same flag to Util.ifwarn and to the stored "ifwarn"
		// key.
		btn_slipswitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ifwarn = true;
					System.out.println("开启软键盘");
					// TYPE_CLASS_NUMBER lets a numeric keyboard open for the field, while
					// TYPE_NULL in the other branch keeps the system keyboard from appearing.
					et_jjzcontent.setInputType(InputType.TYPE_CLASS_NUMBER);// 使用TYPE_CLASS_NUMBER
																			// 开启键盘
					SharedPreferences.Editor editor = sp.edit();
					Util.ifwarn = ifwarn;
					editor.putBoolean("ifwarn", ifwarn);
					editor.commit();
				} else {
					ifwarn = false;
					et_jjzcontent.setInputType(InputType.TYPE_NULL);// 禁止系统软键盘
					// Changing the input type to TYPE_NULL does not close a keyboard that is
					// already showing, so it is hidden through the window token of the focused
					// view.
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus()
							.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					SharedPreferences.Editor editor = sp.edit();
					Util.ifwarn = ifwarn;
					editor.putBoolean("ifwarn", ifwarn);
					editor.commit();
				}
			}
		});

	}

}
