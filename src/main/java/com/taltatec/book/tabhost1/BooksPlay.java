/*
 * Plays a streamed video full screen with a MediaPlayer drawn onto a SurfaceView, with a title
 * bar, a play/pause button, a seek bar and a time label. onCreate reads the title and address from
 * the intent extras, rewrites the address when source_type is 1, and registers a surface callback.
 * Creating the surface calls playVideo, which prepares the player asynchronously; onPrepared then
 * starts playback, a thread that copies the position into the seek bar, and the toolbars. A
 * one-second Timer counts hideCountdown down and hides the toolbars through a main-thread Handler.
 * The resume position lives in the shared static Constants.playPosition, where -1 means none.
 */
package com.taltatec.book.tabhost1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.book.R;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.safe.Constants;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

/**
 * Acts as its own listener for player events and clicks, so onClick tells the play button from the
 * toolCenter area by reference and by id.
 */
public class BooksPlay extends Activity implements OnPreparedListener, OnClickListener, OnCompletionListener, OnErrorListener,OnBufferingUpdateListener {

	private MediaPlayer mediaPlayer; 
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Button playButton;
	private TextView videoTimeTextView;
	private SeekBar seekBar;
	/**
	 * Duration in milliseconds, read in onPrepared and used to put the seek bar at its end on
	 * completion.
	 */
	private long videoTimeLong;
	private String videoTimeString;
	private int screenWidth;
	private int screenHeight;
	private BooksPlay mContext;
	/**
	 * Keeps the polling runnable looping. It is set true before each polling thread starts and
	 * false on pause, completion and destroy, which ends that thread's loop.
	 */
	private boolean seekBarAutoFlag = false;
	private String urlString;
	
	LinearLayout mLoading;
	ProgressBar loading_img;
	TextView loading_text;
	
	/**
	 * hideCountdown counts the seconds until the toolbars hide. seekCountdown counts the progress
	 * callbacks that keep the loading overlay up after a user seek.
	 */
	int hideCountdown = 0 ;
	int seekCountdown = 0;
	
	TextView mTitle_Text;
	LinearLayout tool_top;
	LinearLayout tool_bottom;
	String source_title;
	
	Timer mTimer ; 
	TimerTask mTimerTask ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 取消标题  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置成全屏模式   
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		screenWidth = dm.widthPixels;  
		screenHeight = dm.heightPixels;  
		
