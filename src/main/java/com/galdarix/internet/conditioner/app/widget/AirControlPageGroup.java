/*
 * Runs the air-conditioner control screen. The screen stacks a full-screen SurfaceView that plays
 * segments of one raw background video, an image mask over it, a ViewPager with one AirControlPage
 * per group plus an optional trailing add-group page, a row of navigation dots and a global mask.
 * The activity fills mItems with addPages, binds the title-bar views with initParentView and
 * builds dots with inflateNavGroup; most helpers then forward to the page at mApp.curGroupIndex in
 * mItems. User actions from buttons, dialogs and voice are turned into command strings and run
 * through exe, which starts a CommandTask. A fast upward fling slides the whole group up with a
 * Scroller and pauses the video, and a tap in the content area slides it back and schedules a
 * replay through mHandler. Speech-recognizer text is sent to a server, handleResult maps the
 * parsed reply onto command pairs, and text-to-speech reads the feedback aloud.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.CommandTask;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.AutoSetResult;
import com.galdarix.internet.conditioner.app.bean.CloudInfoResult;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.common.BitmapUtil;
import com.galdarix.internet.conditioner.app.common.DimensionPixelUtil;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.ui.AdditionalActivity;
import com.galdarix.internet.conditioner.app.ui.AirControlActivity;
import com.galdarix.internet.conditioner.app.ui.AirControlWarnActivity;
import com.galdarix.internet.conditioner.app.ui.LoginActivity;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.iflytek.ui.UploadDialog;
import com.itotem.loghandler.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Implements SurfaceHolder.Callback so the video player is created and reset with the surface,
 * OnClickListener for the title buttons and the add-group icon, and RecognizerDialogListener to
 * collect and dispatch speech-recognition results.
 */
