/*
 * Hosts the Product fragment on its own screen by placing a new instance in fl_container;
 * Product's back button closes this activity when it detects that host.
 */
package com.renmefen.llh.group;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.renmefen.llh.R;

public class ProductActivity extends FragmentActivity {
	private Fragment product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlist);
		product = Product.newInstance("ProductActivity.");

		loadFragment(product);
	}
	/**加载fragment*/
	private void loadFragment(Fragment groupp) {
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, groupp).commit();
	}
}
