/*
 * Lists stored messages and lets the user open or edit them. In virtual mode it builds two sample
 * messages in memory, stamped with the current time. Otherwise it reads every message row from the
 * provider, newest _ID first, and registers an observer that reloads the list on any change. The
 * edit button toggles a shared edit flag that both the adapter and the item-click listener follow.
 * Tapping an item marks it read and opens MessageInfoActivity. In virtual mode the item's list
 * position is sent as its id and comes back in the result so the item can be removed.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.adapter.MessageAdapter;
import com.galdarix.internet.conditioner.app.bean.MessageInfo;
import com.galdarix.internet.conditioner.app.common.Notifier;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.itotem.loghandler.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "MessageActivity";
	private ListView mMsgLv;
	private List<MessageInfo> mMsgs;
	private Button mEditor;
	private MessageAdapter adapter;
	/**
	 * False means tapping an item opens it; true means item clicks are disabled and the adapter is
	 * told to show its edit state.
	 */
	private boolean mCanEditor = false;
	private ContentResolver resolver;
	private MessageContentObserver msgCOB;
	/**
	 * Used both as the request code and as the result code checked in onActivityResult, so it must
	 * equal the value MessageInfoActivity sets when a virtual message is deleted.
	 */
	private static final int VIRTUAL_CODE = 20;

	@Override
	protected void processLogic() {
		// In virtual mode resolver stays null and no observer is registered, so the adapter
		// receives a null resolver.
		if (app.isVirtual) {
			mMsgs = new ArrayList<MessageInfo>();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			mMsgs.add(new MessageInfo(
					"领奖信息",
					"【信息】:尊敬的虚拟用户，您好，恭喜您在上次的虚拟社区活动中荣获一等奖。请带上个人有效证件速来虚拟物业中心领取奖品。截止日期为本月底，过期不候。",
					df.format(new Date()), 0, 0, ""));
			mMsgs.add(new MessageInfo(
					"季节变换提醒",
					"【信息】:尊敬的虚拟用户，您好，现在正值夏秋交替，气温变化无常，请注意适当增减衣服，谨防感冒。",
					df.format(new Date()), 0, 0, ""));

			adapter = new MessageAdapter(context, mMsgs, mCanEditor, resolver,
					app);
			Log.i(TAG, "mMsgs: " + mMsgs.toString());
		} else {
			mMsgs = new ArrayList<MessageInfo>();
			// resolver must be assigned before initDataForProvider, which queries through it.
			resolver = getContentResolver();
			initDataForProvider();
			adapter = new MessageAdapter(context, mMsgs, mCanEditor, resolver,
					app);
			msgCOB = new MessageContentObserver(new Handler());
			// notifyForDescendants is true, so changes to URIs below CONTENT_URI also trigger a
			// reload.
			resolver.registerContentObserver(
					HaierProvider.Message.CONTENT_URI, true, msgCOB);
		}
		mMsgLv.setAdapter(adapter);
		setAllOnClickListener();
	}

	/**
	 * 查询数据库，初始化数据
	 */
	private void initDataForProvider() {
		// Declared outside the try so the finally block can close it even if reading a row throws.
		Cursor cursor = null;
		try {
			cursor = resolver.query(HaierProvider.Message.CONTENT_URI, null,
					null, null, "_ID DESC");
			while (cursor.moveToNext()) {
				int msgType = cursor.getInt(cursor
						.getColumnIndex("MESSAGETYPE"));
				String id = cursor.getString(cursor
						.getColumnIndex("_id"));
				String msgContent = cursor
						.getString(cursor
								.getColumnIndex("MESSAGECONTENT"));
				String msgTime = cursor
						.getString(cursor
								.getColumnIndex("MESSAGETIME"));
				String msgMac = cursor.getString(cursor
						.getColumnIndex("MAC"));
				String msg;
				String content;
				// 类型1为空调报警，其余内容以“标题,正文”形式存储
				if (msgType == Notifier.NOTIFY_TYPE_WARN) {
					msg = "空调报警";
					content = msgContent;
				} else {
					// Only the first comma splits, so "Title,Body,more" gives the title "Title"
					// and the content "Body,more".
					int indexOf = msgContent.indexOf(",");
					msg = msgContent.substring(0, indexOf);
					content = msgContent.substring(indexOf + 1);
				}
				int msgRead = cursor
						.getInt(cursor
								.getColumnIndex("MESSAGEREAD"));
				MessageInfo messageInfo = new MessageInfo(msg, content,
						msgTime, msgRead, msgType, msgMac);
				messageInfo.setId(id);
				mMsgs.add(messageInfo);
			}
		} finally{
			// Errors from closing are printed rather than thrown, so a close failure never
			// replaces an exception raised while reading.
			if (null != cursor) {
				try {
					cursor.close();
					Log.i(TAG, "initDataForProvider cursor is close");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void findViewById() {
		mMsgLv = (ListView) findViewById(R.id.message_lv);
		mEditor = (Button) findViewById(R.id.title_child_right);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_message);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass, so no key press is handled
		// here.
		return false;
	}

	public void setAllOnClickListener() {
		mEditor.setOnClickListener(this);
		// Must also run after every edit-mode toggle, since the item listener depends on
		// mCanEditor.
		setAdaoterListener();
	}

	/**
	 * 设置listview中item的点击事件，根据不同的编辑状态来设置点击事件
	 */
	private void setAdaoterListener() {
		if (mCanEditor) {
			// A null listener turns off item taps while editing.
			mMsgLv.setOnItemClickListener(null);
		} else {
			mMsgLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(MessageActivity.this,
							MessageInfoActivity.class);
					MessageInfo message = mMsgs.get(position);
					// The read flag is changed on the in-memory message and the list is refreshed
					// at once; the database row is marked read by MessageInfoActivity.
					message.setIsRead(1);
					adapter.notifyDataSetChanged();
					if (app.isVirtual) {
						// Virtual messages have no database row, so their list position is stored
						// as the id; MessageInfoActivity returns it under "position" when the
						// message is deleted.
						message.setId(String.valueOf(position));
						intent.putExtra("msgInfo", message);
						startActivityForResult(intent, VIRTUAL_CODE);
					} else {
						intent.putExtra("msgInfo", message);
						// No result is expected here; a deletion in the database reaches this list
						// through the content observer reload.
						startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_right:
			mCanEditor = !mCanEditor;
			if (mCanEditor) {
				mEditor.setText("完成");
				setAdaoterListener();
			} else {
				mEditor.setText("编辑");
				setAdaoterListener();
			}
			adapter.setEditorState(mCanEditor);
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is checked rather than the request code. The string extra is parsed to
		// an int and removed by index, so "1" removes the second message.
		if (resultCode == VIRTUAL_CODE) {
			int position = Integer
					.valueOf(data.getStringExtra("position"));
			mMsgs.remove(position);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Only the non-virtual branch registered msgCOB, so only that branch unregisters it.
		if (!app.isVirtual) {
			if (null != resolver) {
				resolver.unregisterContentObserver(msgCOB);
			}
		}
		super.onDestroy();
	}

	private class MessageContentObserver extends ContentObserver {

		public MessageContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// The list is cleared first so the reload does not append duplicate rows.
			mMsgs.clear();
			initDataForProvider();
			adapter.notifyDataSetChanged();
			super.onChange(selfChange);
		}
	}
}
