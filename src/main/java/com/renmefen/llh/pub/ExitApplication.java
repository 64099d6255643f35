/*
 * Process-wide registry of activities: exit finishes each registered activity and empties the
 * list.
 */
package com.renmefen.llh.pub;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

/**
 * 记录一组Activity，exit()时全部关闭(不结束进程)
 */
public class ExitApplication {

	private static ExitApplication instance;
	private List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Created lazily; synchronized so two threads cannot create two instances.
	 */
	public static synchronized ExitApplication getInstance() {
		if (instance == null)
			instance = new ExitApplication();
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		// Cleared so a later exit does not finish the same activities again.
		activities.clear();
	}
}
