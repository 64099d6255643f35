/*
 * Shows the confirmation after a successful payment, building the message around the flow_name
 * extra sent by OrderPayActivity; the back arrow acts like the Back key.
 */
package com.renmefen.llh.activity.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;

/** 订单结果*/
public class OrderResultActivity extends Activity implements View.OnClickListener{

	private ImageView imageview_back;
	private TextView title_name;
	private TextView tv_state_finish;
	
	private TextView tv_result;
	
	private String flow_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.orderresult);
		
		imageview_back =(ImageView)this.findViewById(R.id.imageview_back);
		imageview_back.setOnClickListener(this);
		
		title_name =(TextView)this.findViewById(R.id.title_name);
		title_name.setText("订单结果");
		
		tv_state_finish = (TextView)this.findViewById(R.id.tv_state_finish);
		
		// Colors the finished-step label to mark the order's current stage.
		tv_state_finish.setTextColor(this.getResources().getColor(R.color.orderstate));
		
		Intent intent = getIntent();
		flow_name=intent.getStringExtra("flow_name");
		
		tv_result = (TextView)this.findViewById(R.id.tv_result);
		// If the flow_name extra is absent, string concatenation inserts the text "null" into the
		// message.
		tv_result.setText("恭喜！成功预定"+flow_name+"套餐，套餐预约在1-10分钟内开通生效，请注意查收您的短信提示，如有疑问请拨打400000000000");
	}
		
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imageview_back:
			this.onBackPressed();
			break;
		}
	}


}
