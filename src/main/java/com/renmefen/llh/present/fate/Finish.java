/*
 * Shows the outcome of a gift payment and lets the user go back, open the gift history or share a
 * screenshot. onCreate binds the views and wires three click handlers, then reads the launching
 * intent's extras. The "method" extra picks the ali or wx parser, and each parser turns a result
 * code into a message, making the share button visible only on success. With no extras, or an
 * unknown method, the result text is cleared and sharing is hidden.
 */
package com.renmefen.llh.present.fate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.mine.PresentList;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.sys.Main;

public class Finish extends Activity {
    private LinearLayout llBack;
    private TextView tvTitle;
    private ImageView ivHistory;
    private TextView tvResult;
    private Button btnShare;
    
    /**
     * Resolved from the runtime class, and used as the tag of every AdvLog call in this activity.
     */
    private String TAG = getClass().getSimpleName();
    
    /**
     * Passed unchanged to PubShare as its first argument after the context; what the value selects
     * is decided inside PubShare.
     */
    private String shareType = "17";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.present_fate_finish);
        
        // initial() must run first, because the parsers write to tvResult and btnShare, which stay
        // null until findViewById has bound them.
        initial();
        parseIntentExtras();
    }
    
    private void initial() {
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivHistory = (ImageView) findViewById(R.id.iv_history);
        tvResult = (TextView) findViewById(R.id.tv_result);
        btnShare = (Button) findViewById(R.id.btn_share);
        
        tvTitle.setText(R.string.present);
        
        llBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts Main with extra target "1" rather than simply closing, then finish()
                // removes this screen so it is not returned to.
                Intent intent = new Intent(Finish.this, Main.class); 
                intent.putExtra("target", "1");
                startActivity(intent);
                
                finish();
            }
        });
        
        ivHistory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Finish.this, PresentList.class); 
                startActivity(intent);
            }
        });
        
        btnShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked button view is passed to Util.getScreen, and the path it returns
                // becomes the image argument of PubShare, with an empty string in the slot before
                // it.
                String imgfile = Util.getScreen(v);
                PubShare ps = new PubShare(Finish.this, shareType, getString(R.string.present), "", imgfile);
                // The popup is anchored to the share button, looked up again by id, and placed
                // centered along the bottom with no offset.
                ps.showAtLocation((View) findViewById(R.id.btn_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }
    
    private void parseIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            AdvLog.d(TAG, bundle.getString("method"));
            // TextUtils.equals accepts a null "method" extra, so a bundle that lacks it falls
            // through to the else branch instead of throwing.
            if (TextUtils.equals(bundle.getString("method"), "ali")) {
                parseAliPayResult(bundle);
            } else if (TextUtils.equals(bundle.getString("method"), "wx")) {
                parseWxPayResult(bundle);
            } else {
                tvResult.setText(null);
                btnShare.setVisibility(View.INVISIBLE);
            }
        } else {
            tvResult.setText(null);
            btnShare.setVisibility(View.INVISIBLE);
        }
    }
    
    // alipay callback
    private void parseAliPayResult(Bundle bundle) {
        AdvLog.d(TAG, bundle.getString("resultStatus"));
        // Only "9000" shows the share button. For example, resultStatus "6001" sets the cancel
        // text and hides sharing. A status outside the five listed, including null, touches
        // neither view, so the layout's defaults stay.
        if (TextUtils.equals(bundle.getString("resultStatus"), "9000")) { // Check has been completed
            tvResult.setText(R.string.present_result_ok);
            btnShare.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(bundle.getString("resultStatus"), "8000")) { // Check is in process, need confirm
            tvResult.setText(R.string.present_result_process);
            btnShare.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals(bundle.getString("resultStatus"), "6002")) { // Network error
            tvResult.setText(R.string.present_result_neterror);
            btnShare.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals(bundle.getString("resultStatus"), "6001")) { // Cancel by self
            tvResult.setText(R.string.present_result_cancel);
            btnShare.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals(bundle.getString("resultStatus"), "4000")) { // Other errors
            tvResult.setText(R.string.present_result_fail);
            btnShare.setVisibility(View.INVISIBLE);
        }
    }
    
    // wxpay callback
    private void parseWxPayResult(Bundle bundle) {
        AdvLog.d(TAG, bundle.getString("errCode"));
        // Only errCode "0" shows the share button; any code other than "0", "-1" or "-2",
        // including null, leaves both views as the layout set them.
        if (TextUtils.equals(bundle.getString("errCode"),"0")) { // Success
            tvResult.setText(R.string.present_result_ok);
            btnShare.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(bundle.getString("errCode"),"-1")) { // Error
            tvResult.setText(R.string.present_result_fail);
            btnShare.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals(bundle.getString("errCode"),"-2")) { // User cancels
            tvResult.setText(R.string.present_result_cancel);
            btnShare.setVisibility(View.INVISIBLE);
        }
    }
}
