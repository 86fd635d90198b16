/*
 * Keeps process-wide session and UI state in static fields, so every value is shared by all
 * callers and lasts as long as the process does, even though the class extends Application. Most
 * members are plain accessors. The logic sits in a few places: setTarget_Id stores a user id and
 * opens UserDetail only when the login flag is set, the two getC_Id overloads fill c_Id lazily,
 * and setValue writes the current type fields together. The order in which the getC_Id overloads
 * are first called decides where c_Id comes from.
 */
package com.taltatec.book.entity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.taltatec.book.common.UserDetail;
import com.taltatec.sbw.utils.SPUtils;
import com.taltatec.sbw.utils.StringUtils;

import java.util.ArrayList;
import java.util.Map;

public class CurrentState extends Application{
	private static boolean whetherLogin = false;
	private static String c_Id;
	private static String target_Id;
	private static String c_Sex;
	private static String currTypeId;
	private static String currTypeName;
	private static String c_UserId;
	private static String c_UserPicSmll;
	private static String c_UserType;
	private static String c_UserMobile;
	private static String r_Id;
	/**
	 * Starts at "0" rather than null, so getR_Video_Id returns "0" before any setter call.
	 */
	private static String r_Video_Id = "0";
	private static String r_Title;
	
	/**
	 * Replaced by a new Intent on every successful setTarget_Id call and not read anywhere else in
	 * this class.
	 */
	private static Intent mIntent;
	private static ArrayList<Map<String, Object>> offline_Data;
	private static int screenWidthPixels;
	private static int screenHeightPixels;
	
	
	/**
	 * All five refresh flags start true, so each reads as needing a refresh until a caller clears
	 * it through its setter.
	 */
	private static boolean bookRefresh = true;
	private static boolean studentsRefresh = true;
	private static boolean expertsRefresh = true;
	private static boolean worksRefresh = true;
	private static boolean friendRefresh = true;
	public static boolean isFriendRefresh() {
		return friendRefresh;
	}

	public static void setFriendRefresh(boolean friendRefresh) {
		CurrentState.friendRefresh = friendRefresh;
	}

	public static int getScreenHeightPixels() {
		return screenHeightPixels;
	}

	public static void setScreenHeightPixels(int screenHeightPixels) {
		CurrentState.screenHeightPixels = screenHeightPixels;
	}

	public static int getScreenWidthPixels() {
		return screenWidthPixels;
	}

	public static void setScreenWidthPixels(int screenWidthPixels) {
		CurrentState.screenWidthPixels = screenWidthPixels;
	}

	public static ArrayList<Map<String, Object>> getOffline_Data() {
		return offline_Data;
	}

	public static void setOffline_Data(ArrayList<Map<String, Object>> offline_Data) {
		CurrentState.offline_Data = offline_Data;
	}

	public static String getTarget_Id() {
		return target_Id;
	}
	
	public static String getR_Video_Id() {
		return r_Video_Id;
	}

	public static void setR_Video_Id(String r_Video_Id) {
		CurrentState.r_Video_Id = r_Video_Id;
	}

	/**
	 * Only when isWhetherLogin is true is target_Id stored and UserDetail started from mContext.
	 * Otherwise target_Id keeps its old value and a fixed message goes to Helper.toash. mContext
	 * must be able to start an activity.
	 */
	public static void setTarget_Id(Context mContext, String target_Id) {
		if(isWhetherLogin()){
			CurrentState.target_Id = target_Id;
			mIntent = new Intent();
			mIntent.setClass(mContext, UserDetail.class);
			mContext.startActivity(mIntent);
		}else{
			Helper.toash(mContext, "请登录后查看用户信息");
		}		
	}

	public static String getC_Sex() {
		return c_Sex;
	}

	public static void setC_Sex(String c_Sex) {
		CurrentState.c_Sex = c_Sex;
	}

	public static String getR_Id() {
		return r_Id;
	}

	public static void setR_Id(String r_Id) {
		CurrentState.r_Id = r_Id;
	}
	public static String getR_Title() {
		return r_Title;
	}

