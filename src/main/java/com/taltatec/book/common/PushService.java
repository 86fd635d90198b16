/*
 * Runs a background service that polls the server for replies to the logged-in user's posts and
 * raises a system notification for each reply. onStartCommand reads the stored user id and
 * schedules a TimerTask. Each run of the task fetches a JSON list of replies. For each item it
 * builds an Intent for either the student-question detail screen or the expert-question detail
 * screen, and hands that Intent to sendNotification. The ids of the handled items are then sent
 * back through cancelPushState on a separate thread. The loop's current item lives in the
 * jsonObject field, which sendNotification also reads. onDestroy cancels the timer.
 */
package com.taltatec.book.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.taltatec.book.R;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.tabhost2.StudentsInfo;
import com.taltatec.book.tabhost3.ExpertsInfo;
import com.taltatec.sbw.utils.HttpUtils;
import com.taltatec.sbw.utils.NetUtils;
import com.taltatec.sbw.utils.SPUtils;
import com.taltatec.sbw.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 【推送服务】
 */
public class PushService extends Service {
	private Timer mTimer;
	private TimerTask mTimerTask;
	private JSONObject jsonObject;
	private NotificationManager mNotificationManager;
	/**
	 * User id read from SharedPreferences under "c_id" on every start; an empty value is treated
	 * as logged out.
	 */
	private String _push_c_id;
	private String mResult;
	JSONArray array;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		_push_c_id = (String) SPUtils.get(getApplicationContext(), "c_id", "");
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// Collects each item's id followed by a comma, e.g. items 7 and 9 give "7,9,",
					// which is then passed to cancelPushState.
					String IDS = "";
					Helper.log("-->推送服务监控[用户ID：" + _push_c_id + "]");
					// When offline the run does nothing, and the timer tries again at the next
					// period.
					if (NetUtils.isConnected(getApplicationContext())) {
						if (!StringUtils.isEmpty(_push_c_id)) {
							// 如果用户已经登录，开始监控消息数据
							mResult = HttpUtils
									.doGet(Helper.getPushServiceUrl(_push_c_id));
							Helper.log("------------------推送后台监控------------------");
							// 获取通知问题和通知专家
							array = Helper.VerifyJSONArray(mResult,
									"jk_zj_hf_jg", "items");
							// A missing key in any item throws, which skips the remaining items;
							// the ids collected so far are then never passed to cancelPushState.
							for (int i = 0; i < array.length(); i++) {
								jsonObject = array.getJSONObject(i);
								IDS += jsonObject.getString("id") + ",";
								String t_table = jsonObject.getString("t_table");
								String titles = jsonObject.getString("biaoti");
								String hf_shijian = Helper.dataFormat(jsonObject
										.get("shijian"));
								Intent mIntent = new Intent();
								// Items from table t_wen_tx open StudentsInfo; every other table
								// is treated as an expert question and opens ExpertsInfo with the
								// extra zj_id and zj_xingming fields.
								if (t_table.trim()
										.equals("t_wen_tx")) {
									// 问题
									titles = "[问同学] " + titles;
									mIntent.setClass(getApplicationContext(),
											StudentsInfo.class);
									mIntent.putExtra("wtx_id", jsonObject
											.get("zhuti_id").toString());
									mIntent.putExtra("shijian", Helper
											.dataFormat(jsonObject
													.get("zt_shijian")));
									mIntent.putExtra("neirong", jsonObject.get(
											"neirong").toString());
									mIntent.putExtra("biaoti", jsonObject.get(
											"biaoti").toString());
									mIntent.putExtra("pic_small",
											Helper.getHead(jsonObject.get(
													"pic_small").toString()
													.trim()));
									mIntent.putExtra("c_id", jsonObject.get(
											"c_id").toString());
									mIntent.putExtra("C_userid", jsonObject
											.get("c_userid").toString());

								} else {
									// 专家
									titles = "[问专家] " + titles;
									mIntent.setClass(getApplicationContext(),
											ExpertsInfo.class);
									mIntent.putExtra("wzj_id", jsonObject.get(
											"zhuti_id").toString());
									mIntent.putExtra("shijian", Helper
											.dataFormat(jsonObject
													.get("zt_shijian")));
									mIntent.putExtra("neirong", jsonObject.get(
											"neirong").toString());
									mIntent.putExtra("biaoti", jsonObject.get(
											"biaoti").toString());
									mIntent.putExtra("pic_small",
											Helper.getHead(jsonObject.get(
													"pic_small").toString()
													.trim()));
									mIntent.putExtra("c_id", jsonObject.get(
											"c_id").toString());
									mIntent.putExtra("C_userid", jsonObject
											.get("c_userid").toString());
									mIntent.putExtra("zj_id", jsonObject.get(
											"zj_id").toString());
									mIntent.putExtra("zj_xingming", jsonObject
											.get("zj_xingming").toString());

								}
								sendNotification(titles, hf_shijian, mIntent);
							}
							// Only reached with at least one handled item, since every item
							// appends an id.
							if (IDS.length() > 0) {
								cancelPushState(IDS);
							}
						} else {
							Helper.log(":用户未登录，推送服务自动终止,将会在用户登陆时自动启动推送服务");
							// Stopping the service runs onDestroy, which cancels the timer, so
							// polling stays off until the service is started again.
							stopSelf();// 销毁服务
						}
					}
				} catch (Exception e) {
					// Any failure, such as a failed request or malformed JSON, is only logged, and
					// the timer keeps its schedule.
					Helper.log("pusth error:" + e.getMessage());
				}
			}
		};
		mTimer.schedule(mTimerTask, 5000, 300 * 1000);// 5秒后开始,每300秒循环
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// argument is never read here.
		return START_STICKY;
	}

	/**
	 * Asks the server to reset the push state of the comma-separated ids off the timer thread; on
	 * any exception it calls itself again with the same ids, starting a new thread for each
	 * attempt until one succeeds.
	 */
	private void cancelPushState(final String mIDS) {
		new Thread(new Runnable() {
			public void run() {
				Helper.log("重置消息状态:");
				try {
					Helper.VerifyData(
							Helper.httpGet(Helper.getCancelPushServiceUrl(mIDS)),
							"wh_jg");
					Helper.log("成功");
				} catch (Exception e) {
					Helper.log("失败:" + e.getMessage());
					cancelPushState(mIDS);
				}
			}
		}).start();
	}

	public void onDestroy() {
		try {
			// Cancelling the Timer stops later runs; the empty catch covers a service destroyed
			// before onStartCommand created the timer.
			mTimer.cancel();
			mTimerTask.cancel();
			mTimer = null;
			mTimerTask = null;
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private void sendNotification(String mTitle, String hf_shijian,
			Intent mTargetIntent) {
		try {
			// 版本判断
			int currentapiVersion = Build.VERSION.SDK_INT;
			// The request code is the id of the reply being told (jsonObject, the item of the poll's
			// loop), so each notification keeps a PendingIntent with its own extras; a random one
			// could match an earlier notification's and hand back its old extras.
			PendingIntent mPendingIntent = PendingIntent.getActivity(
					getApplicationContext(), jsonObject.optInt("id"), mTargetIntent,
					0);
			Notification mNotification;
			// API 12 and lower build the notification with the old constructor and
			// setLatestEventInfo; newer versions use NotificationCompat.Builder and also show the
			// reply time as content info.
			if (currentapiVersion <= Build.VERSION_CODES.HONEYCOMB_MR1) {
				// API不大于12时使用这种方法
				mNotification = new Notification(R.drawable.lomgma_not, mTitle,
						System.currentTimeMillis());
				mNotification.defaults = Notification.DEFAULT_ALL;
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.setLatestEventInfo(getApplicationContext(),
						mTitle, "有人回复了，点击查看最新消息", mPendingIntent);
			} else {
				// API大于12使用这种方法
				mNotification = new NotificationCompat.Builder(
						getApplicationContext())
						.setSmallIcon(R.drawable.lomgma_not)
						.setContentInfo(hf_shijian)
						.setContentTitle(mTitle)
						.setContentText("有人回复了，点击查看最新消息")
						.setNumber(0)
						.setAutoCancel(true)
						.setDefaults(Notification.DEFAULT_ALL)
						.setContentIntent(mPendingIntent).build();

			}
			// Set after either branch, so this ticker text replaces the title that the old
			// constructor used as its ticker.
			mNotification.tickerText = "您的帖子有最新的回复了，点击查看";
			// The id comes from Helper.getRandom(3); NotificationManager replaces any shown
			// notification that has the same id.
			mNotificationManager.notify(Helper.getRandom(3), mNotification);
		} catch (Exception e) {
			Helper.log("Notification:" + e.getMessage());
		}
	}
}
