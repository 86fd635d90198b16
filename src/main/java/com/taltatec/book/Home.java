/*
 * Shows a four-page swipeable image guide with four dot indicators, but only on first launch.
 * onCreate builds the pages and dots, wires the adapter and page listener, then reads the
 * "_is_firsh_app" flag through SPUtils. When the flag is 1 it skips straight to MainActivity;
 * otherwise it stores 1 so later launches skip the guide. The page listener records the selected
 * index in mViewPagerCurrentItem, and the page click handler reads it so that only a tap on the
 * last page opens MainActivity.
 */
package com.taltatec.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.taltatec.book.entity.Helper;
import com.taltatec.sbw.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次安装、只显示一次，使用SharedPreferences 记录是否为第一次启动做判断
 */
public class Home extends Activity {

	/**
	 * Written by the page listener and read by mViewPagerOnClick; starts at 0, matching the
	 * pager's first page.
	 */
	private int mViewPagerCurrentItem = 0;// 轮播广告索引值
	private ViewPager mViewPager;// 轮播广告
	private List<ImageView> mViewPagerList;// 轮播广告
	/**
	 * Indexed by page position in onPageSelected, so it needs one dot for each entry in
	 * mViewPagerList.
	 */
	private List<View> mViewPagerDots;// 轮播广告
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		mViewPager = (ViewPager) findViewById(R.id.vp);
		mViewPagerList = new ArrayList<ImageView>();
		ImageView mImageView0 = new ImageView(this);
		mImageView0.setScaleType(ImageView.ScaleType.FIT_XY);
		mImageView0.setImageResource(R.drawable.logo1);
		mViewPagerList.add(mImageView0);

		ImageView mImageView1 = new ImageView(this);
		mImageView1.setScaleType(ImageView.ScaleType.FIT_XY);
		mImageView1.setImageResource(R.drawable.logo2);
		mViewPagerList.add(mImageView1);

		ImageView mImageView2 = new ImageView(this);
		mImageView2.setScaleType(ImageView.ScaleType.FIT_XY);
		mImageView2.setImageResource(R.drawable.logo3);
		mViewPagerList.add(mImageView2);

		ImageView mImageView3 = new ImageView(this);
		mImageView3.setScaleType(ImageView.ScaleType.FIT_XY);
		mImageView3.setImageResource(R.drawable.logo4);
		mViewPagerList.add(mImageView3);

		mViewPagerDots = new ArrayList<View>();
		// 点
		mViewPagerDots.add(this.findViewById(R.id.vp_dot0));
		mViewPagerDots.add(this.findViewById(R.id.vp_dot1));
		mViewPagerDots.add(this.findViewById(R.id.vp_dot2));
		mViewPagerDots.add(this.findViewById(R.id.vp_dot3));

		mViewPager.setAdapter(new MyViewPagerAdapter());
		mViewPager.setOnPageChangeListener(new MyViewPageChangeListener());

		// The flag defaults to 0 when it was never stored, so a fresh install takes the else
		// branch and sees the guide.
		int isFirstApp = (Integer) SPUtils.get(getApplicationContext(),
				"_is_firsh_app", 0);

		if (isFirstApp == 1) {
			mIntent = new Intent();
			mIntent.setClass(this, MainActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			// Finishing removes the guide from the back stack, so Back from MainActivity does not
			// return here.
			finish();
		} else {// is First App
			SPUtils.put(getApplicationContext(), "_is_firsh_app", 1);
		}
	}

	private static void mLog(String msg) {
		Helper.log(msg);
	}

	/**
	 * 
	 * 翻页
	 */
	private class MyViewPageChangeListener implements
			android.support.v4.view.ViewPager.OnPageChangeListener {

		/**
		 * Starts at 0 like the pager, so the old dot can be reset before the new one is lit;
		 * moving from page 0 to 1 sets dot 0 to normal and dot 1 to focused.
		 */
		private int oldPosition = 0;

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int position) {

			mViewPagerCurrentItem = position;

			// 点
			mViewPagerDots.get(oldPosition).setBackgroundResource(
					R.drawable.dot_normal);
			mViewPagerDots.get(position).setBackgroundResource(
					R.drawable.dot_focused);
			oldPosition = position;
		}
	}

	private class MyViewPagerAdapter extends PagerAdapter {

		public Object instantiateItem(View container, int position) {

			// The same ImageView instance is reused for its position and returned as the page key,
			// which is why isViewFromObject compares by identity.
			ImageView mImgView = mViewPagerList.get(position);

			// The click listener is attached again on each instantiation and replaces the earlier
			// one.
			mImgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mViewPagerOnClick();
				}
			});
			((ViewPager) container).addView(mImgView);

			return mViewPagerList.get(position);
		}

		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

		@Override
		public int getCount() {
			return mViewPagerList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	};

	/**
	 * Reached from a tap on any page; with four pages only index 3 passes the check, and taps on
	 * other pages are ignored.
	 */
	private void mViewPagerOnClick() {
		// 最后一个
		if (mViewPagerCurrentItem == mViewPagerList.size() - 1) {

			mIntent = new Intent();
			mIntent.setClass(this, MainActivity.class);
			startActivity(mIntent);
			finish();

		}
	};

}
