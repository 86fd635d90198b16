/*
 * Collects the app's static helpers. Server addresses are built by base(), api() and upload(),
 * httpGet, httpGetPage and ConnectWebService fetch them, and the Verify methods parse a JSON reply
 * and throw unless its status key is 1. The toast, the progress dialog and the last random value
 * each keep one static slot, so a new call replaces the previous one. The folder helpers create
 * each level under external storage as it is asked for.
 */
package com.taltatec.book.entity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.book.R;
import com.taltatec.book.common.PushService;
import com.taltatec.book.extend.RemoteImageHelper;
import com.taltatec.sbw.utils.HttpUtils;
import com.taltatec.sbw.utils.NetUtils;
import com.taltatec.sbw.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Shared helpers: server addresses, HTTP and web-service calls, checks of the "*_jg" result
 * keys, toasts, the progress dialog, image loading, storage folders and small formatters.
 * Every member is static.
 */
public class Helper {

	private static final String TAG = "book";
	/** Rows per page of every paged list; see isLoadMore. */
	private static final int PAGE_SIZE = 10;

	/** Namespace of the app's web service (methods UploadImg, UploadImgXQ, Login, Register). */
	public static final String webservice_namespace = "http://tempuri.org/";

	/**
	 * The one dialog opened through mDialog; cancel clears it.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * The last toast from toash, cancelled when the next one is shown.
	 */
	private static Toast mToastView;
	/**
	 * The value returned by the last getRandom call. -1 matches none, since results are at least
	 * 1.
	 */
	private static int mLastRandom = -1;
	private static final Random mRandom = new Random();

	// ---------------------------------------------------------------- server addresses

	/**
	 * Base address of the server: system property "book.server", read on every call.
	 */
	private static String base() {
		String b = System.getProperty("book.server", "http://localhost:8080");
		while (b.endsWith("/"))
			b = b.substring(0, b.length() - 1);
		return b;
	}

	/** UTF-8 URL encoding; null gives "". */
	private static String enc(Object value) {
		if (value == null)
			return "";
		try {
			// URLEncoder writes a space as "+" and other reserved or non-ASCII characters as UTF-8
			// percent escapes. The raw text is used only if encoding throws.
			return URLEncoder.encode(value.toString(), "UTF-8");
		} catch (Exception e) {
			return value.toString();
		}
	}

	/**
	 * BASE + "/api/" + name, then the name/value pairs as a query, values URL-encoded.
	 */
	private static String api(String name, Object... pairs) {
		StringBuilder sb = new StringBuilder(base()).append("/api/").append(name);
		// Pairs are read two at a time, and an odd last element without a value is dropped. For
		// example, api("BookInfo", "rid", "12") gives base() + "/api/BookInfo?rid=12", and each
		// further pair adds "&name=value".
		for (int i = 0; i + 1 < pairs.length; i += 2)
			sb.append(i == 0 ? '?' : '&').append(pairs[i]).append('=').append(enc(pairs[i + 1]));
		return sb.toString();
	}

	public static String getVideo_lb() {
		return api("Video_lb");
	}

	public static String getVideo_lb_dg(String typeId) {
		return api("Video_lb_dg", "typeId", typeId);
	}

	public static String getGuanggao() {
		return api("Guanggao");
	}

	public static String getBookInfo(String rid) {
		return api("BookInfo", "rid", rid);
	}

	public static String getVideo_ml(String rid) {
		return api("Video_ml", "rid", rid);
	}

	public static String getVideo_pl_lb(String rid) {
		return api("Video_pl_lb", "rid", rid);
	}

	/** POST rid, c_id, pl_nr. */
	public static String getShipin_pl_add() {
		return api("Shipin_pl_add");
	}

	/** action "add" or "shanchu" (delete). */
	public static String getCollection(String action, String cId, String id, String table) {
		// api encodes each argument, so a null one is sent as an empty value.
		return api("Collection", "action", action, "c_id", cId, "id", id, "table", table);
	}

	public static String getCollectionInfo(int offset, String view, String cId) {
		// offset is the number of rows already loaded; enc turns the int into its text.
		return api("CollectionInfo", "offset", offset, "view", view, "c_id", cId);
	}

	public static String getSearchBook(String cId, String text) {
		return api("SearchBook", "c_id", cId, "text", text);
	}

	public static String getQufenlei() {
		return api("Qufenlei");
	}

	public static String getQufenlei_yh(String cId) {
		return api("Qufenlei_yh", "c_id", cId);
	}

