/*
 * Collects the details of a gift order, lets the user pick one of two payment paths, asks the
 * backend to create the order and hands it to the chosen payment SDK. Extras from the launching
 * intent supply the buyer, receiver, box id, price and size. Confirm runs an AsyncTask that posts
 * these fields over SOAP, with buyer and receiver DES-encrypted, and stores the returned order id,
 * prepay id and notify URL. When the JSON state is 1, payment starts. The AliPay branch pays on a
 * background thread and forwards its result to Finish, while the WXPay branch only sends the
 * request. Two checkboxes are kept mutually exclusive and set payType.
 */
package com.renmefen.llh.present.fate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.mine.PresentList;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.AliPay;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.WXPay;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.LLH;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Pay extends Activity {
    private LinearLayout llBack;
    private TextView tvTitle;
    private EditText etMessage;
    private TextView tvReceiver;
    private TextView tvSize;
    private ImageView ivHistory;
    private CheckBox cbWxPay;
    private CheckBox cbAliPay;
    private Button btnConfirm;
    
    private String TAG = getClass().getSimpleName();
    /**
     * parsePayResult builds an implicit Intent whose action is this string, and the same value is
     * passed to WXPay.genRequest.
     */
    private String target = "com.renmefen.llh.present.fate.Finish";// Used for receiving asynchronous notification
    
    // Params used in query order
    private String payType = "2"; // 2: alipay  3: wxpay
    private String mobile = null;
    private String terminal = null;
    private String boxId = null;
    private String spBillCreateIp = null;
    // Data gotten from backend
    private int state = 0;
    private String orderId = null;
    private String price = null;
    private String prepayId = null;
    private String notifyUrl = null;
    // Other data needed for order
    private String name = null; // Traffic data size
    private String yysType = null; // Operators type name
    
    private boolean wxInstalled = false;
    private boolean wxSdkBeSupported = false;
    private boolean wxTimelineBeSupported = false;
    private Dialog dialog = null;
    
    private AliPay aliPay = null;
    private WXPay wxPay = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.present_fate_pay);
        
        initial();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so that parseIntentExtras, reached through
        // initial(), reads the new extras rather than the ones the activity was created with.
        setIntent(intent);
        
        initial();
    }
    
    private void initial() {
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivHistory = (ImageView) findViewById(R.id.iv_history);
        etMessage = (EditText) findViewById(R.id.et_message);
        tvReceiver = (TextView) findViewById(R.id.tv_receiver);
        tvSize = (TextView) findViewById(R.id.tv_size);
        cbWxPay = (CheckBox) findViewById(R.id.cb_select_wx);
        cbAliPay = (CheckBox) findViewById(R.id.cb_select_ali);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        
        tvTitle.setText(R.string.present);
        
        // On the first call no listeners are attached yet, so these calls only set the boxes,
        // matching payType's initial "2". When called again from onNewIntent, the old listeners
        // fire if a box actually changes state.
        cbWxPay.setChecked (false); // Disable WxPay by default
        cbAliPay.setChecked (true); // Enable AliPay by default
        
        // The address sent as spbill_create_ip comes from Wi-Fi first and falls back to
        // Util.getGprsIp only when that returns null.
        spBillCreateIp = Util.getWifiIp(this);
        if (spBillCreateIp == null) spBillCreateIp = Util.getGprsIp();
        
        llBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        ivHistory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Pay.this, PresentList.class); 
                startActivity(intent);
            }
        });
        
        cbWxPay.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            // Selecting WxPay deselects AliPay
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If wxCheck fails, unchecking the box re-enters this listener with isChecked
                // false, which checks AliPay again. A failed check shows only the first reason
                // that applies: client missing, else SDK unsupported.
                if (isChecked) {
                    if (wxCheck()) {
                        payType = "3";
                        AdvLog.d(TAG, "Current pay type: " + payType);
                        cbAliPay.setChecked(false);
                    } else {
                        cbWxPay.setChecked(false);
                        if (!wxInstalled) {
                            Toast.makeText(Pay.this, getString(R.string.buy_select_info_nowx), Toast.LENGTH_SHORT).show();
                        } else if (!wxSdkBeSupported) {
                            Toast.makeText(Pay.this, getString(R.string.buy_select_info_wxsdkfail), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    cbAliPay.setChecked(true);
                }
            }
        });
        
        cbAliPay.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            // Selecting AliPay deselects WxPay
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    payType = "2";
                    AdvLog.d(TAG, "Current pay type: " + payType);
                    // Unchecking AliPay by hand checks WX, which runs wxCheck. If that check
                    // fails, WX unchecks itself and AliPay is checked again, so one box always
                    // ends up checked.
                    cbWxPay.setChecked(false);
                } else {
                    cbWxPay.setChecked(true);
                }
            }
        });
        
        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                queryOrderTask();
            }
        });
        // Runs last because it writes into etMessage, tvReceiver and tvSize, which are bound
        // above.
        parseIntentExtras();
    }
    
    private void parseIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // Expects the launching intent to carry extras; the bundle is read without a null check.
        mobile = bundle.getString("buyer");
        terminal = bundle.getString("receiver");
        boxId = bundle.getString("box_id");
        // Stored after Util.priceConvert and later passed to AliPay.genRequest as the amount.
        price = Util.priceConvert(bundle.getString("price"));
        name = bundle.getString("flow_name");
        if (!TextUtils.isEmpty(bundle.getString("yys_type"))) {
                 // Codes "1", "2" and "3" map to operator name resources; an empty or other code
                 // leaves yysType as it was.
                 if (bundle.getString("yys_type").equals("1")) yysType = getString(R.string.buy_select_num_yys_cm);
            else if (bundle.getString("yys_type").equals("2")) yysType = getString(R.string.buy_select_num_yys_cu);
            else if (bundle.getString("yys_type").equals("3")) yysType = getString(R.string.buy_select_num_yys_ct);
        }
        
        etMessage.setText(bundle.getString("box_content"));
        tvReceiver.setText(String.format(getString(R.string.present_receiver), terminal));
        tvSize.setText(String.format(getString(R.string.present_size), name));
    }
    
    // *** Query order *** //
    private void showDialog() {
        // The null check means a second call while the dialog is showing creates nothing;
        // hideDialog clears the reference so the next call builds a fresh dialog.
        if (dialog == null) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.pub_page_loading, null);

            dialog = new Dialog(this, R.style.transparent_loading);
            dialog.setContentView(view);
            dialog.show();
        }
    }
    
    private void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    // Pack request data and get order data from backend
    private String queryOrder() {
        // Runs on queryOrderTask's background thread. It sends six properties, in the order
        // mobile, terminal, box_id, pay_type, spbill_create_ip and box_content, to method boxsend
        // and returns the raw JSON string from Webservice.connectLLH.
        String url = "/interfacetwo/giftpacks.asmx";
        String method = "boxsend";
        
        ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
        
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName("mobile");
        // If encryption throws, only a stack trace is printed and secrity keeps its earlier value:
        // null for mobile, and the already-encrypted mobile for terminal.
        String secrity = null;
        try {
            secrity = DES.encryptDES(mobile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        propInfo.setValue(secrity);
        propInfoList.add(propInfo);
        
        propInfo = new PropertyInfo();
        propInfo.setName("terminal");
        try {
            secrity = DES.encryptDES(terminal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        propInfo.setValue(secrity);
        propInfoList.add(propInfo);
        
        PropertyInfo propInfo2 = new PropertyInfo();
        propInfo2.setName("box_id");
        propInfo2.setValue(boxId);
        propInfoList.add(propInfo2);
        
        propInfo2 = new PropertyInfo();
        propInfo2.setName("pay_type");
        propInfo2.setValue(payType);
        propInfoList.add(propInfo2);
        
        propInfo2 = new PropertyInfo();
        propInfo2.setName("spbill_create_ip");
        propInfo2.setValue(spBillCreateIp);
        propInfoList.add(propInfo2);
        
        propInfo2 = new PropertyInfo();
        propInfo2.setName("box_content");
        propInfo2.setValue(etMessage.getText().toString().trim());
        propInfoList.add(propInfo2);
        
        AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
        String jsondata = Webservice.getInStance().connectLLH(url, method, propInfoList);
        AdvLog.d(TAG, "Response json data is " + jsondata);
        return jsondata;
    }
    
    // Query order and pay
    private void queryOrderTask() {
        // onPreExecute and onPostExecute run on the UI thread, so the dialog and the Toast are
        // handled there; only the SOAP call runs in doInBackground.
        AsyncTask<Void, Void, String> queryOrderTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                showDialog();
            }

            @Override
            protected String doInBackground(Void... params) {
                return queryOrder();
            }

            @Override
            protected void onPostExecute(String jsondata) {
                hideDialog();
                
                // setOrderData must come before the check because it overwrites state. payType is
                // read at this moment, so a checkbox change made during the query decides the
                // payment path.
                setOrderData(jsondata);
                AdvLog.d(TAG, "Query order state: " + state);
                if (state == 1) payTask(payType);
            }
        };
        
        queryOrderTask.execute();
    }
    
    // Set data received from backend to fields
    private void setOrderData(String jsondata) {
        // A state of 1 fills the order fields from the JSON; any other state shows a failure
        // Toast, and payment does not start.
        state = Util.getJsonState(jsondata);
        if (state == 1) {
            parseOrderJson(jsondata);
        } else {
            Toast.makeText(Pay.this, getString(R.string.buy_select_info_return_fail), Toast.LENGTH_SHORT).show();
        }
    }
    
    // Parse returned json data
    private void parseOrderJson(String jsondata) {
        // order_id is decrypted in its own try, so a decryption failure only logs and keeps the
        // old orderId. A missing prepay_id or notify_url throws JSONException, which skips the
        // remaining reads. A response without "data" leaves all three fields unchanged.
        if (!TextUtils.isEmpty(jsondata)) {
            try {
                JSONObject jsonObject = new JSONObject(jsondata);
                if (jsonObject.has("data")) {
                    JSONObject itemObject = jsonObject.getJSONObject("data");
                    try {
                        orderId = DES.decryptDES(itemObject.getString("order_id"));
                    } catch (Exception e) {
                        AdvLog.d(TAG, "In parseOrderJson error: " + e.toString());
                    }
                    prepayId = itemObject.getString("prepay_id");
                    notifyUrl = itemObject.getString("notify_url");
                    AdvLog.d(TAG, "Order ID: " + orderId + ", Prepay ID: " + prepayId + ", Notify URL: " + notifyUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    // *** Pay process *** //
    private void payTask(String payType) {
        if (TextUtils.equals(payType, "2")) { // Use alipay to pay
            AsyncTask<Void, Void, String> payTask = new AsyncTask<Void, Void, String>() {
                // Initialized when the task object is built, so it uses yysType and name as they
                // are at that moment; it is passed twice to genRequest.
                String description = yysType+name;
                String payRequest = null;
                
                @Override
                protected void onPreExecute() {
                    // The request is built on the UI thread, pay runs in the background, and
                    // parsing happens back on the UI thread. aliPay is a field so that
                    // parsePayResult can read the parsed status, result and memo.
                    aliPay = AliPay.init();
                    payRequest = aliPay.genRequest(orderId, description, description, price, notifyUrl);
                }

                @Override
                protected String doInBackground(Void... params) {
                    return aliPay.pay(Pay.this, payRequest);
                }

                @Override
                protected void onPostExecute(String response) {
                    aliPay.parseResponse(response);
                    parsePayResult();
                }
            };
            payTask.execute();
        } else if (TextUtils.equals(payType, "3")) { // Use wxpay to pay
            // This branch returns at once; no result is handled here, and a failed argument check
            // is only logged, leaving this screen open.
            wxPay = WXPay.init();
            if (wxPay.genRequest(prepayId, target)) {
                wxPay.pay();
            } else {
                AdvLog.d(TAG, "WX PayReq arguments check fail");
            }
        }
    }
    
    private void parsePayResult() {
        // method "ali" makes Finish route these extras to parseAliPayResult. finish() closes this
        // screen after Finish is started.
        Intent intent = new Intent(target);
        intent.putExtra("method", "ali");
        intent.putExtra("resultStatus", aliPay.getResultStatus());
        intent.putExtra("result", aliPay.getResult());
        intent.putExtra("memo", aliPay.getMemo());
        startActivity(intent);
        
        finish();
    }
    
    // *** For WX pay *** //
    
    private boolean wxCheck() {
        boolean result = true;
        // Check if client is installed or not
        if (LLH.getWxApi().isWXAppInstalled()) wxInstalled = true;
        AdvLog.d(TAG, "WX Client installed: " + wxInstalled);
        
        // Check if client version can support the using SDK version
        if (LLH.getWxApi().isWXAppSupportAPI()) wxSdkBeSupported = true;
        AdvLog.d(TAG, "WX Client support current SDK: " + wxSdkBeSupported);
        
        // Check if client version supports posting to friends timeline
        int wxSdkVersion = LLH.getWxApi().getWXAppSupportAPI();
        // The timeline flag compares the client's supported API level against a fixed threshold;
        // it is only logged and does not affect the returned result.
        if (wxSdkVersion >= 0x21020001) wxTimelineBeSupported = true;
        AdvLog.d(TAG, "WX Client support timeline post: " + wxTimelineBeSupported);
        
        // The result is true only when the client is installed and supports the SDK.
        if (wxInstalled && wxSdkBeSupported) {
            result = true;
        } else {
            result = false;
        }
        // Return result
        return result;
    }
}
