/*
 * Shows a QR code built from the "appurl" extra of the launching intent: onCreate binds the header
 * views, sets the title, draws the code when the extra is usable, then wires the back row to
 * onBackPressed.
 */
package com.renmefen.llh.erweima;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.renmefen.llh.R;

public class TweCodeActivity extends Activity{
	private LinearLayout ll_back;
	private ImageView imageview_back;
	private TextView title_name;
	private ImageView image_cqr;
	// 已知 二维码内容str
	private String StrAppDownUrl = "http:www.baidu.com";
	// 创建二维码信息类对象
	ErWeiMa erWeiMa = new ErWeiMa();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twe_code);
		// 初始化控件
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("二维码");
		image_cqr = (ImageView) findViewById(R.id.image_view);
		// 得到intent数据
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is missing, and that replaces the field's
			// starting value, so the starting value is never encoded here.
			StrAppDownUrl = intent.getStringExtra("appurl");
			System.out.println("-----接收请求返回的二维码下载地址appurl------" + StrAppDownUrl);
			// Skips null, the empty string and the literal text "null", so the image view keeps
			// whatever its layout gives it.
			if (StrAppDownUrl != null && !StrAppDownUrl.equals("") && !StrAppDownUrl.equals("null")) {
				Bitmap bitmap = null;
				try {
					bitmap = erWeiMa.Create2DCode(StrAppDownUrl);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				// If encoding threw, bitmap is still null here, so the view is left showing no
				// image.
				image_cqr.setImageBitmap(bitmap);
			}
		}
		setOnclick();
	}

	private void setOnclick() {
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
