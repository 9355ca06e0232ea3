/*
 * Fills each row from one MessageInfo: title, content and time as given, the nickname of the unit
 * whose mac the message carries (looked up in the AppContext group list), and an unread marker.
 * canEdit decides whether the arrow or the delete button shows, and a delete tap goes to delete.
 * The branch taken there depends on whether a resolver was passed in.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.MessageInfo;
import com.galdarix.internet.conditioner.app.common.Notifier;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.itotem.loghandler.Log;

import java.util.List;

/**
 * Message rows (item_message). In edit mode each deletable row shows a delete button: a stored
 * message is deleted through the resolver (the screen's observer then reloads the list), a
 * virtual one (resolver null) only leaves the list. Alarm messages cannot be deleted.
 */
public class MessageAdapter extends BaseAdapter {

	private static final String TAG = "MessageAdapter";
	private final Context context;
	private final List<MessageInfo> msgs;
	private final ContentResolver resolver;
	private final AppContext app;
	/**
	 * setEditorState does not redraw, so rows change only when getView runs again, such as after
	 * the caller's notifyDataSetChanged.
	 */
	private boolean canEdit;

	public MessageAdapter(Context context, List<MessageInfo> msgs, boolean canEdit,
			ContentResolver resolver, AppContext app) {
		this.context = context;
		this.msgs = msgs;
		this.canEdit = canEdit;
		this.resolver = resolver;
		this.app = app;
	}

	public void setEditorState(boolean canEdit) {
		this.canEdit = canEdit;
	}

	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
		}
		final MessageInfo msg = msgs.get(position);
		((TextView) convertView.findViewById(R.id.msg_item_msg)).setText(msg.getMessageTitle());
		((TextView) convertView.findViewById(R.id.msg_item_messagcontent)).setText(msg.getMessagContent());
		((TextView) convertView.findViewById(R.id.msg_item_messagtime)).setText(msg.getMessagTime());
		// A null or empty mac skips the lookup; a mac that no group holds also leaves the name
		// empty.
		DevStInfo dev = msg.getMac() == null || msg.getMac().length() == 0 ? null : app.getDevByMac(msg.getMac());
		((TextView) convertView.findViewById(R.id.msg_item_whichair)).setText(dev == null ? "" : dev.nickName);
		// isRead 0 means unread. INVISIBLE rather than GONE keeps the marker's space, so text does
		// not shift between rows.
		convertView.findViewById(R.id.msg_item_isread).setVisibility(
				msg.getIsRead() == 0 ? View.VISIBLE : View.INVISIBLE);
		// Warn-type messages never get the button, even in edit mode; the arrow hides in edit mode
		// for every row.
		boolean deletable = canEdit && msg.getMsgType() != Notifier.NOTIFY_TYPE_WARN;
		convertView.findViewById(R.id.msg_item_arrow).setVisibility(canEdit ? View.GONE : View.VISIBLE);
		View delete = convertView.findViewById(R.id.message_delete_btn);
		delete.setVisibility(deletable ? View.VISIBLE : View.GONE);
		// A focusable child in a list row would take the row's item clicks, so the button is made
		// non-focusable.
		delete.setFocusable(false);
		// The listener is set on every bind because convert views are reused, and it must capture
		// this row's msg.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(msg);
			}
		});
		return convertView;
	}

	private void delete(MessageInfo msg) {
		if (resolver == null) {
			// Nothing else reloads a virtual list, so this redraws itself.
			msgs.remove(msg);
			notifyDataSetChanged();
			return;
		}
		// msgs is not changed here; the row stays until the list is reloaded. getId must parse as
		// an int for the notification cancel below.
		int n = resolver.delete(HaierProvider.Message.CONTENT_URI, "_id=?", new String[] { msg.getId() });
		// the notification of a message has the message's _id as its id
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(Integer.parseInt(msg.getId()));
		Log.i(TAG, "delete:" + n);
	}
}
