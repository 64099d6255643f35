/*
 * Hosts five tabs in one content container, each backed by a fragment that is created on first use
 * and tagged "tab" plus its index. Switching tabs runs one transaction that hides every other
 * fragment and shows or adds the chosen one. The launch intent and any later intent pick the
 * starting tab: a phone extra opens tab 2 with fresh arguments, target "1" or "2" opens that tab,
 * and anything else opens tab 0. getInstance returns whichever Main ran onCreate last.
 */
package com.renmefen.llh.sys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.buy.Order;
import com.renmefen.llh.first.FirstMain;
import com.renmefen.llh.group.Product;
import com.renmefen.llh.mine.Mine;
import com.renmefen.llh.present.Present;

/**
 * 主界面：首页、礼包、购买、团购、我的五个选项卡
 * extra target: "1"礼包 "2"购买；phone+source(推送消息)：给该号码购买
 */
public class Main extends FragmentActivity implements View.OnClickListener {

	private static Main instance;

	private View[] tabs = new View[5];
	/**
	 * Index 2 is the buy tab, which has no icon, so icons[2] and iconRes[2] stay null and
	 * setTabState skips them.
	 */
	private ImageView[] icons = new ImageView[5];
	private TextView[] texts = new TextView[5];
	// 选项卡图标：未选中、选中(购买没有图标)
	private int[][] iconRes = {
			{ R.drawable.main_first_ns, R.drawable.main_first_selected },
			{ R.drawable.main_present_ns, R.drawable.main_present_selected }, null,
			{ R.drawable.main_group_ns, R.drawable.main_group_selected },
			{ R.drawable.main_mine_ns, R.drawable.main_mine_selected } };
	private Fragment[] fragments = new Fragment[5];

	public static Main getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main);
		tabs[0] = findViewById(R.id.first_layout);
		tabs[1] = findViewById(R.id.present_layout);
		tabs[2] = findViewById(R.id.buy_layout);
		tabs[3] = findViewById(R.id.group_layout);
		tabs[4] = findViewById(R.id.mine_layout);
		icons[0] = (ImageView) findViewById(R.id.iv_first);
		icons[1] = (ImageView) findViewById(R.id.iv_present);
		icons[3] = (ImageView) findViewById(R.id.iv_group);
		icons[4] = (ImageView) findViewById(R.id.iv_mine);
		texts[0] = (TextView) findViewById(R.id.first_text);
		texts[1] = (TextView) findViewById(R.id.present_text);
		texts[2] = (TextView) findViewById(R.id.buy_text);
		texts[3] = (TextView) findViewById(R.id.group_text);
		texts[4] = (TextView) findViewById(R.id.mine_text);
		for (View tab : tabs) {
			tab.setOnClickListener(this);
		}
		// After recreation the fragment manager has already restored the tab fragments; looking
		// them up by tag keeps setChioceItem from adding duplicates on top of them.
		if (savedInstanceState != null) {
			for (int i = 0; i < fragments.length; i++)
				fragments[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
		}
		readIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new extras rather than the launch ones.
		setIntent(intent);
		readIntent(intent);
	}

	private void readIntent(Intent intent) {
		String target = intent.getStringExtra("target");
		String phone = intent.getStringExtra("phone");
		// A phone extra takes precedence over target, even when target is also present.
		if (phone != null) {
			Bundle args = new Bundle();
			args.putString("phone", phone);
			args.putString("source", intent.getStringExtra("source"));
			setChioceItem(2, args);
		} else if ("1".equals(target)) {
			setChioceItem(1, null);
		} else if ("2".equals(target)) {
			setChioceItem(2, null);
		} else {
			setChioceItem(0, null);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == v)
				setChioceItem(i, null);
		}
	}

	/** 显示第index个选项卡，args不为null时用它新建该选项卡 */
	public void setChioceItem(int index, Bundle args) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Fresh arguments require a new fragment, because setArguments is only allowed before a
		// fragment is attached, so the existing one is removed first.
		if (args != null && fragments[index] != null) {
			ft.remove(fragments[index]);
			fragments[index] = null;
		}
		// Every tab's look is refreshed, so exactly the chosen tab shows as selected.
		for (int i = 0; i < fragments.length; i++) {
			setTabState(i, i == index);
			if (fragments[i] != null && i != index)
				ft.hide(fragments[i]);
		}
		if (fragments[index] == null) {
			fragments[index] = newTab(index);
			if (args != null)
				fragments[index].setArguments(args);
			ft.add(R.id.content, fragments[index], "tab" + index);
		} else {
			ft.show(fragments[index]);
		}
		// Allowing state loss lets the switch go through even after the activity has saved its
		// state, for example when onNewIntent arrives; such a switch can be lost on recreation.
		ft.commitAllowingStateLoss();
	}

	// 选项卡的图标和文字颜色
	private void setTabState(int i, boolean selected) {
		if (icons[i] != null)
			icons[i].setImageResource(iconRes[i][selected ? 1 : 0]);
		// The buy tab uses its own unselected text color; the selected color is the same for all
		// tabs.
		int unchecked = i == 2 ? R.color.sys_tab_buy_unchecked : R.color.pub_sys_tab_unchecked;
		texts[i].setTextColor(getResources().getColor(selected ? R.color.pub_sys_tab_selected : unchecked));
	}

	private Fragment newTab(int index) {
		switch (index) {
		case 1:
			return new Present();
		case 2:
			return new Order();
		case 3:
			return Product.newInstance("Main.");
		case 4:
			return new Mine();
		// Index 0 and any index outside 1 to 4 fall back to the home fragment.
		default:
			return new FirstMain();
		}
	}
}
