/*
 * Purchase history screen: a titled page with a back button whose body is the all-orders fragment,
 * created with the argument "History.".
 */
package com.renmefen.llh.buy;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.mine.OrderAll;

/**
 * 购买记录：在fl_container中显示全部订单
 */
public class History extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_history);
		((TextView) findViewById(R.id.tv_title)).setText("购买记录");
		// The back button behaves like the system back key.
		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Only on first creation: after a restore the fragment manager already holds the fragment,
		// and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fl_container, OrderAll.newInstance("History.")).commit();
		}
	}
}
