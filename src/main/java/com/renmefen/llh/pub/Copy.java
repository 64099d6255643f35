/*
 * Small screen that copies the contents extra to the clipboard when the copy button is tapped;
 * either button closes it.
 */
package com.renmefen.llh.pub;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.renmefen.llh.R;

/**
 * 复制分享内容(extra contents)到剪贴板
 */
public class Copy extends Activity implements View.OnClickListener {

	private String contents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pub_share_copy);
		contents = getIntent().getStringExtra("contents");
		findViewById(R.id.btn_no).setOnClickListener(this);
		findViewById(R.id.btn_copy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_copy) {
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// A missing extra copies an empty string instead of null.
			cm.setPrimaryClip(ClipData.newPlainText("contents", contents == null ? "" : contents));
			Util.showToastShort(this, "已复制到剪贴板");
		}
		// Runs for both buttons, so btn_no only closes the screen.
		finish();
	}
}
