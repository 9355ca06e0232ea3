/*
 * Shows one message passed as the serializable extra "msgInfo". The message type decides the title
 * and whether deleting is allowed. When the passed message has empty content, the row is reloaded
 * from the provider by id. A message that is shown is also marked read in the provider. Deleting
 * asks for confirmation first. In virtual mode it then returns the id to MessageActivity under
 * "position"; otherwise it deletes the provider row and cancels the notification whose id is that
 * number.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.bean.MessageInfo;
import com.galdarix.internet.conditioner.app.common.Notifier;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.itotem.loghandler.Log;

public class MessageInfoActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "MessageInfoActivity";
	private Button mBackBtn;
	private Button mDeleteBtn;
	private TextView mTitle;
	private AlertDialog.Builder alert;
	private ContentResolver resolver;
	private NotificationManager notificationManager;
	private TextView msgTitle, msgTime, msgContent;
	private MessageInfo msg;
	/**
	 * Must match MessageActivity's value, which it checks as the result code before removing a
	 * virtual message.
	 */
	private static final int VIRTUAL_CODE = 20;

	@Override
	protected void processLogic() {
		setAllOnClickListener();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		alert = new AlertDialog.Builder(context);
		resolver = getContentResolver();
		msg = (MessageInfo) getIntent().getSerializableExtra("msgInfo");
		if (null != msg) {
			// Warning messages get no delete button, so only other types can reach the delete
			// dialog.
			if (msg.getMsgType() == Notifier.NOTIFY_TYPE_WARN) {
				mDeleteBtn.setVisibility(View.GONE);
				mTitle.setText(getString(R.string.string_air_warn));
			} else {
				mDeleteBtn.setVisibility(View.VISIBLE);
				mTitle.setText(getString(R.string.string_season_push));
			}
			// getMsgInfoById returns null when no row matches, in which case nothing is filled in
			// and no row is marked read.
			if (StringUtils.isEmpty(msg.getMessagContent())) {
				msg = getMsgInfoById(
						HaierProvider.Message.CONTENT_URI,
						msg.getId());
			}
			if (null != msg) {
				msgTitle.setText(msg.getMessageTitle());
				msgTime.setText(msg.getMessagTime());
				msgContent.setText(msg.getMessagContent());
				ContentValues values = new ContentValues();
				values.put("MESSAGEREAD", 1);
				// Sets MESSAGEREAD to 1 on the row whose _ID equals the message id; if no row has
				// that id, nothing changes.
				resolver.update(HaierProvider.Message.CONTENT_URI, values,
						"_ID=?", new String[] {msg.getId()});
			}
		}
	}

	/**
	 * 根据_id查询数据库中的一条数据
	 * 
	 * @param uri
	 * @param id
	 */
	private MessageInfo getMsgInfoById(Uri uri, String id) {
		// Stays null when the query returns no cursor or no row, and the caller checks for that.
		MessageInfo msg = null;
		ContentUris.withAppendedId(uri, Long.parseLong(id));
		Log.i(TAG, "msgId: " + id);
		// Filters by _ID with a selection argument on the unchanged base uri.
		Cursor cursor = getContentResolver().query(uri, null, "_ID=?", new String[] { id }, null);
		if (cursor != null && cursor.moveToNext()) {
			msg = new MessageInfo();
			msg.setId(id);
			// This raw-content title is replaced in the warning branch, and in the common branch
			// whenever the content is not empty.
			msg.setMessageTitle(cursor.getString(cursor.getColumnIndex("MESSAGECONTENT")));
			int msgType = cursor.getInt(cursor
					.getColumnIndex("MESSAGETYPE"));
			String msgContent = cursor
					.getString(cursor
							.getColumnIndex("MESSAGECONTENT"));
			msg.setMsgType(msgType);
			// Common messages split on the first comma as in the list; for example "Notice,Text"
			// gives "Notice" and "Text". Every other type takes the warning title from resources
			// and keeps the raw content.
			if (msgType == Notifier.NOTIFY_TYPE_COMMON) {
				if (!StringUtils.isEmpty(msgContent)) {
					int indexOf = msgContent.indexOf(",");
					msg.setMessageTitle(msgContent.substring(0, indexOf));
					msg.setMessagContent(msgContent.substring(indexOf + 1));
				}
			} else {
				msg.setMessageTitle(getString(R.string.string_air_warn));
				msg.setMessagContent(msgContent);
			}
			msg.setMessagTime(cursor.getString(cursor.getColumnIndex("MESSAGETIME")));
		}
		// Closed after all columns are read, and also when the query found no row.
		if (cursor != null) {
			cursor.close();
		}
		return msg;
	}

	@Override
	protected void findViewById() {
		mBackBtn = (Button) findViewById(R.id.title_child_left);
		mTitle = (TextView) findViewById(R.id.title_child_text);
		mDeleteBtn = (Button) findViewById(R.id.title_child_right);
		msgTitle = (TextView) findViewById(R.id.msginfo_msg);
		msgTime = (TextView) findViewById(R.id.msginfo_messagtime);
		msgContent = (TextView) findViewById(R.id.msginfo_messagcontent);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_message_info);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			// The shared builder is reconfigured on each click, so the positive listener always
			// refers to the current msg.
			alert.setMessage("确定要删除此信息吗");
			alert.setNegativeButton("取消", null);
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (app.isVirtual) {
						Intent intent = new Intent();
						// In virtual mode the id is the list position set by MessageActivity, and
						// returning VIRTUAL_CODE makes it remove that item.
						intent.putExtra("position", msg.getId());
						setResult(VIRTUAL_CODE, intent);
						finish();
					} else {
						int delete = resolver.delete(
								HaierProvider.Message.CONTENT_URI, "_id=?",
								new String[] { msg.getId() });
						// The message _id is parsed to an int and used as the notification id, so
						// the matching notification disappears along with the row.
						notificationManager.cancel(Integer.parseInt(msg.getId()));
						Log.i(TAG, "delete:" + delete);
						finish();
					}
				}
			});
			alert.show();
			break;

		default:
			break;
		}
	}

	public void setAllOnClickListener() {
		mBackBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