	/** cFlId: comma list of category codes. */
	public static String getYonghu_dy_add(String cId, String cFlId) {
		return api("Yonghu_dy_add", "c_id", cId, "c_fl_id", cFlId);
	}

	public static String getWenti_lb() {
		return api("Wenti_lb");
	}

	public static String getWenti_lb_dg(String typeId) {
		return api("Wenti_lb_dg", "typeId", typeId);
	}

	public static String getWenti_lb_gr(String cId) {
		return api("Wenti_lb_gr", "c_id", cId);
	}

	public static String getWenti_xq_dg(String wtxId, String cId) {
		return api("Wenti_xq_dg", "wtx_id", wtxId, "c_id", cId);
	}

	/** POST: a new question without wtx_id, a reply with it. */
	public static String getWenti_hf() {
		return api("Wenti_hf");
	}

	public static String getWenti_zj_lb() {
		return api("Wenti_zj_lb");
	}

	public static String getWenti_zj_lb_dg(String typeId) {
		return api("Wenti_zj_lb_dg", "typeId", typeId);
	}

	public static String getWenti_zj_lb_gr(String cId) {
		return api("Wenti_zj_lb_gr", "c_id", cId);
	}

	public static String getWenti_xq_zj_dg(String wzjId, String cId) {
		return api("Wenti_xq_zj_dg", "wzj_id", wzjId, "c_id", cId);
	}

	/** POST wzj_id, c_id, neirong. */
	public static String getWenti_zj_hf() {
		return api("Wenti_zj_hf");
	}

	/** POST c_id, neirong, biaoti, c_code, zj_id. */
	public static String getWenti_zj_add() {
		return api("Wenti_zj_add");
	}

	public static String getZhuanjia_lb(String typeId) {
		return api("Zhuanjia_lb", "typeId", typeId);
	}

	public static String getZuopin_lb() {
		return api("Zuopin_lb");
	}

	public static String getZuopin_grxx(String targetId, String cId) {
		return api("Zuopin_grxx", "targetId", targetId, "c_id", cId);
	}

	public static String getZuopin_xq_dg(String szpId) {
		return api("Zuopin_xq_dg", "szp_id", szpId);
	}

	/** POST szp_id, c_id, neirong. */
	public static String getZuopin_hf() {
		return api("Zuopin_hf");
	}

	/** POST c_id, neirong, biaoti, c_code. */
	public static String getZuopin_add() {
		return api("Zuopin_add");
	}

	public static String getHaoyou_lb(String cId) {
		return api("Haoyou_lb", "c_id", cId);
	}

	public static String getHaoyou_tj_qr(String cId, String targetId) {
		return api("Haoyou_tj_qr", "c_id", cId, "targetId", targetId);
	}

	public static String getHaoyou_qx(String cId, String targetId) {
		return api("Haoyou_qx", "c_id", cId, "targetId", targetId);
	}

	/** nickname and sex arrive already URL-encoded by the caller and are not encoded again. */
	public static String getGerenxinximod(String cId, String nickname, String sex) {
		return api("Gerenxinximod", "c_id", cId) + "&nickname=" + nickname + "&sex=" + sex;
	}

	public static String getLogincheck(String mobile) {
		return api("Logincheck", "mobile", mobile);
	}

	public static String getPushServiceUrl(String cId) {
		return api("PushServiceUrl", "c_id", cId);
	}

	/** ids: comma list, a trailing comma allowed. */
	public static String getCancelPushServiceUrl(String ids) {
		// enc encodes the commas as %2C along with the rest.
		return api("CancelPushServiceUrl", "ids", ids);
	}

	/** POST c_id, jingdu, weidu, shouji_lx, dangqian_cs. */
	public static String getWeizhixinxi() {
		return api("Weizhixinxi");
	}

	/** Plain text: the latest version number. */
	public static String getVersion() {
		return api("Version");
	}

	public static String getUpdateAppUrl() {
		return base() + "/download/book.apk";
	}

	public static String getWebServiceUrl() {
		return base() + "/ws/Service.asmx";
	}

	/** Ends with "/": callers append "RongyunServer.asmx". */
	public static String getRongyunHost() {
		return base() + "/rongyun/";
	}

	/**
	 * Full address of an avatar. Empty text and addresses that already start with http(s) are
	 * returned unchanged, so text after a comma (pic_small_zp lists) stays as it was.
	 */
	public static String getHead(String fileName) {
		return upload("head", fileName);
	}