	public static void setR_Title(String r_Title) {
		CurrentState.r_Title = r_Title;
	}

	public static boolean isMainActivity() {
		return mainActivity;
	}

	public static void setMainActivity(boolean mainActivity) {
		CurrentState.mainActivity = mainActivity;
	}
	
	/**
	 * Declared below its accessors, which Java allows for static fields. It starts false.
	 */
	private static boolean mainActivity = false;

	public static boolean isWorksRefresh() {
		return worksRefresh;
	}

	public static void setWorksRefresh(boolean worksRefresh) {
		CurrentState.worksRefresh = worksRefresh;
	}

	public static boolean isStudentsRefresh() {
		return studentsRefresh;
	}

	public static void setStudentsRefresh(boolean studentsRefresh) {
		CurrentState.studentsRefresh = studentsRefresh;
	}

	public static boolean isExpertsRefresh() {
		return expertsRefresh;
	}

	public static void setExpertsRefresh(boolean expertsRefresh) {
		CurrentState.expertsRefresh = expertsRefresh;
	}

	public static boolean isBookRefresh() {
		return bookRefresh;
	}

	public static void setBookRefresh(boolean bookRefresh) {
		CurrentState.bookRefresh = bookRefresh;
	}
	
	/**
	 * Sets type id, type name and cache subscription in that order. Passing null for any argument
	 * sets that field to null.
	 */
	public static void setValue(String id, String name, String subscription) 
	{		
		setCurrTypeId(id);
		setCurrTypeName(name);
		setCacheFileSubscription(subscription);
	}

	public static boolean isWhetherLogin() {
		return whetherLogin;
	}

	public static void setWhetherLogin(boolean whetherLogin) {
		CurrentState.whetherLogin = whetherLogin;
	}

	public static String getCurrTypeId() {
		return currTypeId;
	}

	public static void setCurrTypeId(String currTypeId) {
		CurrentState.currTypeId = currTypeId;
	}

	public static String getCurrTypeName() {
		return currTypeName;
	}

	public static void setCurrTypeName(String currTypeName) {
		CurrentState.currTypeName = currTypeName;
	}

	
	/**
	 * When c_Id is empty this writes "0" into the field. Later calls to either overload then
	 * return "0" until setC_Id replaces it, so getC_Id(Context) no longer reads the stored value.
	 */
	public static String getC_Id() {
		if (StringUtils.isEmpty(c_Id))
		{
			c_Id = "0";
		}
		return c_Id;
	}
	
	/**
	 * Reads key "c_id" through SPUtils, with default "0", only while c_Id is empty. Once the field
	 * is filled, the cached value wins even if the stored one changes later.
	 */
	public static String getC_Id(Context mContext) {
		if (StringUtils.isEmpty(c_Id)){
			c_Id = (String) SPUtils.get(mContext, "c_id", "0");
		}
		return c_Id;
	}

	public static void setC_Id(String c_Id) {
		CurrentState.c_Id = c_Id;
	}

	public static String getC_UserId() {
		return c_UserId;
	}

	public static void setC_UserId(String c_UserId) {
		CurrentState.c_UserId = c_UserId;
	}
	
	public static String getC_UserMobile() {
		return c_UserMobile;
	}

	public static void setC_UserMobile(String c_UserMobile) {
		CurrentState.c_UserMobile = c_UserMobile;
	}

	public static String getC_UserPicSmll() {
		return c_UserPicSmll;
	}

	public static void setC_UserPicSmll(String c_UserPicSmll) {
		CurrentState.c_UserPicSmll = c_UserPicSmll;
	}

	public static String getC_UserType() {
		return c_UserType;
	}

	public static void setC_UserType(String c_UserType) {
		CurrentState.c_UserType = c_UserType;
	}

	/**
	 * Starts as an empty string, not null. setValue overwrites it.
	 */
	private static String cacheFileSubscription = "";
	public static String getCacheFileSubscription() {
		return cacheFileSubscription;
	}

	public static void setCacheFileSubscription(String cacheFileSubscription) {
		CurrentState.cacheFileSubscription = cacheFileSubscription;
	}
}