public class AirControlPageGroup extends RelativeLayout implements
		SurfaceHolder.Callback, View.OnClickListener, RecognizerDialogListener {
	/**
	 * Handled by seeking to the loop point of the current mode segment. It is posted from
	 * onSeekComplete with a mode-dependent delay and 400 ms after the group slides back down.
	 */
	public static final int HANDLER_MSG_WHAT_VIDEO_REPLAY = 200;
	/**
	 * Posted 2000 ms after the first start of the mode-1 segment. The handler ignores it while the
	 * group is slid up.
	 */
	public static final int HANDLER_MSG_WHAT_PLAY_GIF_ANIM = 300;

	/**
	 * Posted 1500 ms after the first start when no earlier seek has completed. The mask is hidden
	 * only if isVideoSuppport is still true, so a player error inside that window leaves the
	 * static image showing.
	 */
	private static final int HANDLER_MSG_WHAT_CHECK_VIDEO_ERROR = 100;

	/**
	 * Prefix of the resource URI built in initPlayer as prefix + package name + separator + raw
	 * resource id.
	 */
	private static final String URI_RESOURCE_PROTOCAL = "android.resource://";

	private AirControlActivity mCtx;
	private AppContext mApp;

	/**
	 * Obtained on ACTION_DOWN and recycled and nulled on ACTION_UP, so it is null between
	 * gestures.
	 */
	private VelocityTracker mVelocityTracker;
	// 当手指在屏幕上滑动x>X轴轨道阀值时，开始切换页面
	private static final int SNAP_Y_MIN_DISTANCE = 100;
	// 当手指在屏幕上滑动速度超过X时，开始切换页面
	private static final int SNAP_VELOCITY = 300;

	private float mLastMotionX;
	private float mLastMotionY;
	private Button pAdditional;
	private ImageView pAdditionalMask;
	private Button pAirWarn;
	private LinearLayout pAirMembers;
	private ImageView titleMask;
	private ImageView pTitleBtnMain;
	private SurfaceView mBg;
	private ImageView mBgMask;
	/**
	 * Paging is switched off in onInterceptTouchEvent while a touch starts on the visible seek
	 * bar.
	 */
	private CustomViewPager mViewPager;
	private LinearLayout mNavGroup;
	private ImageView mGloableMask;
	/**
	 * Set in onPageSelected and resetCurPageNo. Unlike mApp.curGroupIndex it can point at the tail
	 * add-group page.
	 */
	private int mCurPageNo;
	private MediaPlayer mMediaPlayer;
	/**
	 * Raw list holding one AirControlPage per group, in group order, optionally followed by one
	 * RelativeLayout tail page. Helpers read it at mApp.curGroupIndex and check the type before
	 * casting.
	 */
	private List mItems = new ArrayList();
	/**
	 * Length in ms of the background video, split into four equal mode segments. A seek target is
	 * modeIndex * videoDuration / 4 + delta; for mode 2 the segment starts at 2 * 39400 / 4 =
	 * 19700 ms.
	 */
	private int videoDuration = 39400;
	private AirPageAdapter adapter;
	/**
	 * Holds the most recently started CommandTask; each exe call replaces it.
	 */
	CommandTask task;
	private SharedPreferencesUtil spUtil;
	// iflytek sdk
	private SynthesizerPlayer player; // tts synthesizer
	/**
	 * Kept so cancelVoicePlay can remove a posted voice command before it runs.
	 */
	Runnable voiceCommandRunnable;

	/**
	 * Set by playBgVideo and cleared on the next seek completion; it selects the first-play delays
	 * instead of the loop delays.
	 */
	boolean isFirstPlay;

	/**
	 * Becomes true only when the mode-1 loop restarts, which isSnowing needs.
	 */
	private boolean isVideoRepeating;

	/**
	 * 首次在本地控制云模式时，将设定温度初始化为24度
	 */
	private boolean isFirstControlLocalCloud = false;
	/**
	 * Speech-recognition dialog; this class is its listener and handles its dismiss and cancel.
	 */
	RecognizerDialog iatDialog;
	RecognizerDialogListener iatListener;
	UploadDialog uploadDialog;

	/**
	 * True from handleResult until the command is spoken back or rejected; onVoiceCommandSuccess
	 * speaks only while it is set.
	 */
	private boolean isVocieCommand;

	SynthesizerPlayerListener ttsPlayListener;

	/**
	 * Text to show in the page panel when speech playback begins. Null means no playback is
	 * pending, which is how the recognizer dismiss listener decides whether to re-enable the voice
	 * button.
	 */
	private String resultVoiceText;

	private SynthesizerPlayerListener ttsPlayerListener;
	/**
	 * Loading dialog shown during synthesis of any text except the welcome line; cancelling it
	 * stops the synthesizer.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Accumulates recognizer fragments from onResults; onEnd sends it and empties it.
	 */
	private StringBuilder command = new StringBuilder();
	/**
	 * Feedback text built by handleResult and spoken by onVoiceCommandSuccess after a voice
	 * command succeeds.
	 */
	private StringBuilder curExeCmd = new StringBuilder();
	/**
	 * Field rather than local so the sleep-confirmation button in handleResult can still read its
	 * size when pressed.
	 */
	HashMap<String, String> cmdMap = new HashMap<String, String>();

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the constructing
	 * thread's looper; background threads post their parsed results through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_MSG_WHAT_CHECK_VIDEO_ERROR) {
				if (isVideoSuppport) {
					mBgMask.setVisibility(View.INVISIBLE);
				}
			} else if (msg.what == HANDLER_MSG_WHAT_VIDEO_REPLAY) {
				Log.i(TAG, "Handler_msg.what_HANDLER_MSG_WHAT_VIDEO_REPLAY");
				Log.i(TAG,
						"Handler_msg.what_HANDLER_MSG_WHAT_VIDEO_REPLAY  with  isVideoSuppport < "
								+ isVideoSuppport + ">");
				// Hides the global mask when the current device has no warnings.
				if (mCtx.getWarnSize(mApp.curDevMac, true) == 0
						&& mGloableMask.isShown()) {
					mGloableMask.setVisibility(View.INVISIBLE);
				}
				if (isVideoSuppport) {
					if (mApp.curDevCanOpera()) {
						mBgMask.setVisibility(View.INVISIBLE);
					}
					playLastBgVideo();

				}

			} else if (msg.what == HANDLER_MSG_WHAT_PLAY_GIF_ANIM) {
				// Skips the animation if the group was slid up after the message was posted.
				if (!isUp) {
					playGifAnim();
				}
			}
		};
	};
	/**
	 * Set by addTailPage and reset by addPages. isLastAirPage and the fling checks treat the last
	 * page as the tail page only while this is set.
	 */
	private boolean hasTailPage = false;
	/**
	 * The add-group page is appended only while there are fewer groups than this. Dot styling also
	 * uses it.
	 */
	private static final int MAX_GROUP_SIZE = 16;
	private static final String TAG = "AirControlPageGroup";
	/* 碎片视频背景资源数组 */
	private int[] _videoAnimBgRes = { R.drawable.bg_video_mode_cloud, // "云模式";
			R.drawable.bg_video_mode_zhileng, // "制冷";
			R.drawable.bg_video_mode_zhire, // "制热";
			R.drawable.bg_video_mode_chushi, // "除湿";
	};
	/**
	 * Raw video resource whose id ends the URI passed to the player.
	 */
	private final int videoBgRes = R.raw.videobg;
	/**
	 * Drives the vertical slide; computeScroll applies its offsets frame by frame.
	 */
	private Scroller mScroller;
	/** 手指滚动下来的距离 ***/
	private int mScrollDis;
	/** 导航栏的 高度 **/
	private int mTabDis;
	/** 滚动的整个区域 **/
	private android.graphics.RectF mRectF;
	/**
	 * Cleared on the first settled page change; until then resumeVideoBg skips networkOpera.
	 */
	private boolean isFirst = true;

	/**
	 * True while the group is slid up. It blocks video seeks, GIF playback and hiding the title
	 * mask.
	 */
	private boolean isUp = false;
	/**
	 * 滚动的时候，viewpager中滑动条的矩阵
	 */
	private Rect seekbarHitRect = null;

	// 云 0，制冷 1，制热 2，除湿 3； 即mCurModeIndex = 0，1，2，3；不在这四种模式则为-1
	private int mCurModeIndex = -1;

	/**
	 * True from onPrepared until surfaceDestroyed resets the player; playBgVideo seeks only while
	 * it is set.
	 */
	protected boolean vpPrepared = false;

	/**
	 * Set to false by the player error listener; nothing in this class sets it back to true. While
	 * false, no replay or mask hiding happens.
	 */
	protected boolean isVideoSuppport = true;

	/**
	 * Set after the first seek completes, so later first plays hide the mask at once instead of
	 * waiting for the 1500 ms check.
	 */
	boolean hasVpSeek = false;

	/**
	 * View.isShown also needs every ancestor to be visible, so this is false while the group
	 * itself is hidden.
	 */
	public boolean isGloableShown() {
		return mGloableMask.isShown();
	}

	/**
	 * The page objects are the views themselves, so instantiateItem adds and returns the same
	 * object and isViewFromObject compares identity.
	 */
	class AirPageAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Only the two kinds of entry stored by addPages occur, so anything that is not an
			// AirControlPage is treated as the RelativeLayout tail page.
			Object obj = mItems.get(position);
			if (obj instanceof AirControlPage) {
				container.addView((AirControlPage) obj);
			} else {
				container.addView((RelativeLayout) obj);
			}
			return mItems.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			if (object instanceof AirControlPage) {
				container.removeView((AirControlPage) object);
			} else {
				container.removeView((RelativeLayout) object);
			}
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public AirControlPageGroup(Context context) {
		this(context, null);
	}

	/**
	 * The context is cast to AirControlActivity, so inflating this view anywhere else throws
	 * ClassCastException. Sizes, views and speech components are all set up here before the
	 * activity calls the init methods.
	 */
	public AirControlPageGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = (AirControlActivity) context;
		mApp = (AppContext) mCtx.getApplication();
		spUtil = SharedPreferencesUtil.getInstance(mApp);
		// Cancelling the loading dialog stops synthesis, hides the panel and clears
		// resultVoiceText, just like the end of playback.
		progressDialog = new ProgressDialog(context, true,
				new ProgressDialog.OnCancelListener() {
					@Override
					public void onCancel() {
						Log.i(TAG, "player cancel!");
						hideVoiceTextPannel();
						resultVoiceText = null;
						setVoiceBtnEnable("ttsPlayerListener>onCancel");
						player.cancel();
					}
				});

		mScroller = new Scroller(context);
		// Slide distance of 110 dp and navigation height of 100 dp, both converted to pixels.
		mScrollDis = (int) DimensionPixelUtil.getDimensionPixelSize(
				TypedValue.COMPLEX_UNIT_DIP, 110, mCtx);
		mTabDis = (int) DimensionPixelUtil.getDimensionPixelSize(
				TypedValue.COMPLEX_UNIT_DIP, 100, mCtx);
		// Tap area used while slid up: full width and screen height minus both distances. At
		// density 3 on a 1920 px tall screen that is 1920 - 330 - 300 = 1590 px.
		mRectF = new RectF(0, 0, getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels - mScrollDis
						- mTabDis);
		initSelfView();
		initKdaVoiceComponent();
	}

	/**
	 * The recognizer dialog and the synthesizer are both created with the app id string resource.
	 * This class receives recognition results and ttsPlayerListener receives playback events.
	 */
	private void initKdaVoiceComponent() {
		iatDialog = new RecognizerDialog(mCtx, "appid="
				+ mCtx.getString(R.string.app_id_KDXF));
		player = SynthesizerPlayer.createSynthesizerPlayer(mCtx, "appid="
				+ mCtx.getString(R.string.app_id_KDXF));
		player.setVoiceName("vivivils"); // 设置合成发音人
		// Playback start swaps the loading dialog for the text panel; playback end hides the panel
		// and re-enables the voice button.
		ttsPlayerListener = new SynthesizerPlayerListener() {

			public void onBufferPercent(int percent, int beginPos, int endPos) {
			}

			public void onPlayBegin() {
				// The welcome text from showIatDialog also goes through here, so it is shown in
				// the panel as well.
				if (resultVoiceText != null && !"".equals(resultVoiceText)) {
					dismissVoiceSynthesizerProgressDialog();
					showTextPannel(resultVoiceText);
				}
			}

			public void onPlayPaused() {
			}

			public void onPlayPercent(int percent, int beginPos, int endPos) {
			}

			public void onPlayResumed() {
			}

			public void onEnd(SpeechError speechError) {
				// 语音播放结束，隐藏用户数据反馈弹框
				hideVoiceTextPannel();
				resultVoiceText = null;
				setVoiceBtnEnable("ttsPlayerListener>onEnd");
			}
		};

		iatDialog.setListener(this);
		// When recognized text will be spoken, resultVoiceText is set and the TTS end callback
		// re-enables the button instead.
		iatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				Log.i(TAG, "onDismiss - itaDialog");
				if (resultVoiceText == null) {
					setVoiceBtnEnable("iatDialog>dismiss");
				}
			}
		});
		iatDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				setVoiceBtnEnable("iatDialog>onCancel");
			}
		});

	}

	/**
	 * dismiss can throw if the window is already gone; the exception is swallowed so callers
	 * continue.
	 */
	private void dismissVoiceSynthesizerProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The size check guards against an index past the pages, and the type check skips the tail
	 * page. Most forwarding helpers below follow this pattern.
	 */
	private void hideVoiceTextPannel() {
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).hideVoiceTextPannel();
			}
		}
	}

	public boolean isVoiceTextPannelDisplay() {
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				return ((AirControlPage) obj).isVoiceTextPannelDisplay();
			}
		}
		return false;
	}

	public void showTextPannel(String text) {
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).showTextPannel(text);
			}
		}
	}

	/**
	 * 设置语音按钮是否可用
	 * 
	 * @param msg
	 */
	public void setVoiceBtnEnable(String msg) {
		// msg is only logged to trace the caller. The loading dialog is dismissed only when
		// curGroupIndex is inside mItems.
		Log.i(TAG, "setVoiceBtnEnable method is called with msg:" + msg);
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).setVoiceBtnEnable();
			}
			dismissVoiceSynthesizerProgressDialog();
		}
	}

	/**
	 * Children are added in z-order: video surface, video mask, pager, dots and then the global
	 * mask on top.
	 */
	@SuppressLint("ResourceAsColor")
	private void initSelfView() {
		setBackgroundDrawable(null);
		// mBg
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mBg = new SurfaceView(mCtx);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(ALIGN_PARENT_LEFT);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(ALIGN_PARENT_TOP);

		mBg.setLayoutParams(params);

		addView(mBg);

		surfaceHolder = mBg.getHolder();
		// Push-buffer type lets MediaPlayer render into the surface on older platform versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// surfaceCreated builds the player, so playback starts only once the surface exists.
		surfaceHolder.addCallback(this);

		// mBgMask
		LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mBgMask = new ImageView(mCtx);
		mBgMask.setLayoutParams(params1);
		mBgMask.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mBgMask);

		mViewPager = new CustomViewPager(mCtx, null);

		addView(mViewPager, params1);

		// onPageSelected updates the title and device display at once; member icons and network
		// queries wait until the pager settles.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Set on selection and consumed on the next idle state, so idle states without a page
			// switch trigger nothing.
			boolean isRealPageChange = false;
			int mPosition = 0;

			@Override
			public void onPageSelected(int position) {
				mPosition = position;
				mCurPageNo = position;
				Log.i(TAG,
						"OnPageChangeListener_onPageSelected with mCurPageNo <  "
								+ mCurPageNo + ">");
				mHandler.removeMessages(HANDLER_MSG_WHAT_PLAY_GIF_ANIM);
				displayTitleView(position);
				// The tail page has no device, so only warnings are refreshed for it.
				if (!isLastAirPage(position)) {
					refreshCurDisplayDev("onPageSelected");
				} else {
					mCtx.refreshWarnDisplay();
				}
				isRealPageChange = true;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// State 0 is the idle scroll state.
				if (state == 0 && isRealPageChange) { // 静止不动 且 为真实 从 一个page 到
													// 另一个page的切换
					isRealPageChange = false;
					onPageChange(mPosition);
				}
			}

		});

		mNavGroup = new LinearLayout(mCtx);
		// Height is 30 raw pixels, not dp.
		LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, 30);
		mNavGroup.setGravity(Gravity.CENTER);
		params2.addRule(ALIGN_PARENT_BOTTOM);
		params2.addRule(CENTER_HORIZONTAL);
		addView(mNavGroup, params2);

		// mGloableMask
		mGloableMask = new ImageView(mCtx);
		LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mGloableMask.setBackgroundResource(R.drawable.main_focus_down);
		mGloableMask.setScaleType(ImageView.ScaleType.FIT_XY);
		hideGloableMask("initSelfView");
		addView(mGloableMask, params3);

		// 收集整个屏幕范围内的透明区域
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		Rect rect = new Rect(0, 0, screenWidth, screenHeight);
		Region region = new Region();
		region.set(rect);
		gatherTransparentRegion(region);
	}

	/**
	 * Called once the pager settles on a page. On a group page it rebuilds the member row and, for
	 * an operable device, fetches the sleep and cloud data.
	 */
	public void onPageChange(int position) {
		if (!isLastAirPage(position)) {
			initAirMembers(position);
			if (mApp.curDevCanOpera()) {
				networkOpera();
			}
			isFirst = false;
		}
	}

	/**
	 * Unlike showVoiceIcon, the bound check uses the index passed in.
	 */
	private void hideVoiceIcon(int index) {
		if (mItems.size() > index) {
			Object obj = mItems.get(index);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).hideVoiceIcon();
			}
		}
	}

	private void showVoiceIcon(int index) {
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(index);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).showVoiceIcon();
			}
		}
	}

	/**
	 * Shown only for a valid group and only if not already visible.
	 */
	public void displayAirWarnButton() {
		if (pAirWarn != null) {
			if (!pAirWarn.isShown() && !mApp.isInValidGroup()) {
				pAirWarn.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * For the tail page all title buttons are made inert, the right button reads "new group" and
	 * the title mask blocks touches. For a group page the index is stored in the app and in
	 * preferences, and the right button shows the group name or hides for an invalid group.
	 */
	public void displayTitleView(int pageIndex) {

		boolean isAdd = false;
		// Resets the power icon to off; syncTitleUI switches it on once device state is known.
		pTitleBtnMain.setImageResource(R.drawable.off);

		if (isLastAirPage(pageIndex)) {
			pTitleBtnMain.setClickable(false);
			if (!pAirWarn.isShown()) {
				pAirWarn.setVisibility(View.VISIBLE);
			}
			pAirWarn.setText(R.string.new_group);
			pAdditional.setClickable(false);
			pAirWarn.setClickable(false);
			showTitleMask();
			isAdd = true;
		} else {
			// Updated only for group pages, so while the tail page shows, helpers keyed on
			// curGroupIndex still address the last group page.
			mApp.curGroupIndex = pageIndex;
			spUtil.saveLastAirGroupIndex(pageIndex);
			pTitleBtnMain.setClickable(true);
			pAdditional.setClickable(true);
			if (!mApp.isInValidGroup()) {
				pAirWarn.setClickable(true);
				pAirWarn.setText(mApp.getCurrentGroup().getGroupName());
			} else {
				pAirWarn.setVisibility(View.INVISIBLE);
			}
			hideTitleMask();
		}
		// isAdd selects the add-style highlight for the tail dot.
		navChange(pageIndex, isAdd);
	}

	@SuppressWarnings("unused")
	private String getTextWithEllipsis(String groupName) {
		String result = groupName;
		if (result.length() > 4) {
			result = result.substring(0, 3).concat("...");
		}
		return result;
	}

	/**
	 * 
	 * 判断当前页是否是末尾添加集团的页面
	 * 
	 * @param pageIndex
	 *            分页索引
	 * @return true:最后一页，false:不是最后一页
	 * 
	 */
	public boolean isLastAirPage(int pageIndex) {
		// With three groups and a tail page mItems holds four entries, so only index 3 counts as
		// the tail; without a tail page the result is always false.
		if (hasTailPage
				&& (pageIndex + 1 == mItems.size() || pageIndex == mItems.size() - 1)) {
			return true;
		}
		return false;
	}

	public boolean isLastAirPage() {
		return isLastAirPage(mCurPageNo);
	}

	/**
	 * Binds views owned by the activity layout; it must run before displayTitleView, syncTitleUI
	 * or the member methods, which use these fields without null checks.
	 */
	public void initParentView() {
		pAdditional = (Button) mCtx.findViewById(R.id.title_main_left); // 添加操作
		pAdditionalMask = (ImageView) mCtx
				.findViewById(R.id.title_main_left_mask);
		pAirWarn = (Button) mCtx.findViewById(R.id.title_main_right); // 警报button
		pTitleBtnMain = (ImageView) mCtx.findViewById(R.id.title_main_middle); // 开机关机
		pAirMembers = (LinearLayout) mCtx.findViewById(R.id.air_members); // 空调成员

		titleMask = (ImageView) mCtx.findViewById(R.id.mask);

		pAdditional.setOnClickListener(this);
		pAirWarn.setOnClickListener(this);
		pTitleBtnMain.setOnClickListener(this);
		// Consuming every touch lets the visible mask block the title buttons underneath.
		titleMask.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}

	public void showTitleMask() {
		titleMask.setVisibility(View.VISIBLE);
	}

	public void hideTitleMask() {
		titleMask.setVisibility(View.GONE);
	}

	/**
	 * Adds the page straight to the pager as a child, not through mItems and the adapter.
	 */
	public void addAirPage(AirControlPage childLayout) {
		mViewPager.addView(childLayout);
	}

	/**
	 * The centered icon carries id add_new_group, so its taps reach onClick.
	 */
	public RelativeLayout addTailPage() {
		RelativeLayout rl = new RelativeLayout(mCtx);
		rl.setBackgroundResource(R.drawable.bg_air_new);
		ImageView iv = new ImageView(mCtx);
		iv.setImageResource(R.drawable.icon_add_air_xml);
		iv.setId(R.id.add_new_group);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(iv, lp);
		iv.setOnClickListener(this);
		hasTailPage = true;
		return rl;
	}

	/**
	 * One 4 dp dot per entry in mItems, including the tail page, spaced 8 dp apart. Dots are
	 * appended, so calling it again without clearing mNavGroup (removeAllViews does this) adds a
	 * second set.
	 */
	public void inflateNavGroup() {
		int childCount = mItems.size();
		Log.i(TAG, "inflateNavGroup > childCount :" + childCount);
		for (int i = 0; i < childCount; i++) {
			ImageView iv = new ImageView(mCtx);
			int imgPointSize = (int) DimensionPixelUtil.getDimensionPixelSize(
					TypedValue.COMPLEX_UNIT_DIP, 4, mCtx);
			int imgPointMarginValue = (int) DimensionPixelUtil
					.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 8, mCtx);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					imgPointSize, imgPointSize);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			// The first dot gets no left margin so the row stays centered.
			if (i != 0 && i <= MAX_GROUP_SIZE - 1) {
				lp.leftMargin = imgPointMarginValue;
			}
			setNavPointRes(i, iv, childCount);
			mNavGroup.addView(iv, lp);
		}
	}

	public boolean isPageUp() {
		return isUp;
	}

	/**
	 * 
	 * 刷新当前显示的设备界面
	 * 
	 * @param msg
	 *            调用来源，用于日志
	 * 
	 */
	public void refreshCurDisplayDev(String msg) {
		Log.i(TAG, "refreshCurDisplay_with param msg   < " + msg + ">");
		// Records the current device MAC, shows or clears its offline label and updates the voice
		// and related icons. It then either asks the device for its state or pushes the cached
		// state to the page.
		DevStInfo currentDev = mApp.getCurrentDev();
		if (currentDev != null) {
			Log.i(TAG,
					"refreshCurDisplay_currentDev.isCanOper() < "
							+ currentDev.isCanOper() + ">");
			Log.i(TAG,
					"refreshCurDisplay_currentDev.hasReportedStatus() < "
							+ currentDev.hasReportedStatus() + ">");
			// Many checks elsewhere, such as isInCloud and isInSleep, use this MAC.
			mApp.curDevMac = currentDev.mac;
			if (currentDev.isCanOper()) {
				hideOfflineText(currentDev.mac);
				showVoiceIcon(mApp.curGroupIndex);
			} else {
				showOfflineText(currentDev.mac);
				// 关闭语音
				handleOfflineUi();
			}
			// 设备没有上报数据就显示当前页时，执行一次全量查询
			if (!currentDev.hasReportedStatus() && currentDev.isCanOper()) {
				// An operable device that has not reported yet is queried with a fixed command
				// string; otherwise the cached state goes to the page with a null status.
				exe("60e0ZZ,END", 87);
			} else {
				notifyDevStatusChange(currentDev, null);
			}
			mCtx.refreshWarnDisplay();
		}
	}

	/**
	 * Status labels are tagged with their device MAC in inflateAirMembers, which is how this finds
	 * them.
	 */
	public void showOfflineText(String mac) {
		if (!TextUtils.isEmpty(mac)) {
			View v = pAirMembers.findViewWithTag(mac);
			if (v instanceof TextView) {
				((TextView) v)
						.setText(R.string.string_air_status_online_none);
			}
		}
	}

	public void hideOfflineText(String mac) {
		if (!TextUtils.isEmpty(mac)) {
			View v = pAirMembers.findViewWithTag(mac);
			if (v instanceof TextView) {
				((TextView) v).setText("");
			}
		}
	}

	/**
	 * 
	 * 网络数据操作
	 * 
	 */
	public void networkOpera() {
		// Starts two independent asynchronous requests: the sleep-curve lookup and the cloud/sleep
		// MAC lists.
		Log.i(TAG, "networkOpera method is called");
		mainUiForSleepLine();
		lookUpCloudSleepMacs();
	}

	/**
	 * The response stream is parsed on a new thread and the result applied on the main thread
	 * through mHandler. Both lists are comma-split; "a,b" gives [a, b].
	 */
	private void lookUpCloudSleepMacs() {
		Log.i(TAG, "lookUpCloudSleepMacs");
		RequestSender.sendGetExtra(mCtx, mApp.loginInfo.getSession(),
				mApp.getAllMac(), "ALL", new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(final InputStream in) {
						new Thread(new Runnable() {
							private AutoSetResult result;

							@Override
							public void run() {
								try {
									result = XMLParserUtil.parseExtra(in);
								} catch (final AppException e) {
									// A parse failure is toasted only for network logins; result
									// stays null and the lists keep their old values.
									if (mApp.isNetLogin) {
										// 异常处理
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												e.makeToast(mCtx);
											}
										});
									}
								}
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										// Only a successful result replaces the app-wide lists.
										if (result != null && result.OK()) {
											mApp.gCloudMac = new ArrayList<String>(
													Arrays.asList(result.cloudStrs
															.split(",")));
											Log.i(TAG,
													"lookUpCloudSleepMacs_gloudMac < "
															+ mApp.gCloudMac
															+ ">");
											mApp.gSleepMac = new ArrayList<String>(
													Arrays.asList(result.sleepStrs
															.split(",")));
											Log.i(TAG,
													"lookUpCloudSleepMacs_gSleepMac <"
															+ mApp.gSleepMac
															+ ">");
										}
									}
								});
							}
						}).start();

					}

					@Override
					public void onReqError(AppException e) {
					}
				});

	}

	/**
	 * Forwards to the page at the given index when that index exists and holds an AirControlPage.
	 */
	private void displaySleepCurveIcon(int index) {
		if (mItems.size() > index) {
			Object obj = mItems.get(index);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).displaySleepCurveIcon();
			}
		}
	}

	private void hideSleepCurveIcon(int index) {
		if (mItems.size() > index) {
			Object obj = mItems.get(index);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).hideSleepCurveIcon();
			}
		}
	}

	/**
	 * Restyles every dot with setNavPointRes and then highlights the selected one, using the
	 * add-style highlight when isAdd is true.
	 */
	private void navChange(int viewIndex, boolean isAdd) {
		int chlidCount = mNavGroup.getChildCount();
		// 初始化导航栏样式
		for (int i = 0; i < chlidCount; i++) {
			ImageView iv = (ImageView) mNavGroup.getChildAt(i);
			setNavPointRes(i, iv, chlidCount);
		}

		// 高亮当前的 分页导航
		ImageView iv = (ImageView) mNavGroup.getChildAt(viewIndex);
		// A null child means no dot exists at that index, for example before inflateNavGroup has
		// run.
		if (iv != null) {
			if (!isAdd) {
				iv.setBackgroundResource(R.drawable.ic_group_point_tap);
			} else {
				iv.setBackgroundResource(R.drawable.ic_group_add2);
			}
		}

	}

	/**
	 * With three groups and a tail page (count 4) indexes 0 to 2 get points and index 3 the add
	 * icon. With count 16 the last index 15 gets a plain point.
	 */
	private void setNavPointRes(int curIndex, ImageView iv, int childCount) {
		if (curIndex == childCount - 1
				&& curIndex == MAX_GROUP_SIZE - 1) {
			iv.setBackgroundResource(R.drawable.ic_group_point);
		}
		if (curIndex == childCount - 1
				&& curIndex < MAX_GROUP_SIZE - 1) {
			iv.setBackgroundResource(R.drawable.ic_group_add);
		}
		if (curIndex < childCount - 1
				&& curIndex < MAX_GROUP_SIZE - 1) {
			iv.setBackgroundResource(R.drawable.ic_group_point);
		}
	}

	/**
	 * Runs before children see each touch. It returns true while the Scroller is animating, so
	 * children get no events mid-slide, and it also consumes the tap that slides the group back
	 * down.
	 */
	public boolean onInterceptTouchEvent(MotionEvent e) {
		final int action = e.getAction();
		int deltX = 0;
		int deltY = 0;
		// 手指点击到的位置
		float curX = e.getX();
		float curY = e.getY();
		int velocityY = 1;

		// No page exists at curGroupIndex, so touches pass to children untouched.
		if (mItems.size() <= mApp.curGroupIndex) {
			return false;
		}
		Object obj = mItems.get(mApp.curGroupIndex);
		// The seek-bar rectangle is read once, from the page current at the first touch, and kept
		// for later touches.
		if (seekbarHitRect == null && obj instanceof AirControlPage) {
			seekbarHitRect = ((AirControlPage) obj).getSeekBarRect();
		}
		// 页面上移之后，点击内容区域使页面收回
		if (getScrollY() > 0 && mRectF.contains(curX, curY)
				&& mScroller.isFinished()) {
			// Slides back by mScrollDis over 500 ms and posts a replay 400 ms later, near the end
			// of the slide.
			isUp = false;
			Log.i(TAG, "scroll ↓");
			mHandler.removeMessages(HANDLER_MSG_WHAT_PLAY_GIF_ANIM);
			mScroller.startScroll(0, getScrollY(), 0, -mScrollDis, 500);
			mHandler.sendEmptyMessageDelayed(HANDLER_MSG_WHAT_VIDEO_REPLAY, 400);
			hideTitleMask();
			invalidate();
			return true;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// The tracker is created, and the down event recorded, only when none exists.
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(e);
			}
			mLastMotionX = curX;
			mLastMotionY = curY;
			// A touch starting on the visible seek bar turns paging off, so dragging the bar does
			// not flip pages.
			if (obj instanceof AirControlPage
					&& ((AirControlPage) obj).isSeekbarShown()
					&& seekbarHitRect.contains((int) curX, (int) curY)) {
				mViewPager.setPagingEnabled(false);
			} else {
				mViewPager.setPagingEnabled(true);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// 手指在屏幕上X、Y轴滑动的距离
			curY = (int) e.getY();
			// Absolute distances from the down point are used for the fling test.
			deltX = (int) Math.abs(mLastMotionX - curX);
			deltY = (int) Math.abs(curY - mLastMotionY);
			// Y轴滑动速度
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(e);
				// Units of 1000 give pixels per second; an upward movement gives a negative Y
				// velocity.
				mVelocityTracker.computeCurrentVelocity(1000);
				velocityY = (int) mVelocityTracker.getYVelocity();

			}
			// 快速向上滑动，页面上移
			if (deltY > 30 && velocityY < -SNAP_VELOCITY
					&& deltX < SNAP_Y_MIN_DISTANCE) {
				// A fast, mostly vertical upward move slides the group up, e.g. deltY 40,
				// velocityY -500 and deltX 20. It happens only from scroll 0, never on the tail
				// page and never mid-animation.
				if (getScrollY() == 0
						&& !((mCurPageNo == mItems.size() - 1) && hasTailPage)) {
					if (mScroller.isFinished()) {
						Log.i(TAG, "scroll ↑");
						mHandler.removeMessages(HANDLER_MSG_WHAT_VIDEO_REPLAY);
						mHandler.removeMessages(HANDLER_MSG_WHAT_PLAY_GIF_ANIM);
						stopSnowNumAnimation();
						// From scroll 0 the distance is just mScrollDis.
						mScroller.startScroll(0, getScrollY(), 0, getScrollY()
								+ mScrollDis, 500);
						if (!mGloableMask.isShown() && mApp.curDevCanOpera()) {
							mGloableMask.setVisibility(View.VISIBLE);
						}
						isUp = true;
						showVideoBgMask();
						showTitleMask();
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
						}
						invalidate();
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// In virtual mode a downward fling (more than 200 px at more than 300 px/s) opens
			// LoginActivity from the parent activity and finishes the parent.
			if (mApp.isVirtual) {
				deltY = (int) Math.abs(e.getY() - mLastMotionY);
				// Y轴滑动速度
				if (mVelocityTracker != null) {
					mVelocityTracker.addMovement(e);
					mVelocityTracker.computeCurrentVelocity(1000);
					velocityY = (int) mVelocityTracker.getYVelocity();

				}
				// 向下滑动，进入空调登录页面
				if (deltY > 200 && velocityY > SNAP_VELOCITY) {
					if (getScrollY() == 0
							&& !((mCurPageNo == mItems.size() - 1) && hasTailPage)) {
						if (mScroller.isFinished()) {
							Intent intent = new Intent(mCtx.getParent(),
									LoginActivity.class);
							mCtx.getParent().startActivity(intent);
							mCtx.getParent().finish();
							mCtx.getParent().overridePendingTransition(
									R.anim.push_down_in, R.anim.push_down_out);

						}
					}
				}
			}
			// Ends the gesture so the next ACTION_DOWN obtains a fresh tracker.
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}

			break;
		}

		}
		// Intercepts only while a slide is still running.
		return !mScroller.isFinished();
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	// 停止当前页的雪花数字动画
	private void stopSnowNumAnimation() {
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).stopSnowNumAnimation();
			}
		}
	}

	// 视频播放器接口实现
	private SurfaceHolder surfaceHolder;

	/**
	 * Each new surface gets a fresh MediaPlayer bound to the holder; preparation is asynchronous,
	 * and onPrepared starts the first seek.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		initPlayer();
		mMediaPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "surfaceChanged");

	}

	/**
	 * Resetting drops the data source, so vpPrepared is cleared and seeks wait until a new player
	 * is prepared.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		// 屏幕被手机上锁时，mBg会走surfaceDestroyed方法
		mHandler.removeMessages(HANDLER_MSG_WHAT_VIDEO_REPLAY);
		mMediaPlayer.reset();
		vpPrepared = false;

		cleanSnow();
	}

	private void cleanSnow() {

	}

	/**
	 * Reacts only when the mode changes or the device cannot be operated. A device that cannot be
	 * operated gets index -1, which makes showVideoBgMask show the snow image.
	 */
	public void changeBg(int modeIndex, DevStInfo dev) {
		Log.i(TAG,
				"changeBg_with param modeIndex < "
						+ modeIndex
						+ ">                                   mCurModeIndex <"
						+ mCurModeIndex + ">dev.isCanOper:" + dev.isCanOper());
		if (mHandler != null) {
			mHandler.removeMessages(HANDLER_MSG_WHAT_PLAY_GIF_ANIM);
		}
		Log.i(TAG, "mCurModeIndex: " + mCurModeIndex);
		Log.i(TAG, "modeIndex: " + modeIndex);
		Log.i(TAG, "dev.isCanOper: " + dev.isCanOper());
		if (mCurModeIndex != modeIndex || !dev.isCanOper()) {
			mCurModeIndex = dev.isCanOper() ? modeIndex : -1;
			showVideoBgMask();
			if (mMediaPlayer != null) {
				playBgVideo();
			}
		}
	}

	/**
	 * Seeks to the start of the current mode segment; onSeekComplete then starts playback and
	 * schedules the loop. Nothing happens unless the device can be operated, the player is
	 * prepared and present, the group is not slid up and video is supported.
	 */
	private void playBgVideo() {
		if (mApp.curDevCanOpera() && mMediaPlayer != null && !isUp
				&& vpPrepared && isVideoSuppport) {
			isVideoRepeating = false;
			isFirstPlay = true;
			int delta = 0;
			// 制冷面
			if (mCurModeIndex == 1) {
				// Mode 1 starts at 39400 / 4 + 600 = 10450 ms. Mode 2 starts at 19700 + 1400 =
				// 21100 ms, mode 0 at 0 ms and mode 3 at 29550 ms.
				delta = 600;
				if (!mApp.curDevCanOpera()) {
					delta += 3000;
				}
			}
			// 制热面
			if (mCurModeIndex == 2) {
				delta = 1400;
			}
			Log.i(TAG, "playBgVideo_with param delta < " + delta + ">");
			mMediaPlayer.seekTo(mCurModeIndex * videoDuration / 4 + delta);
		}
	}

	/**
	 * True only when the device is in mode 1 and the cooling loop has already restarted at least
	 * once since the last playBgVideo.
	 */
	public boolean isSnowing() {
		DevStInfo dev = mApp.getCurrentDev();
		if (dev != null) {
			Log.w(TAG, "dev.mode: " + dev.mode);
		}
		Log.w(TAG, "isFirstPlay: " + isFirstPlay);
		Log.w(TAG, "isVideoRepeating: " + isVideoRepeating);
		if (dev != null) {
			if (dev.mode == 1 && !isFirstPlay && isVideoRepeating) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loop restart point of each segment: mode 1 uses 9850 + 4850 + 1900 = 16600 ms and mode 2
	 * uses 19700 + 4850 + 1600 = 26150 ms, while modes 0 and 3 restart at their segment start.
	 */
	private void playLastBgVideo() {
		int delta = 4850;
		// 制冷面
		if (mCurModeIndex == 1) {
			delta += 1900;
		}
		// 制热面
		if (mCurModeIndex == 2) {
			delta += 1600;
		}
		// 除湿面 或者 云模式面 无需微调
		if (mCurModeIndex == 3 || mCurModeIndex == 0) {
			delta = 0;
		}
		Log.i(TAG, "playLastBgVideo_with param delta < " + delta + ">");
		mMediaPlayer.seekTo(mCurModeIndex * videoDuration / 4 + delta);
	}

	/**
	 * Registers the prepare, error and seek listeners before setting the data source, then
	 * prepares asynchronously; the seek listener drives the whole replay loop.
	 */
	private void initPlayer() {
		mMediaPlayer = new MediaPlayer();
		// 播放准备完set listener
		mMediaPlayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						Log.i(TAG, "mMediaPlayer_onPrepared");
						vpPrepared = true;
						playBgVideo();
					}
				});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "mMediaPlayer_VideoError what <" + what
						+ " > extra < " + extra + " > ");
				// Returning true marks the error as handled, and the flag stops later replays and
				// mask hiding.
				isVideoSuppport = false;
				return true;
			}
		});
		mMediaPlayer
				.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

					@Override
					public void onSeekComplete(MediaPlayer mp) {
						Log.i(TAG, "mMediaPlayer_onSeekComplete");
						// Drops any pending replay so only one loop timer is active.
						mHandler.removeMessages(HANDLER_MSG_WHAT_VIDEO_REPLAY);
						mp.start();
						if (mApp.curDevCanOpera()) {
							int delayMills = 0;
							// First play waits 9850 ms (7500 ms for mode 2) before jumping to the
							// loop point. For mode 1 the sequence is: start at 10450, jump to
							// 16600 after 9850 ms, then loop every 3700 ms.
							if (isFirstPlay) {
								isFirstPlay = false;
								if (isVideoSuppport) {
									if (!hasVpSeek) {
										mHandler.sendEmptyMessageDelayed(
												HANDLER_MSG_WHAT_CHECK_VIDEO_ERROR,
												1500);
									} else {
										mBgMask.setVisibility(View.INVISIBLE);
									}
								}
								delayMills = 9850;
								// 制热面
								if (mCurModeIndex == 2) {
									delayMills = 7500;
								}
								// 制冷面
								if (mCurModeIndex == 1) {
									Log.i(TAG, "isFirstPlay");
									mHandler.sendEmptyMessageDelayed(
											HANDLER_MSG_WHAT_PLAY_GIF_ANIM,
											2000);
								}

							} else {
								// 云模式面
								if (mCurModeIndex == 0) {
									// Loop delays per mode: 0 and 3 use 9850 ms, 1 uses 3700 ms
									// and 2 uses 2500 ms.
									delayMills = 9850;
								}
								// 制冷面
								if (mCurModeIndex == 1) {
									// Marks the cooling loop as repeating, which isSnowing
									// reports.
									isVideoRepeating = true;
									delayMills = 3700;
									// 机组处于制冷模式,则需要开始雪花动画刷新设定温度
									displaySnowNum();
								}
								// 制热面
								if (mCurModeIndex == 2) {
									delayMills = 2500;
								}
								// 除湿面
								if (mCurModeIndex == 3) {
									delayMills = 9850;
								}
							}

							mHandler.sendEmptyMessageDelayed(
									HANDLER_MSG_WHAT_VIDEO_REPLAY, delayMills);
						} else {
							Log.e(TAG,
									"mMediaplayer_onSeekComplete_Dev can not operate!");
							// The device became inoperable while the video played, so the display
							// is refreshed instead of scheduling another loop.
							refreshCurDisplayDev("onSeekComplete");
						}
						// Later first plays then hide the mask at once.
						hasVpSeek = true;
					}
				});
		try {
			// Builds the resource URI from the package name and the raw resource id.
			mMediaPlayer.setDataSource(mCtx, Uri.parse(URI_RESOURCE_PROTOCAL
					+ mCtx.getPackageName() + File.separator + videoBgRes));

			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the current device's temperature string unchanged to the page.
	 */
	private void displaySnowNum() {
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).displaySnowNum(mApp.getCurrentDev().temperature);
			}
		}
	}

	/**
	 * Runs from the delayed message; the temperature string is parsed to an int first.
	 */
	protected void playGifAnim() {
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).playGifAnim(Integer.parseInt(mApp
						.getCurrentDev().temperature));
			}
		}
	}

	/**
	 * 刷新当前温度
	 */
	protected void refreshTemperature() {
		Log.i(TAG, "mCurModeIndex: " + mCurModeIndex);
		// Applies only to mode 1 while the device can be operated.
		if (mItems.size() > mApp.curGroupIndex && mApp.curDevCanOpera()
				&& mCurModeIndex == 1) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				if (mApp.getCurrentDev() != null) {
					((AirControlPage) obj).setTemperature(Integer
							.parseInt(mApp.getCurrentDev().temperature));
				}
			}
		}
	}

	/**
	 * whichGroupIndex only decides whether that entry is a group page; the row is built from
	 * mApp.getCurrentGroup().
	 */
	public void initAirMembers(int whichGroupIndex) {
		if (mItems.size() > whichGroupIndex) {
			Object obj = mItems.get(whichGroupIndex);
			if (obj instanceof AirControlPage) {
				inflateAirMembers(mApp.getCurrentGroup());
			}
		}
	}

	/**
	 * Rebuilds the member row as one column per device: a name, a red status label tagged with the
	 * device MAC and an icon tagged with the device position. Tapping an icon calls selectDev with
	 * that position.
	 */
	private void inflateAirMembers(Group airGroup) {
		if (mApp.isInValidGroup()) {
			return;
		}
		pAirMembers.removeAllViews();
		List<DevStInfo> devList = airGroup.getDevList();
		int i = 0;
		for (DevStInfo dev : devList) {
			LinearLayout ll = new LinearLayout(mCtx);
			ll.setBackgroundDrawable(null);
			LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setGravity(Gravity.CENTER);

			TextView tv = new TextView(mCtx);
			tv.setId(R.id.id_tv_air_member);
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.bottomMargin = (int) DimensionPixelUtil
					.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 0.5f,
							mCtx);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10); // 设置文字大小
			tv.setLines(1);
			tv.setMaxEms(5);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setText(dev.nickName);
			ll.addView(tv, nameParams);

			TextView statusTv = new TextView(mCtx);
			statusTv.setId(R.id.id_tv_air_member_status);
			// The MAC tag is how the offline, local and icon refresh methods find this label;
			// refreshCurAirIcon reads it as child 1 of the column.
			statusTv.setTag(dev.mac);
			Log.i(TAG, "inflateAirMembers method is called 0");
			if (!dev.isCanOper()) {
				Log.i(TAG, "inflateAirMembers method is called 1");
				statusTv.setText(R.string.string_air_status_online_none);
			}
			LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusParams.bottomMargin = (int) DimensionPixelUtil
					.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 0.5f,
							mCtx);
			statusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10); // 设置文字大小
			statusTv.setTextColor(0xffff0000);
			ll.addView(statusTv, statusParams);

			ImageView iv = new ImageView(mCtx);
			iv.setId(R.id.id_iv_air_member);
			int layoutW = (int) DimensionPixelUtil.getDimensionPixelSize(
					TypedValue.COMPLEX_UNIT_DIP, 54, mCtx);
			int layoutH = (int) DimensionPixelUtil.getDimensionPixelSize(
					TypedValue.COMPLEX_UNIT_DIP, 74, mCtx);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
					layoutW, layoutH);
			ll.addView(iv, iconParams);
			setAirIcon(dev, iv);

			// Position tag, e.g. 2 for the third device, passed to selectDev on tap.
			iv.setTag(Integer.valueOf(i));
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = (Integer) v.getTag();
					selectDev(id);
				}
			});

			groupParams.rightMargin = (int) DimensionPixelUtil
					.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 30,
							mCtx);
			pAirMembers.addView(ll, groupParams);
			i++;

		}
	}

	/**
	 * 
	 * 得到当前集团的当前设备，刷新重要信息
	 * 
	 * @param index
	 */
	public void selectDev(int index) {
		// Ignores positions past the current group's device count.
		if (!validDevIndexInCurrentGroup(index)) {
			return;
		}
		// Stores the choice in memory and under a per-group key in the app properties.
		mApp.curGroupChildIndex = index;
		mApp.setProperty(mApp.genGroupKey(mApp.curGroupIndex), "" + index);
		refreshCurDisplayDev("selectDev");
		// 处理语音按钮
		if (mApp.curDevCanOpera()) {
			// 获取睡眠线列表
			if (!spUtil.getIsControlByGroup()) {
				// In per-device control the sleep-curve lookup is repeated for the newly chosen
				// device.
				mainUiForSleepLine();
			}
			showVoiceIcon(mApp.curGroupIndex);
		}
		refreshCurAirIcon("selectDev");
	}

	/**
	 * 判断索引是否在当前集团的设备范围内
	 * 
	 * @param index
	 *            ：需要变更的设备在当前集团中的索引
	 * @return 是否在集团中
	 */
	private boolean validDevIndexInCurrentGroup(int index) {
		// False when there is no current group; otherwise true when index is below the group size.
		boolean valid = false;
		Log.i(TAG, "validDevIndexInCurrentGroup > index:" + index);
		Group group = mApp.getCurrentGroup();
		if (group == null) {
			return valid;
		}
		Log.i(TAG, "validDevIndexInCurrentGroup > group.size:" + group.size());
		if (group.size() > index) {
			valid = true;
		}
		return valid;
	}

	/**
	 * Hides voice, sleep-curve and mode-hint elements of the current page; does nothing while no
	 * pages exist.
	 */
	private void handleOfflineUi() {
		if (mItems.isEmpty()) {
			return;
		}
		hideVoiceIcon(mApp.curGroupIndex);
		hideSleepCurveIcon(mApp.curGroupIndex);
		hideModeHintMsg();
	}

	protected void hideModeHintMsg() {
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).hideModeHintMsg();
			}
		}
	}

	/**
	 * Chooses among four icons by device type and by whether the device is the current one.
	 */
	private void setAirIcon(DevStInfo dev, ImageView iv) {
		if (dev.isGuaType()) {
			if (!mApp.isCurrentDev(dev.mac)) {
				iv.setImageResource(R.drawable.ic_land_air_xml);
			} else {
				iv.setImageResource(R.drawable.icon_land_air);
			}
		} else {
			if (!mApp.isCurrentDev(dev.mac)) {
				iv.setImageResource(R.drawable.ic_port_air_xml);

			} else {
				iv.setImageResource(R.drawable.icon_port_air);
			}
		}
	}

	/**
	 * 
	 * 设定室内温度
	 * 
	 * @param temperature
	 * @param isCheckSleep
	 *            是否检查睡眠线
	 * 
	 */
	public void setTemperature(final int temperature, boolean isCheckSleep) {

		// Devices in cloud mode ignore manual temperature changes.
		if (mApp.isInCloud(mApp.curDevMac))
			return;
		cancelVoicePlay();
		String cmd = mApp.getCurrentDev().genCmdString("20e002",
				temperature + "");

		// In a sleep curve the user confirms first: yes repeats the call with the check off, and
		// no restores the page's temperature display.
		if (mApp.isInSleep(mApp.curDevMac) && isCheckSleep) {
			showMsg(R.string.prompt,
					R.string.prompt_msg_whether_cancel_cur_sleepcurv_or_not,
					R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setTemperature(temperature, false);
						}
					}, R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							backTemperature();
						}
					});
		} else {
			// The temperature itself is passed as sn, and a failed command also restores the
			// page's temperature display.
			exe(cmd, temperature, true, new CommandTask.CommandResultInterface() {

				@Override
				public void onExeSuccess() {

				}

				@Override
				public void onExeError(AppException e) {
					backTemperature();
				}
			});

		}

	}

	@SuppressWarnings("unused")
	private String getCurExeSleepId() {

		Group group = mApp.getCurrentGroup();
		String curve_id = null;
		int len = group.size();
		for (int i = 0; i < len; i++) {
			DevStInfo dev = group.getDev(i);
			String mac = dev.mac;
			Set<String> set = mApp.executeSleepCurveAndMac.keySet();
			for (String curveKey : set) {
				String macList = mApp.executeSleepCurveAndMac.get(curveKey);
				if (macList != null && macList.contains(mac)) {
					return curveKey;
				}
			}
		}
		return curve_id;
	}

	/**
	 * Forwards to the page at curGroupIndex when it is an AirControlPage.
	 */
	private void backTemperature() {
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				((AirControlPage) obj).backTemperature();
			}
		}
	}

	/**
	 * 
	 * 界面中模式按钮操作
	 * 
	 * @param modeIndex
	 *            0--云模式 ；1--制冷；2--制热；3--除湿
	 * @param isCheckSleep
	 */
	public void setMode(final int modeIndex, boolean isCheckSleep) {
		int sn;
		String cmd = null;
		cancelVoicePlay();

		// In a sleep curve a confirmation dialog is shown first; yes repeats the call with the
		// check off, and no does nothing.
		if (mApp.isInSleep(mApp.curDevMac) && isCheckSleep) {
			// 云，制冷，制热，除湿
			showMsg(R.string.prompt,
					R.string.prompt_msg_whether_cancel_cur_sleepcurv_or_not,
					R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setMode(modeIndex, false);
						}
					}, R.string.no, null);
		} else {

			sn = -1;
			// A local map separate from the cmdMap field used by voice commands.
			HashMap<String, String> cmdMap = new HashMap<String, String>();
			// 云
			if (modeIndex == 0) {
				Log.i(TAG,
						"setMode_!mApp.getCurrentDev().isOnline() < "
								+ (!mApp.getCurrentDev().isOnline()) + " >");
				// Mode 0 on a device that is not online sends a combined local command with sn 3;
				// an online device goes to the server through exeCloudCmd.
				if (!mApp.getCurrentDev().isOnline()) {
					Log.i(TAG, "setMode_isFirstControlLocalCloud < "
							+ isFirstControlLocalCloud + ">");
					if (!isFirstControlLocalCloud) {
						mApp.getCurrentDev().temperature = "24";
						isFirstControlLocalCloud = true;
					}
					cmdMap.put("20e007", "30e0M1");
					cmdMap.put("20e004", "30e0W6");
					cmd = mApp.getCurrentDev().getGroupCmdString(cmdMap);
					sn = 3;
				} else {
					exeCloudCmd();
					return;
				}

			} else if (modeIndex == 1) {
				cmdMap.put("20e007", "30e0M2");
				cmdMap.put("20e00b", "30e001");
				cmd = mApp.getCurrentDev().getGroupCmdString(cmdMap);
				// sn values 3 to 6 follow the mode index 0 to 3.
				sn = 4;
			} else if (modeIndex == 2) {
				sn = 5;
				cmd = mApp.getCurrentDev().genCmdString("20e007", "30e0M3");
			} else if (modeIndex == 3) {
				cmdMap.put("20e007", "30e0M5");
				cmdMap.put("20e00b", "30e001");
				cmd = mApp.getCurrentDev().getGroupCmdString(cmdMap);
				sn = 6;
			}
			exe(cmd, sn);
		}

	}

	/** 语音播放即将入队命令时，需要删除该入队命令 **/
	public void cancelVoicePlay() {
		// Clearing the flag stops a running command from being spoken back; removing the runnable
		// drops a voice command that has not run yet.
		isVocieCommand = false;
		setVoiceBtnEnable("cancelVoicePlay");
		mHandler.removeCallbacks(voiceCommandRunnable);
	}

	/**
	 * 
	 * 服务器参设空调器操作
	 * 
	 */
	private void exeCloudCmd() {
		// In virtual mode the local mode-0 command is sent as well, and the server request below
		// still follows.
		if (mApp.isVirtual) {
			String cmd = mApp.getCurrentDev().genCmdString("20e007", "30e0M1");
			int sn = 3;
			exe(cmd, sn);
		}

		String curGroupId = mApp.getCurrentGroup().getId();
		DevStInfo dev = mApp.getCurrentDev();
		// With group control an empty group id is replaced by "SYSGRPID"; with per-device control
		// the id is sent empty.
		if (spUtil.getIsControlByGroup()) {
			if ("".equals(curGroupId)) {
				curGroupId = "SYSGRPID";
			}
		} else {
			curGroupId = "";
		}

		Log.i(TAG, "开始获取天气预报 :  mApp.loginInfo.getSession(): "
				+ mApp.loginInfo.getSession() + " classId:" + curGroupId
				+ " getId(): " + getId() + " dev.mac:" + dev.mac);
		// The fourth argument is this view's own id.
		RequestSender.sendAutoSet(mCtx, mApp.loginInfo.getSession(),
				curGroupId, getId(), dev.mac, new ReqDataTask.RequestInterface() {

					@Override
					public void onReqSuccess(final InputStream in) {
						new Thread(new Runnable() {
							private CloudInfoResult rs;

							@Override
							public void run() {
								try {
									rs = XMLParserUtil.parseCloudInfo(in);
									// A non-OK reply shows the failure toast and is discarded, so
									// the cache is not replaced.
									if (rs != null && !rs.OK()) {
										Log.w(TAG, "获取天气预报信息："
												+ rs.getErrorMessage());
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(mCtx,
														R.string.prompt_auto_set_fail,
														Toast.LENGTH_SHORT).show();
											}
										});
										rs = null;
									}

								} catch (final AppException e) {
									e.printStackTrace();
									if (mApp.isNetLogin) {
										// 异常处理
										e.makeToast(mCtx);
									}
								}
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										// Only a successful reply replaces the cached cloud info.
										if (rs != null && rs.OK()) {
											// 更新服务器预报缓存数据
											mApp.cloudInfoResult = rs;
										}
									}
								});
							}
						}).start();

					}

					@Override
					public void onReqError(AppException e) {
						e.makeToast(mCtx);
						e.printStackTrace();
					}
				});
	}

	/**
	 * A message-only dialog with a confirm button.
	 */
	private void illegalCommand(int illegalMsgRes) {
		showMsg(null, illegalMsgRes, R.string.confirm, null, null, null);
	}

	/**
	 * 
	 * 设置制风
	 * 
	 * @param windIndex
	 * @param isCheckSleep
	 */
	public void setWind(final int windIndex, boolean isCheckSleep) {
		// Devices in cloud mode ignore manual wind changes.
		if (mApp.isInCloud(mApp.getCurrentDev().mac))
			return;
		cancelVoicePlay();
		String cmd = null;
		if (mApp.isInSleep(mApp.curDevMac) && isCheckSleep) {
			showMsg(R.string.prompt,
					R.string.prompt_msg_whether_cancel_cur_sleepcurv_or_not,
					R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setWind(windIndex, false);
						}
					}, R.string.no, null);
		} else {
			// Index to sn mapping: 3 gives 7, 0 gives 8, 1 gives 9 and 2 gives 10.
			int sn = -1;
			// 自动风
			if (windIndex == 3) {
				cmd = mApp.getCurrentDev().genCmdString("20e004", "30e0W6");
				sn = 7;
			} else if (windIndex == 0) {
				cmd = mApp.getCurrentDev().genCmdString("20e004", "30e0W2");
				sn = 8;
			} else if (windIndex == 1) {
				cmd = mApp.getCurrentDev().genCmdString("20e004", "30e0W3");
				sn = 9;
			} else if (windIndex == 2) {
				cmd = mApp.getCurrentDev().genCmdString("20e004", "30e0W4");
				sn = 10;
			}
			exe(cmd, sn);
		}

	}

	/**
	 * Each part is optional. The dialog is shown only when a message is given and is not
	 * cancelable, so the user must press a button. Exceptions from show, such as a window that is
	 * gone, are printed instead of thrown.
	 */
	private void showMsg(Integer titleRes, Integer messageRes, Integer okRes,
			DialogInterface.OnClickListener okListener, Integer cancelRes,
			DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		if (titleRes != null) {
			builder.setTitle(titleRes);
		}
		if (messageRes != null) {
			builder.setMessage(messageRes);
		}
		if (okRes != null) {
			builder.setPositiveButton(okRes, okListener);
		}
		if (cancelRes != null) {
			builder.setNegativeButton(cancelRes, cancelListener);
		}
		if (messageRes != null) {
			builder.setCancelable(false);
			try {
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public void bootup() {
		// Sent with sn 1; the pair is the one voice "开机" puts into cmdMap.
		exe("20e001:30e002,END", 1);
	}

	/**
	 * Skipped while the tail page is showing.
	 */
	public void syncBootupUI(DevStInfo dev) {
		if (mApp.isCurrentDev(dev.mac)) {
			if (!isLastAirPage(mCurPageNo)) {
				syncTitleUI(dev, true);
			}
		}
	}

	public void syncShutDownUI(DevStInfo dev) {
		if (mApp.isCurrentDev(dev.mac)) {
			syncTitleUI(dev, false);
		}
	}

	/**
	 * Passes true, then marks the device label offline.
	 */
	public void syncOfflineUI(DevStInfo dev) {
		if (mApp.isCurrentDev(dev.mac)) {
			syncTitleUI(dev, true);
			showOfflineText(dev.mac);
		}

	}

	/**
	 * For an operable device the buttons are enabled and the title mask hidden unless the group is
	 * slid up. Off shows the off icon and an additional-button mask that consumes touches. A
	 * device that cannot be operated gets the off icon and inert buttons.
	 */
	private void syncTitleUI(final DevStInfo dev, boolean isOn) {

		if (dev.isCanOper()) {
			if (!isUp) {
				titleMask.setVisibility(View.GONE);
			}
			pTitleBtnMain.setClickable(true);
			pAdditional.setClickable(true);
			if (isOn) {
				pTitleBtnMain.setImageResource(R.drawable.on);
				pAdditionalMask.setVisibility(View.GONE);
			} else {
				pTitleBtnMain.setImageResource(R.drawable.off);
				pAdditionalMask.setVisibility(View.VISIBLE);
				pAdditionalMask.setClickable(false);
				pAdditionalMask.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}

		} else {
			pAdditionalMask.setVisibility(View.GONE);
			pTitleBtnMain.setClickable(false);
			pAdditional.setClickable(false);
			pTitleBtnMain.setImageResource(R.drawable.off);

		}
	}

	public void shutDown() {
		// Sent with sn 2; the pair is the one voice "关机" puts into cmdMap.
		exe("20e001:30e001,END", 2);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset is true while the animation runs; invalidate requests the next frame
		// until it finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			invalidate();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.title_main_left: { // 进入添加操作界面
			if (mApp.curDevCanOpera()) {
				Intent intent = new Intent(mCtx, AdditionalActivity.class);
				mCtx.startActivity(intent);
			}
			break;
		}
		case R.id.title_main_text:
		case R.id.title_main_middle: { // 开机关机
			if (mApp.curDevCanOpera()) {
				cancelVoicePlay();
				if (mApp.getCurrentDev().isOn)
					shutDown();
				else
					bootup();
			}
			break;
		}
		case R.id.add_new_group: {
			// Adding a group is refused when getChildCount is 1 and the first group's id is not
			// empty.
			if (mApp.getChildCount() == 1
					&& !"".equals(mApp.gloableGroupList.get(0).getId())) {
				mCtx.showMessage(R.string.string_warning_illegal_oper_only_one_dev);
			} else {
				Intent intent = new Intent(mCtx, AirControlWarnActivity.class);
				mCtx.startActivity(intent);
			}

			break;
		}
		case R.id.title_main_right: {// 集团按钮

			// Virtual-mode sessions get a warning instead of the warnings screen.
			if (mApp.isVirtual) {
				mCtx.showMessage(R.string.string_warning_illegal_oper_virtual_match);
				break;
			}
			if (!mApp.isInValidGroup()) {
				Intent intent = new Intent(mCtx, AirControlWarnActivity.class);
				intent.putExtra("group_name", mApp.getCurrentGroup()
						.getGroupName());
				mCtx.startActivity(intent);
			}
			break;
		}
		}

	}

	/**
	 * Picks the still image for mode 0 to 3 from the array; with index -1 the previous bitmap
	 * stays. A device that cannot be operated shows the snow image, and images are decoded with a
	 * 100 x 100 request size.
	 */
	public void showVideoBgMask() {
		if (mApp.curDevCanOpera()) {
			if (mCurModeIndex != -1) {
				mBgMask.setImageBitmap(BitmapUtil
						.decodeSampledBitmapFromResource(getResources(),
								_videoAnimBgRes[mCurModeIndex], 100, 100));
			}
		} else {
			mBgMask.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(
					getResources(), R.drawable.snow, 100, 100));
		}
		mBgMask.setVisibility(View.VISIBLE);
	}

	/**
	 * Covers the video with the still image and removes the surface from layout.
	 */
	public void hideVideoBg() {
		showVideoBgMask();
		mBg.setVisibility(View.GONE);
	}

	/**
	 * Shows the surface again, re-runs the network queries after the first page change and tries
	 * to restart the current segment.
	 */
	public void resumeVideoBg() {
		mBg.setVisibility(View.VISIBLE);
		if (!isFirst) {
			networkOpera();
		}
		playBgVideo();
	}

	/**
	 * Each overload starts a new CommandTask; the two-argument form shows its dialog.
	 */
	public void exe(String cmd, int sn) {
		exe(cmd, sn, true);
	}

	public void exe(String cmd, int sn, boolean dialogNeedDisplay) {
		task = new CommandTask(mCtx, cmd, sn, dialogNeedDisplay);
		task.execute();
	}

	public void exe(String cmd, int sn, boolean dialogNeedDisplay,
			CommandTask.CommandResultInterface callback) {
		task = new CommandTask(mCtx, cmd, sn, dialogNeedDisplay, callback);
		task.execute();
	}

	/**
	 * Clears only the pages and dots; the surface, masks and mItems stay.
	 */
	@Override
	public void removeAllViews() {
		mViewPager.removeAllViews();
		mNavGroup.removeAllViews();
		requestLayout();
		invalidate();
	}

	/**
	 * Synchronized so concurrent callers reach the page one at a time; a null device is ignored.
	 */
	public synchronized void notifyDevStatusChange(DevStInfo dev, String status) {
		Log.i(TAG, "notifyDevStatusChange_with param status < " + status + " > ");
		if (mItems.size() > mApp.curGroupIndex) {
			Object obj = mItems.get(mApp.curGroupIndex);
			if (obj instanceof AirControlPage) {
				if (dev != null) {
					((AirControlPage) obj).initDev(dev, status);
				}
			}
		}
	}

	/*
	 * 选中设备后，重绘设备之上的控制图标
	 */
	public void refreshCurAirIcon(String msg) {
		// Child 1 of each column is the status label whose tag is the MAC; the device is looked up
		// by it and its icon redrawn.
		int childCount = pAirMembers.getChildCount();
		for (int i = 0; i < childCount; i++) {
			LinearLayout airLayout = (LinearLayout) pAirMembers.getChildAt(i);
			if (airLayout != null && airLayout.getChildAt(1) != null) {
				DevStInfo dev = mApp.getDevByMac(airLayout.getChildAt(1)
						.getTag().toString());
				ImageView iv = (ImageView) airLayout
						.findViewById(R.id.id_iv_air_member);

				setAirIcon(dev, iv);
			}
		}
		// In per-device control the selected MAC is saved per user name.
		if (!spUtil.getIsControlByGroup()) {
			// 保存设备MAC地址
			spUtil.saveEnergySelectAir(mApp.user.getUserName(),
					mApp.getCurrentDev().mac);
		}

	}

	/**
	 * Runs only for an online current device. With group control every MAC of the current group is
	 * queried, otherwise just the device's own. A non-empty result shows the sleep-curve icon if
	 * the device is still online; an empty result or a parse failure hides it.
	 */
	public void mainUiForSleepLine() {
		if (mApp.getCurrentDev().isOnline()) {
			final DevStInfo dev = mApp.getCurrentDev();
			String activeMac;
			if (spUtil.getIsControlByGroup()) {
				activeMac = mApp.getAllMacFromCurGroup();
			} else {
				activeMac = dev.mac;
			}
			RequestSender.sendGetExecuteSleepLineFromMAC(mCtx, false,
					mApp.loginInfo.getSession(), activeMac,
					new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(final InputStream in) {
							// 获取睡眠线列表
							new Thread(new Runnable() {
								private ArrayList<SleepLine> sleepLine;

								@Override
								public void run() {
									try {
										sleepLine = XMLParserUtil
												.parserGetExecuteSleepCurve(in);
									} catch (Exception e) {
										e.printStackTrace();
									}
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											if (sleepLine != null
													&& sleepLine.size() > 0
													&& dev.isOnline()) {
												mApp.mainSleepLine = sleepLine;
												displaySleepCurveIcon(mApp.curGroupIndex);
											} else {
												hideSleepCurveIcon(mApp.curGroupIndex);
											}
										}
									});
								}
							}).start();
						}

						@Override
						public void onReqError(AppException e) {
						}
					});
		}
	}

	/**
	 * Marks the device with the given MAC as local in its status label.
	 */
	public void setLocalTxt(String mac) {
		TextView status = (TextView) pAirMembers.findViewWithTag(mac);
		if (status != null) {
			status.setText(R.string.string_air_status_online_local);
		}
	}

	/**
	 * Releases the player, clears queued messages and destroys every page. Afterwards mScroller,
	 * mViewPager, mNavGroup and mBg are null, so calls such as computeScroll would throw.
	 */
	public void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		mScroller = null;
		mRectF = null;
		surfaceHolder.removeCallback(this);
		surfaceHolder = null;

		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i) instanceof AirControlPage) {
				((AirControlPage) mItems.get(i)).onDestroy();
			}
		}

		mItems.clear();
		task = null;

		adapter = null;
		mViewPager = null;
		mNavGroup.removeAllViews();
		mNavGroup = null;
		mBg.removeCallbacks(null);
		mBg = null;
		_videoAnimBgRes = null;
	}

	/**
	 * 为每个集团添加空调页面，未满时末尾追加新建集团页面
	 * 
	 * @return 集团数量
	 **/
	public int addPages() {
		// Rebuilds from gloableGroupList each time; the adapter is set only when there is at least
		// one group.
		mItems.clear();
		hasTailPage = false;
		int size = mApp.gloableGroupList.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				AirControlPage acp = new AirControlPage(mCtx, this);
				mItems.add(acp);
			}

			// Three valid groups give four entries (three pages plus the tail page) and a return
			// of 3; sixteen groups give no tail page.
			if (size < MAX_GROUP_SIZE && !mApp.isInValidGroup()) {
				RelativeLayout rl = addTailPage();
				mItems.add(rl);
			}
			adapter = new AirPageAdapter();
			mViewPager.setAdapter(adapter);
			return size;
		}
		return size;
	}

	/**
	 * Called after a command succeeds, so a pending voice command is spoken back.
	 */
	public void onCommandSuccess() {
		onVoiceCommandSuccess();
	}

	public void showGloableMask() {
		mGloableMask.setVisibility(View.VISIBLE);
	}

	/**
	 * msg is not used.
	 */
	public void hideGloableMask(String msg) {
		mGloableMask.setVisibility(View.INVISIBLE);
	}

	// 重置当前页码
	public void resetCurPageNo(int index) {
		mCurPageNo = index;
	}

	/**
	 * Stops any synthesis in progress.
	 */
	public void pauseVoice() {
		if (player != null) {
			player.cancel();
		}
	}

	/**
	 * 显示语音识别dialog
	 */
	public void showIatDialog() {
		// Does nothing while the text panel is shown. The first tap ever plays the welcome text;
		// later taps open the recognizer with the "sms" engine.
		if (!isVoiceTextPannelDisplay()) {
			if (spUtil.getIsFirstClick()) {
				spUtil.saveIsFirstClick();
				resultVoiceText = mCtx.getString(R.string.voice_welcom);
				voicePlayText(resultVoiceText);
			} else {
				String engine = "sms";
				iatDialog.setEngine(engine, null, null);
				iatDialog.show();
			}
		}
	}

	/**
	 * 播放文本
	 * 
	 * @param text
	 */
	public void voicePlayText(String text) {
		// The welcome line plays without the loading dialog.
		if (!mCtx.getString(R.string.voice_welcom).equals(text)) {
			progressDialog.show();
			progressDialog.setMessage(R.string.air_control_loading);
		}
		player.playText(text, "ent=vivi21,vcn=vixy", ttsPlayerListener);
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		for (RecognizerResult result : results) {
			command.append(result.text);
		}
	}

	@Override
	public void onEnd(SpeechError error) {
		if (error != null) {
			Log.i(TAG,
					"讯飞识别错误信息：errorCode" + error.getErrorCode() + " errorMsg"
							+ error.getErrorDesc());
			setVoiceBtnEnable("讯飞识别错误信息");
		} else {
			RequestSender.sendTtyAsr(mCtx, mApp.getDevUUID(),
					command.toString(), new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(final InputStream in) {
							new Thread(new Runnable() {
								String cmd;

								@Override
								public void run() {
									try {
										cmd = XMLParserUtil
												.parseVoiceCommand(in);
									} catch (AppException e) {
										e.printStackTrace();
									}
									// Kept in voiceCommandRunnable so cancelVoicePlay can remove it before it
									// runs on the main thread.
									voiceCommandRunnable = new Runnable() {

										@Override
										public void run() {
											handleResult(cmd);
										}
									};
									mHandler.post(voiceCommandRunnable);

								}
							}).start();
						}

						@Override
						public void onReqError(AppException e) {
							setVoiceBtnEnable("sendTtyAsr>onReqError");
						}
					});
			// The text was already copied by toString, so the buffer can be cleared before the
			// reply arrives.
			if (command.length() > 0) {
				command.delete(0, command.length());
			}

		}
	}

	/**
	 * Speaks curExeCmd with a trailing comma and stores it without one as the panel text.
	 */
	public void onVoiceCommandSuccess() {
		if (isVocieCommand) {
			resultVoiceText = curExeCmd.toString();
			voicePlayText(curExeCmd.toString() + ",");
			isVocieCommand = false;
		}
	}

	/**
	 * 
	 * 处理语音命令返回的cmd
	 * 
	 * @param cmd
	 */
	private void handleResult(String cmd) {
		// Set before the empty check, so an empty reply does nothing and leaves the flag set until
		// cancelVoicePlay clears it.
		isVocieCommand = true;
		if (!TextUtils.isEmpty(cmd)) {
			curExeCmd = new StringBuilder();
			Log.i(TAG, "remote voice command：" + cmd);
			cmdMap.clear();
			// 查询空调状态
			if (cmd.contains("空调状态")) {
				DevStInfo dev = mApp.getCurrentDev();
				StringBuilder sb = new StringBuilder();
				sb.append("室内温度" + dev.temperature + "度").append(",");
				sb.append(dev.getModeString()).append(",\n");
				sb.append(dev.getWindString()).append(",");
				sb.append(dev.isOn ? "开机" : "关机");
				resultVoiceText = sb.toString();
				voicePlayText(resultVoiceText);

			} else if (isInSpeechDatabase(cmd)) {// 语音知识库中的内容
				resultVoiceText = cmd;
				voicePlayText(cmd);
			} else {
				// Limits for relative temperature changes.
				int maxTemp = 30;
				int minTemp = 16;
				// 开机关机
				if (cmd.contains("开机")) {
					cmdMap.put("20e001", "30e002");
					curExeCmd
							.append(mApp.getString(R.string.res_set_open_succes));
				}
				if (cmd.contains("关机")) {
					cmdMap.put("20e001", "30e001");
					curExeCmd
							.append(mApp.getString(R.string.res_set_close_succes));
				}

				// 云模式
				if (cmd.contains("云适应") || "自动".equals(cmd)
						|| "云模式".equals(cmd)) {
					cmdMap.put("20e007", "30e0M1");
					curExeCmd.append(mApp.getString(R.string.res_set_mode_succes));
				}
				if (cmd.contains("制冷")) {
					cmdMap.put("20e007", "30e0M2");
					cmdMap.put("20e00b", "30e001");
					curExeCmd.append(mApp.getString(R.string.res_set_mode_succes));
				}
				if (cmd.contains("制热")) {
					cmdMap.put("20e007", "30e0M3");
					curExeCmd.append(mApp.getString(R.string.res_set_mode_succes));
				}
				if (cmd.contains("除湿")) {
					cmdMap.put("20e007", "30e0M5");
					cmdMap.put("20e00b", "30e001");
					curExeCmd.append(mApp.getString(R.string.res_set_mode_succes));
				}

				// 制风模式
				if (cmd.contains("高风")) {
					cmdMap.put("20e004", "30e0W2");
					curExeCmd.append(mApp.getString(R.string.res_set_wind_succes));
				}
				if (cmd.contains("中风")) {
					cmdMap.put("20e004", "30e0W3");
					curExeCmd.append(mApp.getString(R.string.res_set_wind_succes));
				}
				if (cmd.contains("低风")) {
					cmdMap.put("20e004", "30e0W4");
					curExeCmd.append(mApp.getString(R.string.res_set_wind_succes));
				}
				if ("自动风".equals(cmd)) {
					cmdMap.put("20e004", "30e0W6");
					curExeCmd.append(mApp.getString(R.string.res_set_wind_succes));
				}
				// 制定温度模式
				int curTemp;
				// Raises the cached temperature by one, e.g. 25 gives 26. At 30 the method returns
				// with nothing sent and no feedback; a failed parse skips the change.
				if (cmd.contains("+1") || cmd.contains("有点冷")) {
					try {
						curTemp = Integer.parseInt(mApp.getCurrentDev().temperature);
						if (curTemp == maxTemp)
							return;
						cmdMap.put("20e002", (curTemp + 1 > maxTemp ? maxTemp
								: curTemp + 1)
								+ "");
						curExeCmd.append(mApp
								.getString(R.string.res_set_temp_succes));
					} catch (Exception e) {
					}
				}
				if (cmd.contains("-1") || cmd.contains("有点热")) {
					try {
						curTemp = Integer.parseInt(mApp.getCurrentDev().temperature);
						if (curTemp == minTemp)
							return;
						cmdMap.put("20e002", (curTemp - 1 < minTemp ? minTemp
								: curTemp - 1)
								+ "");
						curExeCmd.append(mApp
								.getString(R.string.res_set_temp_succes));
					} catch (Exception e) {
					}
				}
				// Raises by three and clamps at 30, e.g. 29 gives 30.
				if (cmd.contains("+3")) {
					try {
						curTemp = Integer.parseInt(mApp.getCurrentDev().temperature);
						if (curTemp == maxTemp)
							return;
						cmdMap.put("20e002", (curTemp + 3 <= maxTemp ? curTemp + 3
								: maxTemp)
								+ "");
						curExeCmd.append(mApp
								.getString(R.string.res_set_temp_succes));
					} catch (Exception e) {
					}
				}
				// Lowers by three and clamps at 16, e.g. 17 gives 16.
				if (cmd.contains("-3")) {
					try {
						curTemp = Integer.parseInt(mApp.getCurrentDev().temperature);
						if (curTemp == minTemp)
							return;
						cmdMap.put("20e002", (curTemp - 3 >= minTemp ? curTemp - 3
								: minTemp)
								+ "");
						curExeCmd.append(mApp
								.getString(R.string.res_set_temp_succes));
					} catch (Exception e) {
					}
				}
				// Explicit targets; each listed degree value from 16 to 30 sets that temperature.
				if (cmd.contains("16度")) {
					cmdMap.put("20e002", "16");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("17度")) {
					cmdMap.put("20e002", "17");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("18度")) {
					cmdMap.put("20e002", "18");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("19度")) {
					cmdMap.put("20e002", "19");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("20度")) {
					cmdMap.put("20e002", "20");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("21度")) {
					cmdMap.put("20e002", "21");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("22度")) {
					cmdMap.put("20e002", "22");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("23度")) {
					cmdMap.put("20e002", "23");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("24度")) {
					cmdMap.put("20e002", "24");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("25度")) {
					cmdMap.put("20e002", "25");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("26度")) {
					cmdMap.put("20e002", "26");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("27度")) {
					cmdMap.put("20e002", "27");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("28度")) {
					cmdMap.put("20e002", "28");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("29度")) {
					cmdMap.put("20e002", "29");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				if (cmd.contains("30度")) {
					cmdMap.put("20e002", "30");
					curExeCmd.append(mApp.getString(R.string.res_set_temp_succes));
				}
				// Commands are checked in order: a device that is off, cloud mode, sleep curve,
				// and then plain execution.
				if (cmdMap.size() > 0) {

					// 需要执行的命令
					final String cmdStr = mApp.getCurrentDev()
							.getGroupCmdString(cmdMap);
					// 关机
					if (!mApp.getCurrentDev().isOn
							&& (!cmdMap.containsKey("20e001") || !"30e002"
									.equals(cmdMap.get("20e001")))) {
						// While the device is off, any command without the power-on pair is
						// refused.
						illegalCommand(R.string.string_warning_illegal_oper_cmd);
						isVocieCommand = false;
					} else if (mApp.isInCloud(mApp.curDevMac)
							&& (cmdMap.containsKey("20e002") || cmdMap
									.containsKey("20e004"))) {
						// Cloud mode refuses commands that include a temperature or wind pair.
						isVocieCommand = false;
						showMsg(R.string.prompt, R.string.R_string_illegal_cmd,
								R.string.confirm, null, null, null);

					} else if (mApp.isInSleep(mApp.curDevMac)
							&& !cmdMap.containsKey("20e001")) {
						// During a sleep curve every command without a power pair needs
						// confirmation; yes sends it with sn 100.
						showMsg(R.string.prompt,
								R.string.prompt_msg_whether_cancel_cur_sleepcurv_or_not,
								R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Several settings in one command replace the joined
										// phrases with one general success message.
										if (cmdMap.size() > 1) {
											curExeCmd
													.delete(0,
															curExeCmd.length());
											curExeCmd
													.append(mCtx.getString(R.string.cmd_exe_result_set_success));
										}
										exe(cmdStr, 100);
									}
								}, R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										isVocieCommand = false;
									}
								});
					} else {
						if (cmdMap.size() > 1) {
							curExeCmd.delete(0, curExeCmd.length());
							curExeCmd
									.append(mCtx.getString(R.string.cmd_exe_result_set_success));
						}
						// The mode-0 pair sends the request through exeCloudCmd; on this path
						// cmdStr and the other pairs in the map are not sent.
						if (cmdMap.containsKey("20e007")
								&& "30e0M1".equals(cmdMap.get("20e007"))) {
							exeCloudCmd();
						} else {
							exe(cmdStr, 100);
						}
					}
				} else {
					// No keyword matched, so the invalid-command text is spoken.
					resultVoiceText = mApp.getString(R.string.res_invalid_command);
					isVocieCommand = false;
					voicePlayText(resultVoiceText);
				}
			}
		}
	}

	/**
	 * True only on an exact, case-sensitive equality with one entry of the voice_command array.
	 */
	private boolean isInSpeechDatabase(String _cmd) {
		boolean result = false;
		String[] voiceCmds = getResources()
				.getStringArray(R.array.voice_command);
		for (String cmd : voiceCmds) {
			if (cmd.equals(_cmd)) {
				result = true;
			}
		}
		return result;
	}

}