	public static String getBookImage(Object fileName) {
		return upload("book", fileName);
	}

	/** Address of a work ("mood") picture. */
	public static String getXinQing(String fileName) {
		return upload("works", fileName);
	}

	private static String upload(String folder, Object fileName) {
		String name = fileName == null ? "" : fileName.toString().trim();
		// For example, getBookImage("a.jpg") gives base() + "/upload/book/a.jpg", and null gives
		// "".
		if (name.length() == 0 || name.startsWith("http://") || name.startsWith("https://"))
			return name;
		return base() + "/upload/" + folder + "/" + name;
	}

	// ---------------------------------------------------------------- network

	/**
	 * GETs the url and returns the body, or "unknown" on any failure. Never throws.
	 */
	public static String httpGet(String url) {
		// "unknown" stands for any failure, so callers must test for it before parsing.
		try {
			return HttpUtils.doGet(url);
		} catch (Exception e) {
			// Logged with the address so that a failed call can be traced.
			log("httpGet " + url + " : " + e);
			return "unknown";
		}
	}

	/**
	 * GETs the page whose first row is offset (the rows already loaded); throws on failure.
	 */
	public static String httpGetPage(String url, int offset) throws Exception {
		// offset joins an existing query with "&" and otherwise starts one, so "?typeId=3" becomes
		// "?typeId=3&offset=20".
		return HttpUtils.doGet(url + (url.indexOf('?') < 0 ? "?" : "&") + "offset=" + offset);
	}

	/**
	 * Parses the reply and throws unless its statusKey is 1. Returns the parsed object.
	 */
	public static JSONObject VerifyData(String json, String statusKey) throws Exception {
		if (json == null)
			throw new Exception("no reply");
		// Trimmed so surrounding whitespace does not break parsing. A missing or non-numeric
		// status key makes getInt throw too, and {"x_jg":0} with statusKey "x_jg" throws "x_jg=0".
		JSONObject object = new JSONObject(json.trim());
		if (object.getInt(statusKey) != 1)
			throw new Exception(statusKey + "=" + object.get(statusKey));
		return object;
	}

	/**
	 * The non-empty array arrayKey of a reply whose statusKey is 1; throws otherwise.
	 */
	public static JSONArray VerifyJSONArray(String json, String statusKey, String arrayKey) throws Exception {
		JSONArray array = VerifyData(json, statusKey).getJSONArray(arrayKey);
		// An empty array counts as a failure, so callers take their error path on an empty list.
		if (array.length() == 0)
			throw new Exception(arrayKey + " is empty");
		return array;
	}

	/**
	 * The object under key (or the first element when key holds an array) of a reply whose
	 * statusKey is 1; throws otherwise.
	 */
	public static JSONObject VerifyJSONObject(String json, String statusKey, String key) throws Exception {
		Object value = VerifyData(json, statusKey).get(key);
		// A reply may hold either an object or an array of objects; an array yields its first
		// element.
		if (value instanceof JSONArray) {
			if (((JSONArray) value).length() == 0)
				throw new Exception(key + " is empty");
			return ((JSONArray) value).getJSONObject(0);
		}
		if (value instanceof JSONObject)
			return (JSONObject) value;
		throw new Exception(key + " is not an object");
	}

	/**
	 * Calls a web-service method: posts the fields as a UTF-8 form to url + "/" + methodName and
	 * returns the body. Throws on a transport failure or a null service.
	 */
	public static Object ConnectWebService(WebService service, HashMap<String, String> fields) throws Exception {
		if (service == null)
			throw new IllegalArgumentException("no web service");
		// The form body is key=value pairs joined with "&", with both sides URL-encoded. Their
		// order follows the HashMap's iteration, and null fields give an empty body.
		StringBuilder body = new StringBuilder();
		if (fields != null) {
			for (Map.Entry<String, String> e : fields.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
			}
		}
		// Joins the service address and the method name with exactly one slash.
		String url = service.url.endsWith("/") ? service.url + service.methodName
				: service.url + "/" + service.methodName;
		// Exceptions from HttpUtils.doPost reach the caller.
		return HttpUtils.doPost(url, body.toString());
	}

	/**
	 * Sends text to mobile through the SMS gateway; returns its receipt.
	 */
	public static String sendSMS(String mobile, String text) throws Exception {
		// Both the number and the text are URL-encoded into the query.
		return HttpUtils.doGet(base() + "/sms/send?mobile=" + enc(mobile) + "&text=" + enc(text));
	}

