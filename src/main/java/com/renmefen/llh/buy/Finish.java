/*
 * Shows the outcome of a payment by reading the launching intent's extras, choosing a result
 * message and deciding whether the share button appears. The "method" extra selects which status
 * key is read: "resultStatus" for "ali" and "errCode" for "wx". Only a success code in either one
 * makes sharing visible. The share type from the extras is kept in a field and later handed to the
 * share popup.
 */
package com.renmefen.llh.buy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.sys.Main;

public class Finish extends Activity {

  private String TAG = getClass().getSimpleName();
  
  private LinearLayout llBack;
  
  private TextView tvTitle;
  
  private ImageView ivHistory;
  private TextView tvResult;
  private TextView tvShare;
  
  /**
   * This default survives only when no extras bundle arrives; with a bundle it is replaced by the
   * "share_type" extra, which is null if that key is missing.
   */
  private String shareType = "1";
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.buy_finish);
    // Views must be bound before the extras are parsed, because parsing writes to tvResult and
    // tvShare.
    initial();
    
    parseIntentExtras();
  }
  
  private void initial(){
    llBack = (LinearLayout)this.findViewById(R.id.ll_back);
    
    tvTitle = (TextView)this.findViewById(R.id.tv_title);
    
    ivHistory = (ImageView)this.findViewById(R.id.iv_history);
    tvResult = (TextView)this.findViewById(R.id.tv_result);
    tvShare = (TextView)this.findViewById(R.id.tv_share);
    
    tvTitle.setText(R.string.buy_finish_title);
    
    // Back opens Main with target "2" and closes this screen, rather than returning to whichever
    // activity started it.
    llBack.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Finish.this, Main.class);
        intent.putExtra("target", "2");
        startActivity(intent);
        Finish.this.finish();
      }
    });
    
    tvShare.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        // The tapped view is captured to an image file, and its path goes to the share popup with
        // the screen title as the text.
        String imgfile = Util.getScreen(v);
        PubShare ps = new PubShare(Finish.this, shareType, Finish.this.getString(R.string.buy_finish_title), "", imgfile);
        ps.showAtLocation((View) Finish.this.findViewById(R.id.tv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
      }
    });

    ivHistory.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Finish.this, History.class);
        startActivity(intent);
      }
    });
  }
  /**
   * A bundle with an unrecognised method, or no bundle at all, clears the result text and hides
   * sharing.
   */
  private void parseIntentExtras(){
    Bundle bundle = this.getIntent().getExtras();
    if(bundle != null){
      shareType = bundle.getString("share_type");
      AdvLog.d(TAG, "Share type: " + shareType + ", pay method: " + bundle.getString("method"));
      if(TextUtils.equals(bundle.getString("method"), "ali")){
        parseAliPayResult(bundle);
      }else if(TextUtils.equals(bundle.getString("method"), "wx")){
        parseWxPayResult(bundle);
      }else{
        tvResult.setText(null);
        tvShare.setVisibility(View.INVISIBLE);
      }
    }else{
      tvResult.setText(null);
      tvShare.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * A code outside the five listed matches no branch, so both views keep their layout state. For
   * example, "9000" shows the ok message and reveals sharing.
   */
  private void parseAliPayResult(Bundle bundle){
    AdvLog.d(TAG, bundle.getString("resultStatus"));
    if(TextUtils.equals(bundle.getString("resultStatus"), "9000")){
      tvResult.setText(R.string.buy_result_ok);
      tvShare.setVisibility(View.VISIBLE);
    }else if(TextUtils.equals(bundle.getString("resultStatus"), "8000")){
      tvResult.setText(R.string.buy_result_process);
      tvShare.setVisibility(View.INVISIBLE);
    }else if(TextUtils.equals(bundle.getString("resultStatus"), "6002")){
      tvResult.setText(R.string.buy_result_neterror);
      tvShare.setVisibility(View.INVISIBLE);
    }else if(TextUtils.equals(bundle.getString("resultStatus"), "6001")){
      tvResult.setText(R.string.buy_result_cancel);
      tvShare.setVisibility(View.INVISIBLE);
    }else if(TextUtils.equals(bundle.getString("resultStatus"), "4000")){
      tvResult.setText(R.string.buy_result_fail);
      tvShare.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * "0" is the only code that reveals sharing, "-1" maps to failure and "-2" to cancel; any other
   * code changes nothing.
   */
  private void parseWxPayResult(Bundle bundle){
    AdvLog.d(TAG, bundle.getString("errCode"));
    if(TextUtils.equals(bundle.getString("errCode"), "0")){
      tvResult.setText(R.string.buy_result_ok);
      tvShare.setVisibility(View.VISIBLE);
    }else if(TextUtils.equals(bundle.getString("errCode"), "-1")){
      tvResult.setText(R.string.buy_result_fail);
      tvShare.setVisibility(View.INVISIBLE);
    }else if(TextUtils.equals(bundle.getString("errCode"), "-2")){
      tvResult.setText(R.string.buy_result_cancel);
      tvShare.setVisibility(View.INVISIBLE);
    }
  }
}
