/*
 * Binds a list of order rows, each a map of server fields, to list items, and lets the user pay an
 * unfinished order from a dialog. A row's pay button copies that order's fields into shared
 * adapter fields. showPoPuWindow then builds a fresh dialog from those fields, and
 * setEditOnClickListener wires its controls. Confirming runs payOrderTask, which calls orderPay
 * off the UI thread and parses the reply with praseOrderPay. On success it opens the next screen
 * and finishes the host Activity, so the Context passed in must be an Activity.
 */
package com.renmefen.llh.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.activity.purchase.AlipayActivity;
import com.renmefen.llh.activity.purchase.OrderConfirmActivity;
import com.renmefen.llh.activity.purchase.OrderResultActivity;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.system.MyOrderActivity;
import com.renmefen.llh.system.OrderDetailActivity;
import com.renmefen.llh.util.BigDecimalUtil;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class OrderAdapter extends BaseAdapter{

	/**
	 * Backing rows, held by reference rather than copied; a null list gives a count of zero. Each
	 * map is read by keys such as order_id, flow_name, pay_type, yuanprice, jfpoints, pay_status,
	 * order_status and pay_result.
	 */
	private ArrayList<Map<String, String>> mMessageData;
	private Context mContext;
	private TextView item_orderid;
	public Button btn_order_pay;
	private View popupViewPay = null;
	private RadioGroup rg_main;
	private RadioButton rb_huafei, rb_zhifubao;
	/**
	 * Per-dialog state, overwritten each time a row's pay button is clicked and read later by the
	 * dialog and the payment request. Only one order can be in payment at a time.
	 */
	private String Flow_Name, hlId, hlPrice;
	private TextView tv_paytype,payzongjia,popu_flow_name,jifeng_yuer,huafei_yuer,tvqrzf_zzfz;
	private Button pupw_cancel, pupw_sure;
	/**
	 * Balance texts copied from MyOrderActivity's static fields each time the dialog is built and
	 * again on confirm, so they follow that screen's latest values.
	 */
	public static String strShengyuJiFeng, strShengyuHuaFei;
	private String OrderPayType = "0";
	private int intp;
	private Dialog dialog;
	/**
	 * Chosen payment route. "0" means nothing is chosen yet, "2" is set by rb_huafei and "3" by
	 * rb_zhifubao. This value is sent to the server as buyway.
	 */
	private String BuyWay = "0";
	private LinearLayout ll_popu_paytypejifeng, ll_popu_paytypehuafei, ll_popu_paytypezfb;
	/**
	 * Whole-yuan amount used in the dialog texts. It comes from the same conversion as the list's
	 * cash column, so it also drops any fraction.
	 */
	private int Yuanmoney;
	private View  huafei_line;
	private String StrPayyuan = "0";
	private String StrPayjifeng = "0";
	private Dialog progressDialog = null;
	
	public OrderAdapter(Context mContext,
			ArrayList<Map<String, String>> orderDatalist) {
		mMessageData = orderDatalist;
		this.mContext = mContext;
		System.out.println("OrderAdapter---------------->"+String.valueOf(mContext));
	}

	@Override
	public int getCount() {
		return mMessageData != null ? mMessageData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessageData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int flag, View convertView, ViewGroup parent) {
		final Map<String, String> itemMap = mMessageData.get(flag);
		System.out.println("OrderData历史订单---------------->"+mMessageData);
		ViewHolder holder = null;

		// A recycled row reuses the views cached in its ViewHolder tag, so findViewById runs only
		// when a row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.ordermsg_item, null);
			holder.tv_orderid = (TextView) convertView
					.findViewById(R.id.tv_orderid);
			holder.flowname = (TextView) convertView.findViewById(R.id.flowname);
			holder.order_status = (TextView) convertView
					.findViewById(R.id.order_status);
			holder.order_time = (TextView) convertView
					.findViewById(R.id.order_time);
			holder.pay_type = (TextView) convertView.findViewById(R.id.pay_type);
			holder.pay_status = (TextView) convertView
					.findViewById(R.id.pay_status);
			holder.pay_result = (TextView) convertView
					.findViewById(R.id.pay_result);
			holder.pay_price = (TextView) convertView
					.findViewById(R.id.pay_price);
			holder.pay_points = (TextView) convertView
					.findViewById(R.id.pay_points);
			holder.hlPrice = (TextView) convertView
					.findViewById(R.id.payprice);
			
			holder.btn_order_pay = (Button) convertView
					.findViewById(R.id.btn_order_pay);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 订单编号
		if (itemMap != null) {
			String Strorder_id = itemMap.get("order_id");
			if (Strorder_id != null && !Strorder_id.equals("null")
					&& !Strorder_id.equals("")) {
				holder.tv_orderid.setText(Strorder_id);
			} else {
				holder.tv_orderid.setText("");
			}

			// 流量名称
			String Strflowname = itemMap.get("flow_name");
			if (Strflowname != null && !Strflowname.equals("null")
					&& !Strflowname.equals("")) {
				holder.flowname.setText(Strflowname);
			} else {
				holder.flowname.setText("");
			}

			// 订单时间
			String Strorder_time = itemMap.get("order_time");
			if (Strorder_time != null && !Strorder_time.equals("null")
					&& !Strorder_time.equals("")) {
				holder.order_time.setText(Strorder_time);
			} else {
				holder.order_time.setText("");
			}

			// 支付方式 0话费 1积分  2支付宝
			String Strpay_type = itemMap.get("pay_type");
			// Codes 0, 1 and 2 are replaced by display labels; any other code is shown as
			// received.
			if (Strpay_type.equals("0")) {
				Strpay_type = "话费";
			} else if (Strpay_type.equals("1")) {
				Strpay_type = "积分";
			} else if (Strpay_type.equals("2")) {
				Strpay_type = "支付宝";
			}
			if (Strpay_type != null && !Strpay_type.equals("null")
					&& !Strpay_type.equals("")) {
				holder.pay_type.setText(Strpay_type);
			} else {
				holder.pay_type.setText("");
			}
			
			// 支付花费
			int money = 0;
			String StrPayprice = itemMap.get("yuanprice");
			String StrPaypoints = itemMap.get("jfpoints");
			if (StrPayprice != null && !StrPayprice.equals("")
					&& !StrPayprice.equals("null")) {
				// The stored yuanprice goes through BigDecimalUtil.div with 100 and 2, and the int
				// cast then drops the fraction. For example, a result of 10.5 is shown as 10. Both
				// hlPrice and pay_price show this truncated number.
				StrPayprice = String.valueOf(BigDecimalUtil.div(Double.parseDouble(StrPayprice), 100,2));
				money = (int) Float.parseFloat(StrPayprice);
				System.out.println("订单价钱=========="+StrPayprice);
				String StrPay_price = "元:" + money + "积分:" + StrPaypoints;
				holder.hlPrice.setText(StrPay_price);
			} else {
				holder.hlPrice.setText("");
			}
			
			// 支付现金
			if (StrPayprice != null && !StrPayprice.equals("null")
					&& !StrPayprice.equals("")) {
				holder.pay_price.setText(String.valueOf(money));
			} else {
				holder.pay_price.setText("");
			}

			// 支付积分
			if (StrPaypoints != null && !StrPaypoints.equals("null")
					&& !StrPaypoints.equals("")) {
				holder.pay_points.setText(StrPaypoints);
			} else {
				holder.pay_points.setText("");
			}

			// 支付状态 0 未支付  1已支付
			String Strpay_status = itemMap.get("pay_status");
			String Strorder_status = itemMap.get("order_status");
			String Strpay_result = itemMap.get("pay_result");
			// The pay button shows for order status 1 or 2, or for status 5 when pay_result is 0
			// and pay_status is 1. The row click handler below uses the same test to choose
			// OrderConfirmActivity, so the two must be changed together.
			if (Strorder_status.equals("2") || Strorder_status.equals("1") ) {
				holder.btn_order_pay.setVisibility(View.VISIBLE);
			}else if(Strorder_status.equals("5") && Strpay_result.equals("0") && Strpay_status.equals("1")){
				holder.btn_order_pay.setVisibility(View.VISIBLE);
			} else {
				holder.btn_order_pay.setVisibility(View.GONE);
			}
			// 订单状态
			if (Strorder_status.equals("1")) {
				Strorder_status = "已下单";
			} else if (Strorder_status.equals("2")) {
				Strorder_status = "等待确认";
			} else if (Strorder_status.equals("3")) {
				Strorder_status = "等待到款";
			} else if (Strorder_status.equals("4")) {
				Strorder_status = "交易成功";
			} else if (Strorder_status.equals("5")) {
				Strorder_status = "交易未成功";
			} else if (Strorder_status.equals("6")) {
				Strorder_status = "取消";
			}
			if (Strpay_status.equals("0")) {
				Strpay_status = "未支付";
			} else if (Strpay_status.equals("1")) {
				Strpay_status = "已支付";
			}
			if (Strpay_result.equals("0")) {
				Strpay_result = "失败";
			} else if (Strpay_result.equals("1")) {
				Strpay_result = "成功";
			}
			
			if (Strpay_status != null && !Strpay_status.equals("null")
					&& !Strpay_status.equals("")) {
				holder.pay_status.setText(Strpay_status);
			} else {
				holder.pay_status.setText("");
			}
			if (Strpay_result != null && !Strpay_result.equals("null")
					&& !Strpay_result.equals("")) {
				holder.pay_result.setText(Strpay_result);
			} else {
				holder.pay_result.setText("");
			}
			if (Strorder_status != null && !Strorder_status.equals("null")
					&& !Strorder_status.equals("")) {
				holder.order_status.setText(Strorder_status);
			} else {
				holder.order_status.setText("");
			}
		}
		//弹出支付方式框
		holder.btn_order_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("-----------我的订单支付按钮点击事件-------------------------------"+ String.valueOf(mContext));
				// These assignments fill the shared fields that findeditView, the confirm handler
				// and orderPay read later. They must run before showPoPuWindow. For example, 10
				// yuan and jfpoints "200" give hlPrice "10元;200积分".
				intp = flag;
				hlId = itemMap.get("order_id");
				Flow_Name = itemMap.get("flow_name");
				OrderPayType = itemMap.get("pay_type");
				
				StrPayyuan = itemMap.get("yuanprice");
				// StrPayyuan keeps the converted, untruncated value; the confirm handler compares
				// it with the phone-fee balance.
				StrPayyuan = String.valueOf(BigDecimalUtil.div(Double.parseDouble(StrPayyuan), 100,2));
				Yuanmoney = (int) Float.parseFloat(StrPayyuan);
				StrPayjifeng = itemMap.get("jfpoints");
				hlPrice = Yuanmoney + "元" +";"+  StrPayjifeng +"积分";
				showPoPuWindow();
			}
		});
		//点击更多详情
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String Strpay_status = itemMap.get("pay_status");
				String Strorder_status = itemMap.get("order_status");
				String Strpay_result = itemMap.get("pay_result");
				Intent intent = new Intent();
	            // Orders that can still be paid open the confirmation screen with order_from set
	            // to "myorder". Every other order opens the detail screen.
	            if (Strorder_status.equals("2") || Strorder_status.equals("1")) {
	                intent.setClass(mContext, OrderConfirmActivity.class);//去订单确认页面
	                intent.putExtra("order_id", itemMap.get("order_id"));
	                intent.putExtra("order_from", "myorder");
	                mContext.startActivity(intent);
				} else if (Strorder_status.equals("5") && Strpay_result.equals("0")
						&& Strpay_status.equals("1")) {
		            intent.setClass(mContext, OrderConfirmActivity.class);
		            intent.putExtra("order_id", itemMap.get("order_id"));
		            intent.putExtra("order_from", "myorder");
		            mContext.startActivity(intent);
				}else {
					intent.setClass(mContext, OrderDetailActivity.class);//去详情界面
		            intent.putExtra("order_id", itemMap.get("order_id"));
		            mContext.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView pay_price, pay_points, pay_status, pay_result, order_status;
		TextView pay_type, order_time, tv_orderid, flowname,hlPrice;
		Button btn_order_pay;
	}
	//显示支付提示框界面
	private void showPoPuWindow() {
		BuyWay = "0";
		findeditView();
		setEditOnClickListener();
		item_orderid.setText(hlId);
		dialog = new Dialog(mContext, R.style.MyDialog);  
      // 设置对话框的内部界面  
		dialog.setContentView(popupViewPay);  
		dialog.show();  
	}

	private void findeditView() {
		// A new layout is inflated on every call, so the fields below always point at the views of
		// the dialog about to be shown.
		popupViewPay = LayoutInflater.from(mContext).inflate(R.layout.pay_popupwindow, null);
		item_orderid = (TextView) popupViewPay.findViewById(R.id.item_orderid);
		ll_popu_paytypejifeng = (LinearLayout) popupViewPay.findViewById(R.id.ll_popu_paytypejifeng);
		ll_popu_paytypehuafei = (LinearLayout) popupViewPay.findViewById(R.id.ll_popu_paytypehuafei);
		ll_popu_paytypezfb = (LinearLayout) popupViewPay.findViewById(R.id.ll_popu_paytypezfb);
		huafei_line = popupViewPay.findViewById(R.id.huafei_line);
		rb_huafei = (RadioButton) popupViewPay.findViewById(R.id.rb_huafei);
		rb_zhifubao = (RadioButton) popupViewPay.findViewById(R.id.rb_zhifubao);
		item_orderid = (TextView) popupViewPay.findViewById(R.id.item_orderid);
		popu_flow_name = (TextView) popupViewPay.findViewById(R.id.flow_name);
		jifeng_yuer = (TextView) popupViewPay.findViewById(R.id.tvqrzf_jfzfz);
		huafei_yuer = (TextView) popupViewPay.findViewById(R.id.tvqrzf_hfzfz);
		tvqrzf_zzfz=(TextView) popupViewPay.findViewById(R.id.tvqrzf_zzfz);
		tv_paytype=(TextView) popupViewPay.findViewById(R.id.paytype);
		payzongjia = (TextView) popupViewPay.findViewById(R.id.payzongjia);
		pupw_cancel = (Button) popupViewPay.findViewById(R.id.pupw_cancel);
		pupw_sure = (Button) popupViewPay.findViewById(R.id.pupw_sure);
		item_orderid.setText(hlId);
		// Both the flow-name view and the total view get the hlPrice text built in the pay button
		// handler.
		popu_flow_name.setText(hlPrice);
		payzongjia.setText(hlPrice);
		tv_paytype.setText(OrderPayType);
		
		if(!OrderPayType.equals("") || OrderPayType != null || !OrderPayType.equals("null")){
			// The order's pay_type decides which payment sections are visible: "0" shows only the
			// phone-fee section, "1" only the points section and "2" only the Alipay section. Any
			// other value shows all three.
			if(OrderPayType.equals("0")){
				//表示支付方式是话费
				ll_popu_paytypehuafei.setVisibility(View.VISIBLE);
				ll_popu_paytypejifeng.setVisibility(View.GONE);
				ll_popu_paytypezfb.setVisibility(View.GONE);
			}else if(OrderPayType.equals("1")){
				//表示支付方式是积分
				ll_popu_paytypejifeng.setVisibility(View.VISIBLE);
				huafei_line.setVisibility(View.GONE);
				ll_popu_paytypehuafei.setVisibility(View.GONE);
				ll_popu_paytypezfb.setVisibility(View.GONE);
			}else if(OrderPayType.equals("2")){
				//表示支付方式是支付宝  
				ll_popu_paytypejifeng.setVisibility(View.GONE);
				huafei_line.setVisibility(View.GONE);
				ll_popu_paytypehuafei.setVisibility(View.GONE);
				ll_popu_paytypezfb.setVisibility(View.VISIBLE);
			}else{
				ll_popu_paytypejifeng.setVisibility(View.VISIBLE);
				ll_popu_paytypehuafei.setVisibility(View.VISIBLE);
				ll_popu_paytypezfb.setVisibility(View.VISIBLE);
			}
		}
		//剩余积分和话费
        strShengyuJiFeng = MyOrderActivity.strPayJiFengYE;
		strShengyuHuaFei = MyOrderActivity.strPayfeeYE;
		jifeng_yuer.setText(strShengyuJiFeng + "积分");
		huafei_yuer.setText(strShengyuHuaFei + "元");
	}
	
	private void setEditOnClickListener() {
		//确定
		pupw_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tvqrzf_zzfz.getText().toString().trim();
				strShengyuJiFeng = MyOrderActivity.strPayJiFengYE;
				strShengyuHuaFei = MyOrderActivity.strPayfeeYE;
				// With BuyWay "2" the request is sent only if the phone-fee balance is at least
				// the order's converted yuan amount. For example, a balance of 8.0 against 10.5
				// shows the insufficient-fee toast. BuyWay "3" sends the request without a balance
				// check.
				if (BuyWay.equals("0")) {
				   Util.showToast(mContext, "请选择支付方式！");
				}else if (BuyWay.equals("2")) {
					if( Double.parseDouble(strShengyuHuaFei) >=  Double.parseDouble(StrPayyuan)  ){
						payOrderTask(BuyWay);
					}else{
						Util.showToast(mContext, "可用话费不足！");
					}
				} else if (BuyWay.equals("3")) {
		            payOrderTask(BuyWay);
				}
			}
		});
		//取消
		pupw_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		//选择话费
		rb_huafei.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each radio listener clears the other button itself, so only one stays checked
				// and BuyWay matches the last one checked. The unchecked button's listener gets
				// isChecked false and does nothing.
				if (isChecked) {
					rb_huafei.setChecked(true);
					rb_zhifubao.setChecked(false);
					BuyWay = "2";
					tvqrzf_zzfz.setText(Yuanmoney+"元");
				}
			}
		});
		//选择支付宝
		rb_zhifubao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked) {
					rb_zhifubao.setChecked(true);
					rb_huafei.setChecked(false);
					BuyWay = "3";
					tvqrzf_zzfz.setText(Yuanmoney+"元");
				}
			}
		});
	}
	
	/**
	 * Creates and shows the loading dialog only when none is held, so repeated calls don't stack
	 * dialogs. It cannot be cancelled by the user.
	 */
	public void showProgressDialog() {
		if (progressDialog == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View alertdialogView = inflater.inflate(R.layout.loading, null);
			progressDialog = new Dialog(mContext, R.style.dialog);
			progressDialog.setContentView(alertdialogView);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	public void dismissProgressDialog() {
		// Clearing the reference lets the next showProgressDialog build a new dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void payOrderTask(final String buyway) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Disables confirm while the request is running so it cannot be sent twice.
				// onPostExecute turns it back on whatever the outcome.
				pupw_sure.setEnabled(false);
			}
			@Override
			protected String doInBackground(Void... arg0) {
				return orderPay(buyway);
			}
			@Override
			protected void onPostExecute(String jsondata) {
				pupw_sure.setEnabled(true);
				Bundle bundle = null;
				int ret = 0;
				// A null or empty reply is treated as a network failure (code 23). A reply without
				// a state value falls to 0 and so to the generic failure toast. For example,
				// {'state':1} selects case 1.
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;// 网络连接失败，请稍后再试！
				} else {
					bundle = praseOrderPay(jsondata);
					String strState = bundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				case 1:
					// On success, buyway "1" goes to the result screen with the flow name. Any
					// other route opens AlipayActivity with the rurl from the reply, which is null
					// if the reply had no data object. Both paths finish the host Activity.
					if (buyway.equals("1")) {
						Util.showToast(mContext, "支付成功！");
						Intent intent = new Intent();
						intent.setClass(mContext, OrderResultActivity.class);
						intent.putExtra("flow_name", Flow_Name);
						mContext.startActivity(intent);
						((Activity)mContext).finish();
					} else {
						String url = bundle.getString("rurl");
						Intent intent = new Intent();
						intent.setClass(mContext, AlipayActivity.class);
						intent.putExtra("url", url);
						mContext.startActivity(intent);
						//finish掉activity
						((Activity)mContext).finish();
					}
					break;
				case 23:// 网络连接失败，请稍后再试！
					Util.showToast(mContext, "网络连接失败，请稍后再试！");
					((Activity)mContext).finish();
					break;
				default:
					Util.showToast(mContext, "支付失败，请稍后再试！");
					break;
				}
			}
		}.execute();
	}

	private String orderPay(String burway) {
		// Builds the request parameters in order: mobile, order_id, buyway and paycode. mobile is
		// Util.phone encrypted with DES; if encryption throws, the empty initial string is sent
		// instead.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		proInfo = new PropertyInfo();
		proInfo.setName("order_id");
		proInfo.setValue(hlId);
		proInfoList.add(proInfo);
		proInfo = new PropertyInfo();
		proInfo.setName("buyway");
		proInfo.setValue(burway);
		proInfoList.add(proInfo);
		proInfo = new PropertyInfo();
		proInfo.setName("paycode");
		proInfo.setValue("");
		proInfoList.add(proInfo);
		
		String jsondata = null;
		// In debug mode no request is made, and a fixed reply with state 1 is returned so the
		// success path can run.
		if (Util.debug) {
			jsondata = "{'state':1}";// 测试
		} else {
			// The call blocks until the service answers, which is why it runs only from
			// doInBackground.
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Flow, Util.third_level_Flow, Util.orderPackage_url, proInfoList);
		}
		System.out.println("当前订单支付情况proInfoList========="+proInfoList+"当前订单jsondata----->"+jsondata);
		return jsondata;
	}

	private Bundle praseOrderPay(String jsondata) {
		// Returns a Bundle that holds state and, when the reply has a data object, that object's
		// rurl. If parsing fails part-way, whatever keys were already stored are returned, and an
		// empty Bundle leads the caller to code 0.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			String rurl = "0";
			if (jsonObject.has("data")) {
				rurl = jsonObject.getJSONObject("data").getString("rurl");
				bundle.putString("rurl", rurl);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return bundle;
	}
}
