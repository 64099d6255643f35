/*
 * Reuses its parent's points-detail screen, copying Util.phone into Variable.SYS_MOBILE before the
 * parent's onCreate runs.
 */
package com.renmefen.llh.system;

import android.os.Bundle;

import com.renmefen.llh.mine.JiFenDetatilActivity;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.util.Util;

/**
 * 积分明细：即旧版的mine.JiFenDetatilActivity，查询新版登录的手机号
 */
public class JiFengDetatilActivity extends JiFenDetatilActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Variable.SYS_MOBILE = Util.phone;
		super.onCreate(savedInstanceState);
	}
}