	public static boolean isOpenNetwork(Context context) {
		return NetUtils.isConnected(context);
	}

	// ---------------------------------------------------------------- feedback

	public static void log(Object msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/**
	 * Long toast of msg.toString(); replaces the previous toash toast.
	 */
	public static void toash(Context context, Object msg) {
		// Cancelling the previous toast first makes the new message show at once instead of
		// queuing behind a long one.
		if (mToastView != null)
			mToastView.cancel();
		mToastView = Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_LONG);
		mToastView.show();
	}

	/** Short toast. */
	public static void mToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void noInternet(Context context) {
		toash(context, "网络不给力,请检查网络连接");
	}

	/**
	 * Shows a modal progress dialog with message, closing any earlier one. A child activity of a
	 * TabHost shows it through its parent.
	 */
	public static void mDialog(Context context, String message) {
		// Any dialog still showing is closed first, so at most one is tracked.
		cancel();
		try {
			Context owner = context;
			// Walks up the parent chain to the top-level activity, for example from a TabHost tab
			// to its host.
			while (owner instanceof Activity && ((Activity) owner).getParent() != null)
				owner = ((Activity) owner).getParent();
			ProgressDialog dialog = new ProgressDialog(owner);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			mProgressDialog = dialog;
		} catch (Exception e) {
			log("mDialog: " + e);
		}
	}

