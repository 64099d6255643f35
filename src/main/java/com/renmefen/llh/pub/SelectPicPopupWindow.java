/*
 * Bottom popup with two buttons that both report to a single listener supplied by the caller, who
 * tells them apart by view id. It is translucent and animated, and it dismisses itself when a tap
 * is released above its exitpop_layout panel. The popup only forwards clicks and does not dismiss
 * on a button click, so the listener decides whether to close it.
 */
package com.renmefen.llh.pub;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.renmefen.llh.R;

public class SelectPicPopupWindow extends PopupWindow {

	private Button bt_swcsys, bt_swcaccount;

	private View mMenuView;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.pub_sys_exit, null);
		bt_swcsys = (Button) mMenuView.findViewById(R.id.bt_swcsys);
		bt_swcaccount = (Button) mMenuView.findViewById(R.id.bt_swcaccount);

		// 添加按钮监听
		bt_swcaccount.setOnClickListener(itemsOnClick);
		bt_swcsys.setOnClickListener(itemsOnClick);
		
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// The release position is compared with the panel's top edge, so taps inside the
				// panel never dismiss it. Returning true consumes every touch event.
				int height = mMenuView.findViewById(R.id.exitpop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						SelectPicPopupWindow.this.dismiss();
					}
				}
				return true;
			}
		});

	}

}
