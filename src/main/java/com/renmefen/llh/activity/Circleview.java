/*
 * Draws a lottery pointer bitmap rotated by Angel, while a worker thread advances the angle every
 * 50 ms and calls postInvalidate to redraw. The pointer is idle while is_stop is true, so a caller
 * starts it with setStopRoter(false). setStopPlace then turns the prize level in
 * GlobalVariable.itemlevel into a target maxAngel. Angel, maxAngel and is_stop are shared between
 * the UI thread and the worker. Once Angel reaches maxAngel, the worker stops spinning and
 * searchTask_xyjf asks the web service for the user's points. The result is written into
 * LotteryActivity.tv_lottery_xyjf.
 */
package com.renmefen.llh.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.GlobalVariable;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

@SuppressLint({ "DrawAllocation", "ViewConstructor" }) 
public class Circleview extends ImageView implements Runnable{
		// Points parsed from the last reply. If a reply has no "data", the previous value is kept.
		private int userpoint;
		private Bitmap bitmap;
		private boolean is_shoujiang = false; //初始化指针是否显示
		// Starts true, so nothing rotates until setStopRoter(false) is called.
		private boolean is_stop=true;
		float Angel = (float) 0.0;				//指针角度	
		Matrix matrix=new Matrix();				//指针图像表示
		// Zero means no target has been set yet, so the pointer keeps spinning until setStopPlace
		// gives one.
		float maxAngel= (float) 0.0;				//最大的角度
		int screnWidth = 0;						//屏幕宽度
		
		private Handler handler;
		// Volatile so the worker sees the change when onDetachedFromWindow clears it. The run loop
		// exits once this no longer refers to the worker.
		private volatile Thread thread;
		
		@SuppressLint("HandlerLeak")
		public Circleview(Context context, int screnWidth) {
			super(context);
			this.screnWidth = screnWidth;  	// 传入屏幕的宽度
			init();
			handler=new Handler();
			// Starts spinning support as soon as the view is built. onAttachedToWindow only starts
			// another thread if a detach has cleared this one.
			thread = new Thread(this);
			thread.start();
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			thread = null;
			super.onDetachedFromWindow();
		}

