/*
 * Activity whose only content is a PubShare popup built from its intent extras; it finishes when
 * the popup is dismissed.
 */
package com.renmefen.llh.pub;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 以Activity方式弹出分享窗口(PubShare)，参数：type, title, titlepath, imgfile
 */
public class ShareArea extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// With no extras, the empty bundle yields null for type, title and titlepath, and "" for
		// imgfile.
		if (bundle == null)
			bundle = new Bundle();
		final PubShare ps = new PubShare(this, bundle.getString("type"),
				bundle.getString("title"), bundle.getString("titlepath"),
				bundle.getString("imgfile", ""));
		ps.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				finish();
			}
		});
		final View root = getWindow().getDecorView();
		// Posted so that the popup is shown after the decor view is attached, because showing a
		// PopupWindow directly in onCreate fails without a window token.
		root.post(new Runnable() {
			public void run() {
				ps.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}
}
