/*
 * Shows the signed-in user's feedback history in a pull-to-refresh list and lets them send a new
 * message with up to three attached photos. On setup it reads the session from app.loginInfo and
 * calls getData, which fetches through RequestSender, parses the XML on a worker thread and posts
 * the result to showResult through mHandler. Photos come from the bottom menu through FBCamera,
 * and onActivityResult adds a thumbnail view to imgLL and the path to pictureList. sendMsg uploads
 * that list, and showSendResult clears it. A global layout listener hides the parent's tab bar
 * while the soft keyboard is open.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.adapter.FeedBackListAdapter;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.FeedBack;
import com.galdarix.internet.conditioner.app.camera.FBCamera;
import com.galdarix.internet.conditioner.app.common.DimensionPixelUtil;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.widget.BaseBottomMenu;
import com.galdarix.internet.conditioner.app.widget.FeedBackItemImg;
import com.galdarix.internet.conditioner.app.widget.PullToRefreshBase;
import com.galdarix.internet.conditioner.app.widget.PullToRefreshListView;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class SettingFeedBackActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = SettingFeedBackActivity.class
			.getSimpleName();
    
    private Button mCamera;
    private Button mSend;
    private EditText content;
    private LinearLayout imgLL;
    private PullToRefreshListView feedbackListView;
    private TextView detailContentNull;
    /**
     * One FBCamera both launches the camera or gallery and handles their results, so its getPath()
     * is read back in onActivityResult.
     */
    private FBCamera camera=FBCamera.builder(this);
    private FeedBackItemImg mFeedBackItemImg;
    private FeedBackListAdapter mFeedBackListAdapter;
    /**
     * Local paths of attached photos, in the order they were added. The list is created in
     * processLogic and grown by setImgAndThumbPath. It is handed to FeedBackItemImg and to the
     * upload, and emptied after a successful send.
     */
    private ArrayList<String> pictureList;
    private BaseBottomMenu mBottomMenu;
    /**
     * Created along with the activity on the main thread, so posted runnables run on the UI
     * thread. Worker threads use it to hand parsed results back to the views.
     */
    private Handler mHandler = new Handler();
    /**
     * Session token read from app.loginInfo before each load. sendMsg sends whatever value the
     * last load stored.
     */
    private String sessionid;

    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private RelativeLayout bottomLayout;
    
	@Override
	protected void findViewById() {
		mCamera = (Button)findViewById(R.id.feedback_camera);
		mSend = (Button)findViewById(R.id.feedback_send);
		content = (EditText)findViewById(R.id.feedback_edit);
		imgLL = (LinearLayout)findViewById(R.id.feedback_img_ll);
		feedbackListView = (PullToRefreshListView)findViewById(R.id.feedback_lv);
		detailContentNull = (TextView) findViewById(R.id.detail_contentNull);
		// The placeholder shows the empty-list hint until showResult has a non-empty list to
		// display.
		detailContentNull.setVisibility(View.VISIBLE);
		detailContentNull.setText(getString(R.string.feedback_toast));
		rootView = findViewById(R.id.rootview);
		mBottomMenu = (BaseBottomMenu)findViewById(R.id.mBottomMenu);
		bottomLayout = (RelativeLayout)findViewById(R.id.feedback_bottom);

		feedbackListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Re-reads the session on each pull, so a login made after the screen opened is
				// picked up. refreshView is passed along so getData can end the refresh animation.
				sessionid = app.loginInfo.getSession();
				getData(sessionid, refreshView);
			}
		});

	}
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_feedback);
	}
	
	@Override
	protected void processLogic() {
		mCamera.setOnClickListener(this);
		mSend.setOnClickListener(this );
		pictureList = new ArrayList<String>();

		// This screen expects to be embedded in a parent activity whose layout holds main_tabhost.
		final View tabs = getParent().findViewById(R.id.main_tabhost);
		onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The window's root view keeps its full height while rootView shrinks when the
				// keyboard resizes the window, so the difference approximates the keyboard height
				// in pixels. For example, 1920 minus 1150 gives 770, which is over the 100
				// threshold.
				int heightDiff = rootView.getRootView().getHeight()
						- rootView.getHeight();
				if (heightDiff > 100) {
					// 说明键盘显示
					if(tabs .isShown()){
						Log.i(TAG, "tabs gone");
						tabs.setVisibility(View.GONE);
						// With the tabs gone, the input bar is pinned to the very bottom with no
						// margin.
						RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						relParams.bottomMargin = 0;
						bottomLayout.setLayoutParams(relParams);
					}
				} else {
					if(!tabs .isShown()){
						Log.i(TAG, "tabs VISIBLE");
						tabs.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						// Restores a 50dp bottom margin, converted to pixels for this screen's
						// density, while the tab bar is shown again.
						relParams.bottomMargin = (int) DimensionPixelUtil
								.getDimensionPixelSize(TypedValue.COMPLEX_UNIT_DIP, 50, SettingFeedBackActivity.this);
						bottomLayout.setLayoutParams(relParams);
					}
					
				}
			}
		};
		// Button order matters: index 0 is the camera entry and index 1 the gallery entry,
		// matching the listeners registered in setListener.
		initBottomMenu("拍照", "选取现有的");
		
		setListener();
		// The initial load passes no refresh view, so there is no pull animation to end.
		sessionid = app.loginInfo.getSession();
		getData(sessionid, null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the listener here and re-adding it in onResume keeps the tab bar from being
		// toggled while the screen is not in the foreground.
		if (rootView != null && rootView.getViewTreeObserver() != null)
			rootView.getViewTreeObserver().removeGlobalOnLayoutListener(
					onGlobalLayoutListener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Hides the keyboard before either action, and the layout listener then brings the tabs
		// back.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.feedback_camera:
			showBottomMenu();
			break;
		case R.id.feedback_send:
			sendMsg();
			break;
		default:
			break;
		}
	}
	
	protected void initBottomMenu(String ... names){
		mBottomMenu.addButton(names);
	}
	
	protected void initBottomMenu(Button ... b){
		mBottomMenu.addButton(b);
	}
	
	protected void showBottomMenu() {
		mBottomMenu.show();
	}	

	protected void dismissBottomMenu() {
		mBottomMenu.dismiss();
	}
	
	protected void setBottomMenuButtonListener(int index, View.OnClickListener listener) {
		mBottomMenu.setListener(index, listener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Moves focus from the text box to the camera button so the keyboard does not open by
		// itself when the screen returns.
		content.clearFocus();
		mCamera.setFocusable(true);
		mCamera.setFocusableInTouchMode(true);
		mCamera.requestFocus();
		mCamera.requestFocusFromTouch();

		if (rootView != null && rootView.getViewTreeObserver() != null) {
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(
					onGlobalLayoutListener);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("SettingFeedBackActivity", requestCode+"onActivityResult"+data);
		if (requestCode == FBCamera.REQUEST_CAMERA || requestCode == FBCamera.REQUEST_GALLERY) {
			// A gallery result with null data adds nothing. Camera results go on even without
			// data.
			if (requestCode == FBCamera.REQUEST_GALLERY && data == null) {
				// nothing was picked from the gallery
			} else {
				// The thumbnail view is added to imgLL before the result is decoded. The path is
				// recorded in pictureList only when camera.onActivityResult reports success for
				// that image view.
				mFeedBackItemImg = new FeedBackItemImg(this, imgLL, pictureList,
						camera.getPath());
				imgLL.addView(mFeedBackItemImg);
				if (camera.onActivityResult(
						this.mFeedBackItemImg.getImageView(), requestCode,
						resultCode, data)) {
					setImgAndThumbPath(camera.getPath());
				}
			}
		}else if(requestCode == 112){
			// Request code 112 is forwarded to FBCamera with no image view to fill, and nothing is
			// added to pictureList.
			this.camera.onActivityResult(null,requestCode, resultCode, data);
		}
			
	}

	private void setImgAndThumbPath(String imgPath) {
		pictureList.add(imgPath);
	}

	private void showResult(FeedBack mFeedBack) {
		// An ERROR_OK reply with messages replaces the adapter with a new one over the full list,
		// and an empty list shows the hint. Any other code shows the server's error_info text.
		if (mFeedBack.error.equals("ERROR_OK")) {
			if (mFeedBack.message_info_list != null
					&& mFeedBack.message_info_list.size() > 0) {
				detailContentNull.setVisibility(View.GONE);
				mFeedBackListAdapter = new FeedBackListAdapter(this,
						mFeedBack.message_info_list, sessionid);
				feedbackListView.setAdapter(mFeedBackListAdapter);
			}else if(mFeedBack.message_info_list.size() == 0){
				detailContentNull.setVisibility(View.VISIBLE);
				detailContentNull.setText(getString(R.string.feedback_toast));
			}
		} else {
			detailContentNull.setVisibility(View.VISIBLE);
			detailContentNull.setText(mFeedBack.error_info);
		}
	}

	private void showSendResult(ArrayList<String> result) {
		// result[0] is the status code, and result[1] is the error text used only on failure. On
		// success the text, thumbnails and picture paths are cleared and the list is reloaded so
		// the new message appears.
		if (result.get(0).equals("ERROR_OK")) {
			Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
			content.setText(null);
			imgLL.removeAllViewsInLayout();
			pictureList.clear();
			getData(sessionid, null);
		} else {
			Toast.makeText(this, "提交失败" + result.get(1).toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void sendMsg() {
		// Whitespace-only input trims to empty and is rejected with a toast before any request is
		// made.
		final String msgContent = content.getText().toString().trim();
		if (TextUtils.isEmpty(msgContent)) {
			Toast.makeText(this, getString(R.string.content_no_empty), Toast.LENGTH_SHORT).show();
		}else{
			RequestSender.sndSuggestion(this, sessionid, msgContent, pictureList, new ReqDataTask.RequestInterface() {

						@Override
						public void onReqSuccess(final InputStream result) {
							// The reply stream is parsed off the UI thread. The result is posted
							// back through mHandler because showSendResult touches views.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										final ArrayList<String> sendFeedbackReslt = XMLParserUtil
												.sendFeedBackResult(result);
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												try {
													showSendResult(sendFeedbackReslt);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}

						@Override
						public void onReqError(AppException e) {
							e.printStackTrace();
							Toast.makeText(SettingFeedBackActivity.this,
									getString(R.string.send_fail),
									Toast.LENGTH_SHORT).show();

						}
					});
		}
	}

	private void getData(String session, final PullToRefreshBase<ListView> refreshView){
		// Without a session nothing is requested: the placeholder shows a warning, and any running
		// pull refresh is ended so its header stops spinning.
		if(StringUtils.isEmpty(session)){
			detailContentNull.setVisibility(View.VISIBLE);
			detailContentNull.setText(R.string.warn_get_dev_list_msg_fail);
	        if(refreshView != null){
	        	refreshView.onRefreshComplete();
	        }
		}else{
			RequestSender.getFeedBackMsg(this, session, new ReqDataTask.RequestInterface() {
				@Override
				public void onReqSuccess(final InputStream result) {
					// When refreshView is set, each path through the worker thread and the posted
					// runnable ends the pull refresh once, whether showResult succeeds, throws, or
					// parsing fails.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								final FeedBack mFeedBack = XMLParserUtil
										.getFeedBackResult(result);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											showResult(mFeedBack);
											if(refreshView != null){
									        	refreshView.onRefreshComplete();
									        }
										} catch (Exception e) {
											e.printStackTrace();
											if(refreshView != null){
									        	refreshView.onRefreshComplete();
									        }
										}

									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								if(refreshView != null){
									// the header is a view, so it is reset on the UI thread
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											refreshView.onRefreshComplete();
										}
									});
						        }
							}
						}
					}).start();
				}

				@Override
				public void onReqError(AppException e) {
					e.printStackTrace();
					if(refreshView != null){
			        	refreshView.onRefreshComplete();
			        }
					// The exception shows its own message as a toast.
					e.makeToast(SettingFeedBackActivity.this);
				}

			});
		}
	}
	
	/**
	 * 设置底部菜单按钮（拍照 / 选取图片）的点击事件
	 */
	
	protected void setListener() {
		setBottomMenuButtonListener(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Attachments are capped at three. With 0, 1 or 2 paths in pictureList the camera
				// opens, and with 3 a limit toast appears. The menu closes in both cases.
				if(pictureList.size() < 3){
					gotoCamera();		
				}else{
					Toast.makeText(SettingFeedBackActivity.this, getString(R.string.picture_num_limit), Toast.LENGTH_SHORT).show();
				}
				dismissBottomMenu();
			}
		});
		
		setBottomMenuButtonListener(1, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pictureList.size() < 3){
					gotoGallery();
				}else{
					Toast.makeText(SettingFeedBackActivity.this, getString(R.string.picture_num_limit), Toast.LENGTH_SHORT).show();
				}
				
				dismissBottomMenu();
			}
		});
	}
	/**
	 * 拍照获取图片
	 */
	private void gotoCamera() {
		// Before launching, FBCamera gets a name built from the current time with the pattern
		// yyyy-MM-dd-hh-mm-ss, where hh is the 12-hour hour.
		camera.setDefultBigImageUri(DateFormat
				.format("yyyy-MM-dd-hh-mm-ss", new Date()) + "");
		camera.startCameraForBigPhoto();
	}

	/**
	 * 从相册选取图片
	 */
	private void gotoGallery() {
		// Uses the same time-based name as gotoCamera, then opens the gallery picker instead.
		camera.setDefultBigImageUri(DateFormat
				.format("yyyy-MM-dd-hh-mm-ss", new Date()) + "");
		camera.startGalleryForBigPhoto();
	}
	
}