		/**
		 * 初始化函数
		 */
		public void init(){
			bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.share_lottery_pointer);//加载指针图片
			is_shoujiang = true;						//show出指针图片
		}
		
		/**
		 * 设置旋转角度
		 * @param f
		 */
		public void setRotate_degree(float f){
			Angel = f;
		}

		/**
		 * 按当前角度绘制指针
		 * @param canvas
		 */
		@Override  
		protected void onDraw(Canvas canvas) { 
			super.onDraw(canvas);
			// Cleared on each draw so the translate and rotate below are not added to the previous
			// frame's transform.
			matrix.reset(); 
			// Colour 0 is fully transparent, so this clears the canvas to transparent.
			canvas.drawColor(0);
			if (is_shoujiang == true) {
				Paint localPaint = new Paint();
				localPaint.setAntiAlias(true);    // 消除锯齿
				localPaint.setFilterBitmap(true); // 对位图进行滤波处理
				System.out.println("screnWidth================"+screnWidth);
				System.out.println("bitmap================"+bitmap.getWidth());
				int Width=(screnWidth/2-bitmap.getWidth()/2);
				System.out.println("Width================"+Width);
				// Places the bitmap roughly at the horizontal centre, shifted left by a dip2px
				// offset from 10, with its top derived from dip2px values of 270 and 20.
				matrix.setTranslate(Width-Util.dip2px(getContext(), 10),DensityUtil.dip2px(getContext(), 270)/2-bitmap.getHeight()+DensityUtil.dip2px(getContext(), 20));//设置位置
				// The rotation is applied in bitmap coordinates before the translation, pivoting
				// at half the width and two thirds of the height.
				matrix.preRotate(Angel,bitmap.getWidth()/2,(bitmap.getHeight()*2/3));//带角度
				canvas.drawBitmap(bitmap, matrix, localPaint);
			}
		}
		
		@Override
		public void run() {
				try {
					// Each pass advances the angle at most once, then sleeps 50 ms. Clearing the
					// thread field ends the loop at its next check.
					while(thread == Thread.currentThread()){
						if(!isStopRoter()){
								if(maxAngel!=0.0){
									// On reaching the target, the worker stops, clears the target
									// so a later spin starts fresh, and queries the points.
									// continue skips the increment for this pass.
									if (Angel >= maxAngel) {
										System.out.println("1---------------------");
										setStopRoter(true);
										maxAngel=0.0f;
										searchTask_xyjf();
										continue;
									}
								}
								// Steps are 15 degrees while more than a turn remains and 10 in
								// the last turn; with no target the difference is negative, so
								// steps stay at 10. Example: from 0 toward 1080, Angel reaches 735
								// by steps of 15, then 1085 by steps of 10, and stops on the next
								// pass.
								if (maxAngel - Angel < 360) {
									setRotate_degree(Angel=Angel+10);
								} else {
									setRotate_degree(Angel=Angel+15);
								}
							postInvalidate();
						}
				        Thread.sleep(50);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					handler=new Handler(){
						@Override
						public void handleMessage(Message msg) {
							String is_shoujiang=msg.obj.toString();
							System.out.println("3---------------------"+is_shoujiang);
							if (is_shoujiang!=null&&is_shoujiang.equals("ok")) {
								searchTask_xyjf();
							}
						}
					};
				}
		}
		
		/**
		 * 停止时候预先知道中奖的角度
		 * 按中奖等级把转盘分为六等分：
		 * 等级1 ---------0.0
		 * 等级2 ---------60.0
		 * 等级3 ---------120.0
		 * 等级4 ---------180.0
		 * 等级5 ---------240.0
		 * 等级6 ---------300.0
		 */
		public void setStopPlace(){
				getRoterByPlace();			
		}
		
		/**
		 * 根据中奖的等级决定在哪个位置停下来
		 */
		private void getRoterByPlace() {
			System.out.println("GlobalVariable.itemlevel--->" + GlobalVariable.itemlevel);
			if (GlobalVariable.itemlevel == 1) {
				GlobalVariable.zhongJiangJiaoDu = 0.0f;
				GlobalVariable.jiaoDu = GlobalVariable.zhongJiangJiaoDu;
			} else if (GlobalVariable.itemlevel == 2) {
				GlobalVariable.zhongJiangJiaoDu = 60.0f;
				GlobalVariable.jiaoDu = GlobalVariable.zhongJiangJiaoDu;
			} else if (GlobalVariable.itemlevel == 3) {
				GlobalVariable.zhongJiangJiaoDu = 120.0f;
				GlobalVariable.jiaoDu = GlobalVariable.zhongJiangJiaoDu;
			} else if (GlobalVariable.itemlevel == 4) {
				GlobalVariable.zhongJiangJiaoDu = 180.0f;
				GlobalVariable.jiaoDu = GlobalVariable.zhongJiangJiaoDu;
			} else if (GlobalVariable.itemlevel == 5) {
				GlobalVariable.zhongJiangJiaoDu = 240.0f;
				GlobalVariable.jiaoDu = GlobalVariable.zhongJiangJiaoDu;
			} else if (GlobalVariable.itemlevel == 6) {
				GlobalVariable.zhongJiangJiaoDu = 300.0f;
				GlobalVariable.jiaoDu = GlobalVariable.zhongJiangJiaoDu;
			}
			// Aims for the target within the current turn plus three more turns. Example: with
			// Angel 400 and level 3, the current angle is 40 and the target is 120, so difRoter is
			// -80. maxAngel becomes 400 + 1080 + 80 = 1560, and 1560 mod 360 = 120. A level
			// outside 1 to 6 leaves jiaoDu at its previous value.
			float currentRoter = getCurrentRoter();
			float difRoter = currentRoter - GlobalVariable.jiaoDu;
			maxAngel = Angel + (float) (720f + 360f - difRoter);
			System.out.println("GlobalVariable.jiaoDu--->"+GlobalVariable.jiaoDu);
		}
		
		/**
		 * 获得当前的角度
		 * @return
		 */
		private float getCurrentRoter(){				
				float current_delrotes=0.0f;
				// The int cast applies to Angel before the division, so for 1085 this gives 3
				// whole turns and a remainder of 5.
				int time=(int) Angel/360;			// 已旋转的整圈数
				if(time==0){
					current_delrotes=Angel;
				}else{
					int current_delrotes_half=time*360;
					current_delrotes=Angel-current_delrotes_half;
				}
				return current_delrotes;
		}
		
		/**
		 * 设置是否停止
		 * @param isBoolean
		 */
		public void setStopRoter(boolean isBoolean){
			is_stop=isBoolean;
		}
		
		/**
		 * 获得是否已停止
		 * @return
		 */
		public boolean isStopRoter(){
			return is_stop;
		}
		
		/*	指针停止后 向服务器查询用户积分
		 * 只提交手机号到服务器端
		 */
		private void searchTask_xyjf() {
			new AsyncTask<Void, Void, String>() {
				protected void onPreExecute(){
				}
				@Override
				protected String doInBackground(Void... params) {
					String jsondata = PackageParameter_xyjf();
					return jsondata;
				}
				// Runs on the UI thread. A failed parse leaves "state" unset, so the comparison
				// below is false and the label is not touched.
				protected void onPostExecute(String jsondata) {
					if (jsondata != null) {
						Bundle searchDataList = parseSearchDataList_xyjf(jsondata);
						String state = searchDataList.getString("state");
						System.out.println("state=================" + state);
						if ("1".equals(state)) {
							LotteryActivity.tv_lottery_xyjf.setText(new StringBuilder(String.valueOf(userpoint)).append("积分").toString());
						}
					}
				}
			}.execute();
		}

		/*	组织提交的请求参数
		 */
		private String PackageParameter_xyjf() {
			ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
			PropertyInfo proInfo = new PropertyInfo();
			proInfo = new PropertyInfo();
			proInfo.setName("mobile");
			String encryptDES = null;
			try {
				// If encryption throws, the request is still sent with a null mobile value.
				encryptDES = DES.encryptDES(Util.phone);
			} catch (Exception e) {
				e.printStackTrace();
			}
			proInfo.setValue(encryptDES);
			proInfoList.add(proInfo);
			String jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Users, Util.third_level_Users,
					Util.QueryUserPoint_url, proInfoList);
			System.out.println("jsondata-------------------"+jsondata);
			return jsondata;
		}

		/* 解析jsondata
		 */
		private Bundle parseSearchDataList_xyjf(String jsondata) {
			Bundle bundle=new Bundle();
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				bundle.putString("state", jsonObject.getString("state"));
				if (jsonObject.has("data")) {
					JSONObject jsonArray_data = jsonObject.getJSONObject("data");
					userpoint=Integer.parseInt(jsonArray_data.getString("userpoint"));
				}
				System.out.println("userpoint-------------------"+userpoint);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bundle;
		}
}