		try {
			this.setContentView(R.layout.a_books_info_video_play);
			mTimer = new Timer();
			mContext = this;
			
			Bundle mBundle = this.getIntent().getExtras();
			source_title = mBundle.getString("source_title");
			mTitle_Text = (TextView)findViewById(R.id.mTitle_Text);
			mTitle_Text.setText(source_title);
			
			int sourceType = mBundle.getInt("source_type", 0);
			urlString = mBundle.getString("source_address");
			if(sourceType == 1){
				String _start = "media-host.example";
				// Skips the marker and the one character after it, so the substring is the path
				// below the host.
				int start_value = urlString.indexOf(_start) + _start.length() +1;
				Helper.log(urlString.indexOf(_start)+"/"+_start.length());
				String urlStringSub = urlString.substring(start_value);
				String[] address = urlStringSub.split("/");
				urlString = "http://v.media-host.example/";
				for(int i=0;i<address.length;i++){
					String item = address[i];
					// URLEncoder turns a space into a plus sign, which would stay a literal plus
					// in a path, so it is swapped for %20: a segment "my clip.mp4" becomes
					// "my%20clip.mp4". Splitting on slashes first keeps the separators themselves
					// unencoded.
					item = URLEncoder.encode(item).replace("+", "%20");
					urlString += item;
					// Slashes go only between segments, so the rebuilt address has no trailing
					// slash.
					if(i+1<address.length){
						urlString += "/";
					}
				}
			}
			Helper.log("播放地址："+urlString);
			
			tool_top = (LinearLayout)findViewById(R.id.tool_top) ;
			tool_bottom = (LinearLayout)findViewById(R.id.tool_bottom) ;
			
			surfaceView = (SurfaceView) this.findViewById(R.id.mSurfaceView);
			findViewById(R.id.toolCenter).setOnClickListener(this);
			
			loading_img = (ProgressBar)findViewById(R.id.loading_img);
			loading_text = (TextView)findViewById(R.id.loading_text);
			mLoading = (LinearLayout)findViewById(R.id.mLoading);
			
			seekBar = (SeekBar) findViewById(R.id.seekBar);
			
			
			playButton = (Button) findViewById(R.id.playButton);
			videoTimeTextView = (TextView) this.findViewById(R.id.vedioTiemTextView);
			surfaceHolder = surfaceView.getHolder(); // SurfaceHolder是SurfaceView的控制接口
			

			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder.addCallback(new SurfaceCallback());
			
			// Built on the main thread in onCreate, so handleMessage runs there. The TimerTask
			// runs on the Timer's own thread and hands the hiding over through this message rather
			// than touching the views itself.
			final Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(tool_top.getVisibility()==View.VISIBLE){
						tool_top.setVisibility(View.GONE);
						tool_bottom.setVisibility(View.GONE);
					}
				}
			};
			mTimerTask = new TimerTask(){
				public void run() {
					// Only a positive count ticks, so zero means no hide is pending; the message
					// is sent once, on the tick that goes from 1 to 0.
					if(hideCountdown>0){
						hideCountdown--;
						if (hideCountdown == 0) {
							mHandler.sendEmptyMessage(1);
						}
					}
				}
			};
			// First tick runs at once, then every 1000 ms, so setting hideCountdown to 5 hides the
			// toolbars about five seconds later.
			mTimer.scheduleAtFixedRate(mTimerTask,0, 1000);
			
		} catch (Exception e) {
			Helper.log(e.getMessage());
			Helper.toash(mContext, "非常抱歉，该机型暂不支持视频在线播放\n\n 请尝试离线缓存后播放");
		}
	}
	
	/**
	 * Copies the player's position in milliseconds into the seek bar. Each setProgress reaches
	 * onProgressChanged with fromUser false, and that is what counts seekCountdown down after a
	 * seek.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			try {
				while(seekBarAutoFlag){
					if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
						seekBar.setProgress(mediaPlayer.getCurrentPosition());
					}
				}
			} catch (Exception e) {
			}
		}
	};

	private class SurfaceCallback implements Callback {
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// 当SurfaceHolder被修改的时候回响应此函数，这个方法至少会在surfaceCreated调用后被执行一次
		}

		public void surfaceCreated(SurfaceHolder holder) {
			playVideo();
		}

		/**
		 * A released player can't be reused, so the field is cleared and the next surfaceCreated
		 * builds a new one through playVideo.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mediaPlayer != null) {
				mediaPlayer.release();// 解除资源对象
				mediaPlayer = null;
			}
		}
	}

	private class SeekBarChangeListener implements OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// After a user seek the count is set to 3 and drops to 2 in the same call; the next
			// two polling updates take it to 1 and 0, and the one after that hides the overlay.
			if(progress>=0){
				if(fromUser){
					mLoading.setVisibility(View.VISIBLE);
					loading_img.setVisibility(View.VISIBLE);
					//视频定位
					mediaPlayer.seekTo(progress);
					seekCountdown = 3;
					hideCountdown = 5;
				}
				if(seekCountdown == 0){
					mLoading.setVisibility(View.GONE);
				}else{
					seekCountdown--;
				}
	             videoTimeTextView.setText(getShowTime(progress)+"/"+videoTimeString);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}
	
	
	public void playVideo() {
		// Each call creates a fresh player, and listeners must be set before prepareAsync. One that
		// onResume made before the surface came back is released first.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.reset();// 重置为初始状态
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		try {

			mediaPlayer.setDataSource(urlString);
			mediaPlayer.prepareAsync();// 异步方式

		} catch (IOException e) {
			Toast.makeText(this, "加载视频错误！", Toast.LENGTH_LONG).show();
		}

	}
	
	

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop_play));
			mLoading.setVisibility(View.GONE);
			
			loading_img.setVisibility(View.GONE);
			loading_text.setVisibility(View.GONE);
			
			// The saved position is used once and reset to -1, so a later prepare starts from the
			// beginning.
			if (Constants.playPosition >= 0) {
				// 跳到指定位置开始播放
				mediaPlayer.seekTo(Constants.playPosition);
				Constants.playPosition = -1;
			}
			// Set before the polling thread starts; otherwise its loop would find the flag false
			// and exit at once.
			seekBarAutoFlag = true;
			seekBar.setMax(mediaPlayer.getDuration());
			videoTimeLong = mediaPlayer.getDuration();
			videoTimeString = getShowTime(videoTimeLong);
			videoTimeTextView.setText("00:00:00"+"/"+videoTimeString);
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			
			playButton.setOnClickListener(this);

			mediaPlayer.start();
			
			mediaPlayer.setDisplay(surfaceHolder);
			/* 开启线程更新时间滚动条 */
			new Thread(runnable).start();
			mediaPlayer.setScreenOnWhilePlaying(true); //设置屏幕萤光慕不会熄灭
			surfaceHolder.setKeepScreenOn(true);
			changeVideoSize();// 设置播放高宽
			
			findViewById(R.id.toolCenter).setEnabled(true);
			playButton.setEnabled(true);
			seekBar.setEnabled(true);
			
			tool_top.setVisibility(View.VISIBLE);
			tool_bottom.setVisibility(View.VISIBLE);
			mTitle_Text.setText(source_title);
			
			hideCountdown = 5;
			
		} catch (Exception e) {
		}
	}



	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		mLoading.setVisibility(View.VISIBLE);
		loading_img.setVisibility(View.GONE);
		loading_text.setVisibility(View.VISIBLE);
		// Returning false below makes MediaPlayer go on to call onCompletion, which disables the
		// controls under this message.
		if(Helper.isOpenNetwork(mContext)){
			loading_text.setText("网络不给力,播放失败");
		}else{
			loading_text.setText("无网络连接,播放失败");
		}
		return false;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// On first launch the position is -1 and nothing happens here; playback then starts from
		// surfaceCreated.
		if (Constants.playPosition >= 0) {
			if(mediaPlayer!=null){
					// onPause ended the polling thread while playing, so a new one starts.
					if (!seekBarAutoFlag) {
						seekBarAutoFlag = true;
						new Thread(runnable).start();
					}
					// 跳转到指定位置播放
					mediaPlayer.seekTo(Constants.playPosition);
					mediaPlayer.start();
			}else{
				playVideo();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Only a playing player records its position; one paused by the button already stored
			// it in onClick.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				Constants.playPosition = mediaPlayer.getCurrentPosition();// 记录播放位置
				mediaPlayer.pause();
				seekBarAutoFlag = false ;
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mediaPlayer!=null){
			// The position goes into the static field, not the Bundle, and onRestoreInstanceState
			// reads nothing back.
			Constants.playPosition = mediaPlayer.getCurrentPosition();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mediaPlayer != null) {
				seekBarAutoFlag = false ;
				if (mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				// Cleared so the next video opened starts from zero instead of this one's
				// position.
				Constants.playPosition = -1;
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {}
		
		try{
			// Stops the hide ticks so the timer thread no longer runs after the activity is gone.
			mTimerTask.cancel();
			mTimer.cancel();
		}catch(Exception e){}
		
	}
	
	

	@SuppressLint("SimpleDateFormat")
	public String getShowTime(long position) {
		// Worked number: 3,725,000 ms is 62 minutes, which is at least 60, so the HH:mm:ss pattern
		// gives "01:02:05".
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(position);
		SimpleDateFormat formatter;
		// Hours are shown from 60 minutes on. For example, 90000 ms is 1 minute and uses mm:ss.
		// The position is a length of time, so it is formatted in UTC, not the local zone.
		if (position / (1000 * 60) >= 60) {
			formatter = new SimpleDateFormat("HH:mm:ss");
		} else {
			formatter = new SimpleDateFormat("mm:ss");
		}
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(cal.getTime());
	}
	
	private long mExitTime;
	@Override
	public void onBackPressed() {
		// mExitTime starts at 0, so the first press always shows the hint; a second press within
		// 2000 ms finishes the activity.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Helper.toash(mContext, "再按一次退出播放");
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	/**
	 * 设置视频宽高
	 */
	public void changeVideoSize() {
		// Sizes the surface to the screen pixels measured in onCreate, whatever the video's own
		// dimensions are.
		LayoutParams lp = new LayoutParams(screenWidth, screenHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		surfaceView.setLayoutParams(lp);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Puts the bar at its end, since the polling loop only updates while the player is
		// playing.
		seekBar.setProgress((int) videoTimeLong);
		seekBarAutoFlag = false ;
		
		// A cancelled Timer can't be scheduled again, so the toolbars shown below stay up for the
		// rest of the activity.
		mTimerTask.cancel();
		mTimer.cancel();
	
		findViewById(R.id.toolCenter).setEnabled(false);
		playButton.setEnabled(false);
		seekBar.setEnabled(false);
		
		tool_top.setVisibility(View.VISIBLE);
		tool_bottom.setVisibility(View.VISIBLE);
		if(Helper.isOpenNetwork(mContext)){
			mTitle_Text.setText(source_title+"-已播放完毕");
		}
	}

	@Override
	public void onClick(View v) {
		// Any click restarts the five-second hide countdown.
		hideCountdown = 5;
		if(v == playButton){
			if (mediaPlayer != null ) {
				if (mediaPlayer.isPlaying()) {
					Constants.playPosition = mediaPlayer.getCurrentPosition();//记录播放位置
					mediaPlayer.pause();
					playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.start_play));
				}else{
					// Resuming depends on a saved position; pausing above always stores one, so
					// pause then play resumes where it stopped and clears the field.
					if (Constants.playPosition >= 0) {
						
						mediaPlayer.seekTo(Constants.playPosition);
						mediaPlayer.start();
						Constants.playPosition = -1;
						playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop_play));
					}
				}
			}else{
				Helper.toash(mContext, "读取数据中，请稍后...");
			}
		}
		
		if(v.getId() == R.id.mTitle_back){
			finish();
		}
		
		if(v.getId() == R.id.toolCenter){
			if(tool_top.getVisibility()==View.VISIBLE){
				tool_top.setVisibility(View.GONE);
				tool_bottom.setVisibility(View.GONE);
				// Zero stops the countdown, so the timer doesn't hide the already hidden bars
				// again.
				hideCountdown = 0;
			}else{
				tool_top.setVisibility(View.VISIBLE);
				tool_bottom.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
