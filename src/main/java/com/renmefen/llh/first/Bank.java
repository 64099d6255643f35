/*
 * Hosts four swipeable tab pages, for the deposit, fetch, send and receive flows, in a ViewPager
 * under a row of tab labels and a sliding underline image. onCreate copies the stored phone into
 * Variable.SYS_MOBILE and builds the tabs only when that phone is non-empty. InitWidth runs first
 * because the page-change animations use the offsets it computes. Tab taps and swipes both select
 * a page, and MyOnPageChangeListener then recolours the labels, slides the underline from the old
 * tab to the new one and records currIndex. The history icon opens the History screen that matches
 * currIndex.
 */
package com.renmefen.llh.first;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.adapters.MyFragmentPagerAdapter;
import com.renmefen.llh.first.deposit.DepositFlow;
import com.renmefen.llh.first.fetch.FetchFlow;
import com.renmefen.llh.first.receive.ReceiveFlow;
import com.renmefen.llh.first.send.SendFlow;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.ExitApplication;
import com.renmefen.llh.pub.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Bank extends FragmentActivity
{
    private static final String TAG = "CustomerActivity";
    public static Map<String, Boolean> downMap = new HashMap<String, Boolean>();
    public static String appid = ";";
    public static String appname = "";

    // 返回
    private LinearLayout ll_back;
    private ImageView imageview_back;
    private ImageView tvHistory;

    // title
    private TextView tvTitle;

    private TextView tvTabDeposit;
    private TextView tvTabFetch;
    private TextView tvTabSend;
    private TextView tvTabReceive;

    // 下划当前选项栏
    private ImageView ivBottomLine;

    private ViewPager mPager;// 页卡内容
    private ArrayList<Fragment> fragmentsList;// Tab页面列表
    /**
     * Ranges over 0 to 3 in the order deposit, fetch, send, receive. It gives both the underline's
     * start point for the next slide and the History screen that opens.
     */
    private int currIndex = 0;// 当前页卡编号
    private int bottomLineWidth;// 下划栏图片宽度
    /**
     * Left margin that centres the underline inside the first quarter-width tab slot.
     */
    private int offset = 0;// 动画图片偏移量
    /**
     * X positions of tabs 1 to 3, each a multiple of a quarter of the screen width.
     */
    private int position_one;// 页卡切换基准位置
    private int position_two;
    private int position_three;
    private Resources resources;

    public String strPhone;// 手机号码
    public String strFrom = "";// 根据来源判断
    /**
     * Follows the intent's "target" extra, refreshed in every onResume; it keeps its previous
     * value when the extra is absent.
     */
    public int currentItem = 0; // 选择当前的页面

    private String phone = "";
    /**
     * On Create
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.first_bank);
        resources = getResources();

        ExitApplication.getInstance().addActivity(this);

        // 当前登录的手机号
        phone = new Config(this).getStringKey("phone");
        // The static copy is what the history click checks later, at click time.
        Variable.SYS_MOBILE = phone;

        // 判断是否已经登录
        if (!TextUtils.isEmpty(phone))
        {
            // 计算出偏移量
            InitWidth();

            // 初始化视图并设置选项点击事件
            InitTextView();

            // 将页卡加到ViewPager中
            InitViewPager();

            // 单击事件
            setOnclick();
        }
    }

    // 单击事件
    private void setOnclick()
    {
        // 返回
        ll_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // 历史记录
        tvHistory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();

                if (TextUtils.isEmpty(Variable.SYS_MOBILE))
                {
                    Toast.makeText(Bank.this
                            , Bank.this.getString(R.string.login_check)
                            , Toast.LENGTH_SHORT).show();
                } else
                {
                    // Each tab index maps to the History activity in that flow's own package.
                    if (currIndex == 0)
                    {
                        intent.setClass(Bank.this, com.renmefen.llh.first.deposit.History.class);
                    } else if (currIndex == 1)
                    {
                        intent.setClass(Bank.this, com.renmefen.llh.first.fetch.History.class);
                    } else if (currIndex == 2)
                    {
                        intent.setClass(Bank.this, com.renmefen.llh.first.send.History.class);
                    } else if (currIndex == 3)
                    {
                        intent.setClass(Bank.this, com.renmefen.llh.first.receive.History.class);
                    }
                    startActivity(intent);
                }
            }
        });
    }

    // 初始化视图并设置选项点击事件
    private void InitTextView()
    {
        // 返回
        ll_back = (LinearLayout) this.findViewById(R.id.ll_back);
        imageview_back = (ImageView) this.findViewById(R.id.iv_back);
        tvHistory = (ImageView) this.findViewById(R.id.iv_history);

        // 当前类别
        tvTitle = (TextView) this.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.bank);

        tvTabDeposit = (TextView) this.findViewById(R.id.tv_tab_deposit);
        tvTabFetch = (TextView) this.findViewById(R.id.tv_tab_fetch);
        tvTabSend = (TextView) this.findViewById(R.id.tv_tab_send);
        tvTabReceive = (TextView) this.findViewById(R.id.tv_tab_receive);

        // Each label's listener only stores its tab index and asks the pager to switch; colours
        // and the underline change in onPageSelected.
        tvTabDeposit.setOnClickListener(new MyOnClickListener(0));

        tvTabFetch.setOnClickListener(new MyOnClickListener(1));

        tvTabSend.setOnClickListener(new MyOnClickListener(2));

        tvTabReceive.setOnClickListener(new MyOnClickListener(3));

    }

    /**
     * initialized page tabs
     */
    private void InitViewPager()
    {
        mPager = (ViewPager) findViewById(R.id.vPager);
        fragmentsList = new ArrayList<Fragment>();

        getLayoutInflater();

        // The order in this list fixes tab indices 0 to 3 and must match the label listeners, the
        // history mapping and the cases in onPageSelected.
        Fragment depositFragment = DepositFlow.newInstance("Deposit Flow .");
        Fragment FetchFragment = FetchFlow.newInstance("FetchFlow.");
        Fragment SendFragment = SendFlow.newInstance("SendFlow.");
        Fragment receiveFragment = ReceiveFlow.newInstance("ReceiveFlow.");

        fragmentsList.add(depositFragment);
        fragmentsList.add(FetchFragment);
        fragmentsList.add(SendFragment);
        fragmentsList.add(receiveFragment);

        mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
        mPager.setCurrentItem(0);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // This call comes after the listener is attached, so a non-zero "target" passes through
        // onPageSelected and the underline and label colours follow it.
        mPager.setCurrentItem(getIntent().getIntExtra("target", 0));
    }

    /**
     * 计算出偏移量
     */
    private void InitWidth()
    {
        // Example: a 1080 px screen and a 100 px underline give offset (270 - 100) / 2 = 85,
        // position_one 270, position_two 540 and position_three 810.
        ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
        // Expects a fixed pixel width in the layout params; the negative MATCH_PARENT or
        // WRAP_CONTENT codes would give a wrong offset.
        bottomLineWidth = ivBottomLine.getLayoutParams().width;
        Log.d(TAG, "cursor imageview width=" + bottomLineWidth);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        offset = (int) ((screenW / 4.0 - bottomLineWidth) / 2);
        Log.i(TAG, "offset=" + offset);

        position_one = (int) (screenW / 4.0);
        position_two = position_one * 2;
        position_three = position_one * 3;
    }

    // 当Intent之前已存在，则这样设置
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read the new "target" when an existing
        // instance is brought back.
        this.setIntent(intent);
    }

    protected void onResume()
    {
        super.onResume();
        // 取得Intent中的值
        Intent intent = this.getIntent();
        // Only currentItem is updated here; the pager's selected page is not moved.
        currentItem = intent.getIntExtra("target", currentItem);
    }

    /**
     * Tab label click handler bound to one fixed page index.
     */
    public class MyOnClickListener implements View.OnClickListener
    {
        private int index = 0;

        public MyOnClickListener(int position)
        {
            this.index = position;
        }

        public void onClick(View v)
        {
            mPager.setCurrentItem(index);
        }
    };

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
    {
        /**
         * Chooses the slide from the old tab's x position (currIndex) to the new one, greys the
         * old label and highlights the new one. For example, going from tab 0 to tab 2 slides the
         * underline from offset to position_two.
         */
        public void onPageSelected(int position)
        {
            Animation animation = null;
            switch (position)
            {
                case 0:
                    if (currIndex == 1)
                    {
                        animation = new TranslateAnimation(position_one, 0, 0, 0);
                        // 设置颜色
                        tvTabFetch.setTextColor(resources
                                .getColor(R.color.pub_two_txt_unchecked));
                    } else if (currIndex == 2)
                    {
                        animation = new TranslateAnimation(position_two, 0, 0, 0);
                        // 设置颜色
                        tvTabSend.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    } else if (currIndex == 3)
                    {
                        animation = new TranslateAnimation(position_three, 0, 0, 0);
                        // 设置颜色
                        tvTabReceive.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    }
                    tvTabDeposit.setTextColor(resources.getColor(R.color.pub_two_txt_selected));
                    break;
                case 1:
                    if (currIndex == 0)
                    {
                        animation = new TranslateAnimation(offset, position_one, 0, 0);
                        // 设置颜色
                        tvTabDeposit.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    } else if (currIndex == 2)
                    {
                        animation = new TranslateAnimation(position_two, position_one, 0, 0);
                        // 设置颜色
                        tvTabSend.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    } else if (currIndex == 3)
                    {
                        animation = new TranslateAnimation(position_three, position_one, 0, 0);
                        // 设置颜色
                        tvTabReceive.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    }
                    tvTabFetch.setTextColor(resources.getColor(R.color.pub_two_txt_selected));
                    break;
                case 2:
                    if (currIndex == 0)
                    {
                        animation = new TranslateAnimation(offset, position_two, 0, 0);
                        // 设置颜色
                        tvTabDeposit.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    } else if (currIndex == 1)
                    {
                        animation = new TranslateAnimation(position_one, position_two, 0, 0);
                        // 设置颜色
                        tvTabFetch.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    } else if (currIndex == 3)
                    {
                        animation = new TranslateAnimation(position_three, position_two, 0, 0);
                        // 设置颜色
                        tvTabReceive.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    }
                    tvTabSend.setTextColor(resources.getColor(R.color.pub_two_txt_selected));
                    break;
                case 3:
                    if (currIndex == 0)
                    {
                        animation = new TranslateAnimation(offset, position_three, 0, 0);
                        // 设置颜色
                        tvTabDeposit.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    } else if (currIndex == 1)
                    {
                        animation = new TranslateAnimation(position_one, position_three, 0, 0);
                        // 设置颜色
                        tvTabFetch.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    } else if (currIndex == 2)
                    {
                        animation = new TranslateAnimation(position_two, position_three, 0, 0);
                        // 设置颜色
                        tvTabSend.setTextColor(resources.getColor(R.color.pub_two_txt_unchecked));
                    }
                    tvTabReceive.setTextColor(resources.getColor(R.color.pub_two_txt_selected));
                    break;
            }
            // Recorded before the animation starts so that the next selection slides from this
            // tab.
            currIndex = position;
            // A view animation does not move the view, so fill-after keeps the underline drawn at
            // its end position after the 300 ms slide.
            animation.setFillAfter(true);
            animation.setDuration(300);
            ivBottomLine.startAnimation(animation);
        }

        /**
         * The interface requires these callbacks, and the underline only moves on a completed
         * selection, not while dragging.
         */
        @Override
        public void onPageScrollStateChanged(int arg0)
        {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

        }
    }

}
