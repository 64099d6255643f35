/*
 * Stacks a full-size menu view under a full-size main view. showLeftView toggles the menu by
 * sliding the main view right by four fifths of the width, and it mirrors the open flag into the
 * shared Util.blShowMenu. While the menu is open, touches at or to the right of the slid main view
 * are intercepted here, and lifting the finger closes the menu.
 */
package com.renmefen.llh.activity.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renmefen.llh.util.Util;

/**
 * 侧滑菜单：左边是菜单，上面是主界面；showLeftView打开或关闭菜单，菜单打开时点主界面关闭。
 * 菜单打开与否记在Util.blShowMenu，菜单项只在打开时响应
 */
public class SlidingMenu extends FrameLayout {
	private View mLeftView;
	private View mCenterView;
	/**
	 * Changed only by showLeftView, and read by both touch handlers and the animation end action.
	 */
	private boolean isOpen = false;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Resets the shared flag so a newly created menu starts closed.
		Util.blShowMenu = false;
	}

	public void setLeftView(View view) {
		mLeftView = view;
		// The menu stays hidden while closed and is shown only when opening.
		mLeftView.setVisibility(View.INVISIBLE);
		// Index 0 keeps the menu below the centre view whichever setter is called first.
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setCenterView(View view) {
		mCenterView = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 打开或关闭左边菜单，主界面滑开屏幕宽度的4/5(菜单的宽度) */
	public void showLeftView() {
		// The flag flips before the animation starts, so the end action reads the new state.
		isOpen = !isOpen;
		Util.blShowMenu = isOpen;
		// The menu is made visible before the slide so it is revealed as the centre moves away;
		// hiding waits for the closing slide to finish.
		if (isOpen) {
			mLeftView.setVisibility(View.VISIBLE);
		}
		mCenterView.animate().translationX(isOpen ? getWidth() * 4 / 5 : 0)
				.setDuration(300).withEndAction(new Runnable() {
					@Override
					public void run() {
						// The flag is read when the animation ends, so if the menu was reopened
						// mid-slide it stays visible.
						if (!isOpen) {
							mLeftView.setVisibility(View.INVISIBLE);
						}
					}
				});
	}

	// 菜单打开时，点在主界面上的触摸由这里处理
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Example: width 1000, open, centre translated to 800. A touch at x=850 is taken here and
		// closes the menu, while a touch at x=300 passes through to the menu items.
		return isOpen && ev.getX() >= mCenterView.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isOpen) {
			return super.onTouchEvent(event);
		}
		// Every touch is consumed while the menu is open, and only the lift closes it, so one
		// gesture toggles the menu once.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			showLeftView();
		}
		return true;
	}
}
