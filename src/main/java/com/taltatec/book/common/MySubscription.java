/*
 * Lets the user choose which content categories they subscribe to, then saves that choice to the
 * server and to a local cache. On start, requestQufenlei runs on a worker thread. It loads every
 * category into mTypeData, loads the user's current subscriptions into mData, marks the matches,
 * and sorts. It then posts message 1 so the main-thread handler can attach the adapter. In the
 * list, tapping a row button only flips that row's state locally. The title submit runs
 * postSubmit, which joins the subscribed codes into one request. Its outcome comes back to the
 * handler as messages 6, 7 or 8. Both network paths store the returned JSON under
 * "cache_file_subscription" and in CurrentState.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订阅
 */
public class MySubscription extends Activity implements View.OnClickListener {

    private Context mContext;
    private ListView mListView;
    /**
     * Raw JSON of the user's subscriptions. It is written by the worker thread and then copied
     * into preferences and CurrentState.
     */
    private String mResult;
    private LinearLayout no_internet;
    private ProgressBar no_internet_img;
    private ImageView no_internet_read;
    /**
     * Every category, in display order. Each map holds C_code (an Integer), C_name and state,
     * where 1 means subscribed and 2 means not. It backs the list and is the only source
     * postSubmit reads.
     */
    private List<Map<String, Object>> mTypeData = new ArrayList<Map<String, Object>>();
    /**
     * Categories the user already has. It is used only to set state 1 on the matching entries of
     * mTypeData.
     */
    private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    /**
     * Scratch map shared by parsing and the fallback path, reassigned before each use.
     */
    private Map<String, Object> map;
    private JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mysubscription);
        mContext = this;

        initFun(getIntent().getExtras());
    }

    private void initFun(Bundle mBundle) {
        no_internet = (LinearLayout) this.findViewById(R.id.no_internet);
        no_internet_read = (ImageView) this.findViewById(R.id.no_internet_read);
        no_internet_img = (ProgressBar) this.findViewById(R.id.no_internet_img);
        mListView = (ListView) this.findViewById(R.id.mListView);
        // When offline, the spinner is swapped for the retry image and no request is made; tapping
        // that image reaches the no_internet_read case below.
        if (!Helper.isOpenNetwork(mContext)) {
            no_internet_img.setVisibility(View.GONE);
            no_internet_read.setVisibility(View.VISIBLE);
        } else {
            requestQufenlei();
        }
    }

    private void postSubmit() {
        // Reset first so a second submit does not append to the codes from the first one.
        c_fl_id = "";
        // The handler closes this dialog on messages 6, 7 and 8, and every exit of the worker
        // below posts exactly one of them.
        Helper.mDialog(mContext, "正在保存，请稍后...");
        new Thread(new Runnable() {
            @Override
            public void run() {// 按顺序拼接订阅过的分类代码
                try {
                    // Walks mTypeData in its current sorted order, so the codes are sent in
                    // display order.
                    for (int i = 0; i < mTypeData.size(); i++) {
                        if (mTypeData.get(i).get("state").toString().trim()
                                .equals("1")) {
                            c_fl_id = c_fl_id
                                    + mTypeData.get(i).get("C_code").toString()
                                            .trim() + ",";
                        }
                    }
                    // An empty string means nothing is subscribed. The shortest valid result is
                    // one code plus a comma, such as "5,", which has length 2.
                    if (c_fl_id.length() < 2) {
                        mHandler.sendEmptyMessage(7);
                        return;
                    }
                    // Drops the trailing comma. For example, codes 3 and 7 build "3,7," and become
                    // "3,7".
                    c_fl_id = c_fl_id.substring(0, c_fl_id.length() - 1);

                    String mResult = Helper.httpGet(Helper.getYonghu_dy_add(
                            CurrentState.getC_Id(), c_fl_id));
                    // Any exception from the request or from this check falls to the catch, which
                    // posts 8.
                    Helper.VerifyData(mResult, "fllb_jg");

                    // Stores the server reply under the same key that requestQufenlei writes, so
                    // the cache always reflects the latest successful call.
                    SharedPreferences spf = Helper.getSharedPreferences(mContext);
                    SharedPreferences.Editor mEditor = spf.edit();
                    mEditor.putString("cache_file_subscription", mResult);
                    mEditor.commit();
                    CurrentState.setCacheFileSubscription(mResult);
                    mHandler.sendEmptyMessage(6);
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(8);
                }
            }
        }).start();
    }

    private void requestQufenlei() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 从栏目版块接口获取所有的分类
                    mParsingData(Helper.VerifyJSONArray(Helper
                            .httpGet(Helper.getQufenlei()), "fllb_jg", "items"),
                            mTypeData);
                    // The user's list is fetched in its own try so that a failure here does not
                    // discard the category list that was already loaded.
                    try {
                        // 获取当前用户订阅过的分类
                        mResult = Helper.httpGet(Helper
                                .getQufenlei_yh(CurrentState.getC_Id()));
                        mParsingData(Helper.VerifyJSONArray(mResult, "fllb_jg",
                                "items"), mData);
                        SharedPreferences spf = Helper
                                .getSharedPreferences(mContext);
                        SharedPreferences.Editor mEditor = spf.edit();
                        mEditor.putString("cache_file_subscription", mResult);
                        mEditor.commit();
                        CurrentState.setCacheFileSubscription(mResult);
                    } catch (Exception e) {// 获取失败时默认取第一个分类值
                        map = new HashMap<String, Object>();
                        map.put("C_code",
                                mTypeData.get(0).get("C_code").toString()
                                        .trim());
                        mData.add(map);
                    }
                    if (mTypeData.size() > 0) {
                        for (int i = 0; i < mTypeData.size(); i++) {
                            // Codes are compared as trimmed strings because C_code is stored as an
                            // Integer. break stops at the first match for each category.
                            for (int j = 0; j < mData.size(); j++) {
                                if (mTypeData.get(i).get("C_code").toString()
                                        .trim().equals(
                                                mData.get(j).get("C_code")
                                                        .toString().trim())) {
                                    mTypeData.get(i).put("state", 1);
                                    break;
                                }
                            }
                        }
                    }
                    // Subscribed entries (state 1) move to the top before the list is first shown.
                    sortData(mTypeData);
                    // The adapter is attached only after this message, so getView never sees a
                    // partly filled list.
                    mHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * 解析一般数据
     * 
     * @param array
     * @param list
     * @throws Exception 解析异常
     */
    private void mParsingData(JSONArray array, List<Map<String, Object>> list)
            throws Exception {
        // Every parsed entry starts as not subscribed (state 2). A missing C_code or C_name makes
        // getInt or getString throw, and the exception is rethrown to the caller's catch.
        try {
            for (int i = 0; i < array.length(); i++) {
                jsonObject = array.getJSONObject(i);

                map = new HashMap<String, Object>();
                map.put("C_code", jsonObject.getInt("C_code"));
                map.put("C_name", jsonObject.getString("C_name"));
                map.put("state", 2);
                list.add(map);
            }
            sortData(list);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 按 state 升序排序：state == 1 为已订阅，state == 2 未订阅，放到最下边
     * 
     * @param mSortList 待排序集合
     */
    public void sortData(List<Map<String, Object>> mSortList) {
        // Collections.sort is stable, so entries with equal state keep their relative order. For
        // example, states [2a, 1b, 2c, 1d] become [1b, 1d, 2a, 2c].
        if (mSortList.size() > 0) {
            Collections.sort(mSortList, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> object1,
                        Map<String, Object> object2) {
                    // The cast assumes state is always stored as an Integer, which holds because
                    // every put in this class stores the literal 1 or 2.
                    return ((Integer) object1.get("state")).compareTo((Integer) object2.get("state"));
                }
            });
        }
    }

    /**
     * Created along with the activity on the main thread, so handleMessage runs there and can
     * touch views. Codes 1 and 2 come from loading, and 6 to 8 come from submitting.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                no_internet.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mListView.setAdapter(mBaseAdapter);
            }

            if (msg.what == 2) {
                Helper.toash(mContext, "网络不给力");
                no_internet_img.setVisibility(View.GONE);
                no_internet_read.setVisibility(View.VISIBLE);
            }

            if (msg.what == 6) {
                Helper.toash(mContext, "订阅成功");
            }

            if (msg.what == 7) {
                Helper.toash(mContext, "我的订阅不能为空");
            }

            if (msg.what == 8) {
                Helper.noInternet(mContext);
            }

            // Only the submit outcomes are above 5, and only submit opened the dialog.
            if (msg.what > 5) {
                Helper.cancel();
            }
        }
    };

    /**
     * Comma-joined category codes. postSubmit builds it on its worker thread.
     */
    String c_fl_id = "";
    private BaseAdapter mBaseAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mTypeData.size();
        }

        @Override
        public Object getItem(int position) {
            return mTypeData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // Rows are recycled through the ViewHolder in the tag, so text, color and listener are
            // all reset on every call.
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = Helper
                        .findView(mContext, R.layout.mysubscription_item);
                mHolder = new ViewHolder();
                mHolder.tag1 = convertView
                        .findViewById(R.id.mysubscription_item_text);
                mHolder.tag2 = convertView
                        .findViewById(R.id.mysubscription_item_btn);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            // 分类名
            ((TextView) mHolder.tag1).setText(mTypeData.get(position)
                    .get("C_name").toString());

            // State 2 shows "添加" (add), and anything else shows "移除" (remove).
            if (mTypeData.get(position).get("state").toString().trim()
                    .equals("2")) {
                ((TextView) mHolder.tag2).setText("添加");
                ((TextView) mHolder.tag2).setTextColor(getResources().getColor(
                        R.color.def_bg));
            } else {
                ((TextView) mHolder.tag2).setText("移除");
                ((TextView) mHolder.tag2).setTextColor(getResources().getColor(
                        R.color.def_font_ena));
            }
            ((TextView) mHolder.tag2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling only changes local state; nothing reaches the server until submit.
                    // The resort can move the row, so position refers to whatever sits at that
                    // index when the list is next drawn.
                    if (mTypeData.get(position).get("state").toString().trim()
                            .equals("2")) {
                        mTypeData.get(position).put("state", 1);
                    } else {
                        mTypeData.get(position).put("state", 2);
                    }
                    sortData(mTypeData);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

    };

    @Override
    public void onClick(View v) {
        // The title back, submit and retry views are handled here when they are wired to this
        // activity.
        switch (v.getId()) {
        case R.id.mTitle_back:
            finish();
            break;
        case R.id.mTitle_submit:
            if (!Helper.isOpenNetwork(mContext)) {
                Helper.noInternet(mContext);
            } else {
                postSubmit();
            }
            break;
        // The retry brings back the loading view and spinner, then repeats the whole load.
        case R.id.no_internet_read:
            mListView.setVisibility(View.GONE);
            no_internet.setVisibility(View.VISIBLE);
            no_internet_img.setVisibility(View.VISIBLE);
            no_internet_read.setVisibility(View.GONE);
            requestQufenlei();
            break;
        }
    }
}