	/** Closes the dialog of mDialog, if it is still open. */
	public static void cancel() {
		ProgressDialog dialog = mProgressDialog;
		// The field is cleared before dismissing, so a repeated call or a failing dismiss leaves
		// nothing tracked.
		mProgressDialog = null;
		if (dialog != null) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
				log("cancel: " + e);
			}
		}
	}

	/**
	 * Opens Android's share chooser with text; an image address, when given, is added to the
	 * text and as the extra "imageUrl".
	 */
	public static void showShare(Context context, String text) {
		showShare(context, text, null);
	}

	public static void showShare(Context context, String text, String imageUrl) {
		String body = text == null ? "" : text;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// The app's name becomes the subject.
		send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		if (imageUrl != null && imageUrl.length() > 0) {
			body = body + "\n" + imageUrl;
			send.putExtra("imageUrl", imageUrl);
		}
		send.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(send, "分享到");
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * Paged lists load more only with at least 5 rows and a full last page (PAGE_SIZE rows), and
	 * not while the footer shows that a page is loading. When no more can be loaded the footer
	 * says so.
	 */
	public static boolean isLoadMore(TextView footer, ArrayList<Map<String, Object>> rows) {
		// Matches the footer's loading text exactly; while that text shows, no further page is
		// started.
		if (footer != null && "正在加载数据，请稍后...".equals(footer.getText().toString()))
			return false;
		int size = rows == null ? 0 : rows.size();
		// A full last page suggests there are more rows. 20 rows give true, while 15 give false
		// and set the footer, and 0 gives false as well.
		if (size >= 5 && size % PAGE_SIZE == 0)
			return true;
		if (footer != null)
			footer.setText("没有更多数据");
		return false;
	}

	// ---------------------------------------------------------------- views and images

	public static View findView(Context context, int layoutResId) {
		// Inflated without a parent, so the layout params of the layout's root are not applied.
		return LayoutInflater.from(context).inflate(layoutResId, null);
	}

	/** Round avatar, downloaded afresh each time; headimage when it fails. */
	public static void loadHead(Context context, String url, View target) {
		ImageView view = imageView(target);
		if (view == null)
			return;
		// Null shows the default head; any other text, even empty text, goes to RemoteImageHelper.
		if (url == null)
			view.setImageResource(R.drawable.headimage);
		else
			RemoteImageHelper.loadHeadImage(view, url);
	}

	/** Cached picture (book cover, advert). */
	public static void loadImage(Context context, String url, View target) {
		ImageView view = imageView(target);
		if (view == null)
			return;
		if (url == null)
			view.setImageResource(R.drawable.image_fail);
		else
			RemoteImageHelper.loadImage(view, url);
	}

	/** Cached work picture, cropped to fill the view's width. */
	public static void loadImageForLargerCut(Context context, String url, View target) {
		ImageView view = imageView(target);
		if (view == null)
			return;
		// Crop and bounds are set before loading, so the picture fills the view's width.
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setAdjustViewBounds(true);
		loadImage(context, url, view);
	}

	/** The view itself when it is an ImageView, else the first ImageView inside it, else null. */
	private static ImageView imageView(View view) {
		// Depth-first: each child's subtree is searched before its next sibling, and the first
		// ImageView found wins.
		if (view instanceof ImageView)
			return (ImageView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ImageView found = imageView(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- formatting and checks

	/**
	 * A server time "yyyy-MM-dd HH:mm:ss" shown as "yyyy-MM-dd HH:mm"; other text is returned
	 * trimmed, null as "".
	 */
	public static String dataFormat(Object value) {
		if (value == null || JSONObject.NULL.equals(value))
			return "";
		String text = value.toString().trim();
		try {
			// Parsing reads from the start of the text, so extra characters after the seconds are
			// dropped. Text that does not parse comes back trimmed and otherwise unchanged.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(text);
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
		} catch (Exception e) {
			return text;
		}
	}

	/** The value as trimmed text, or "" when it is null, "null" or blank. */
	public static String getField(Object value) {
		return getField(value, "");
	}

	/** The value as trimmed text, or dflt when it is null, "null" or blank. */
	public static String getField(Object value, String dflt) {
		if (value == null || JSONObject.NULL.equals(value))
			return dflt;
		String text = value.toString().trim();
		// A literal "null" in any letter case counts as empty, as does blank text.
		return text.length() == 0 || text.equalsIgnoreCase("null") ? dflt : text;
	}

	/** Chinese mobile number: 11 digits, 1 then 3-9. */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.trim().matches("1[3-9]\\d{9}");
	}

	public static boolean isEmail(String email) {
		return email != null && email.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * A random number of digits digits (100-999 for 3), never the same as the previous call's.
	 */
	public static synchronized int getRandom(int digits) {
		// Synchronized because every caller shares mLastRandom and mRandom. low is 10^(digits-1),
		// so 3 digits give low 100 and span 900, with values from 100 to 999. Digits below 1 act
		// as 1 and give values from 1 to 9.
		int low = 1;
		for (int i = 1; i < Math.max(1, digits); i++)
			low *= 10;
		int span = low * 9;
		int value;
		do {
			value = low + mRandom.nextInt(span);
		} while (value == mLastRandom && span > 1);
		mLastRandom = value;
		return value;
	}

	/** versionName of the installed app. */
	public static String getCurrentVersion(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/** Base64 (no line breaks) of the file's bytes. */
	public static String ImageTobase64(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 8 KB chunks until the end of the file; the whole file is held in memory
			// before encoding.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}

	// ---------------------------------------------------------------- services and storage

	public static void startPushService(Context context) {
		try {
			// A failure to start the service is logged, not thrown.
			context.startService(new Intent(context, PushService.class));
		} catch (Exception e) {
			log("startPushService: " + e);
		}
	}

	/** The app's preferences file, shared with SPUtils. */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE);
	}

	private static File dir(File dir) {
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/** External storage "book" folder, created if missing. */
	private static File appDirectory() {
		return dir(new File(Environment.getExternalStorageDirectory(), "book"));
	}

	/** Image and photo cache folder, created if missing. */
	public static File getCacheDirectory() {
		return dir(new File(appDirectory(), "cache"));
	}

	/** Offline books: one subfolder per book. Created if missing. */
	public static File getBooksCacheDirectory() {
		return dir(new File(appDirectory(), "books"));
	}

	/** The book's folder under getBooksCacheDirectory(), created if missing. */
	public static File createBooksDirectory(String bookName) {
		// Characters that file names cannot hold are replaced with "_", so "a/b:c" becomes
		// "a_b_c". An empty name becomes "_".
		String name = bookName == null ? "" : bookName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
		return dir(new File(getBooksCacheDirectory(), name.length() == 0 ? "_" : name));
	}

	/** Deletes everything inside the folder (the folder itself stays). */
	public static void deleteAllFiles(File folder) {
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			// Subfolders are emptied first, because File.delete cannot remove a folder that still
			// has contents.
			if (f.isDirectory())
				deleteAllFiles(f);
			f.delete();
		}
	}

	/** Extension without the dot, lower case; "" when there is none. */
	public static String getFileToExtension(String fileName) {
		if (fileName == null)
			return "";
		int dot = fileName.lastIndexOf('.');
		// A dot before the last slash belongs to a folder name, so "v1.2/file" gives "" while
		// "A.JPG" gives "jpg".
		return dot < 0 || dot < fileName.lastIndexOf('/') ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
	}
}
