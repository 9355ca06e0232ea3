/*
 * Shows the feedback thread as a list whose rows each hold a grid of picture cells. getView fills
 * the row's text views from one FeedBack.Item and gives its grid a new PictureAdapter over that
 * item's urls. A cell whose url has no entry in pictures starts fetch, which marks the url as
 * taken and asks RequestSender for it with the session. loaded then stores the bitmap or marks the
 * url failed. It also calls notifyDataSetChanged so the rows are rebuilt and the cells show the
 * result. pictures and failed are shared by all rows and live as long as the adapter.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.FeedBack;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The feedback thread (feedback_list_item): the service's replies on the left, the user's own
 * messages on the right, each with its text, its pictures in a grid and its time. Pictures are
 * fetched once each with the session and kept; a failed one shows feedback_fail.
 */
public class FeedBackListAdapter extends BaseAdapter {

	private static final String TAG = "FeedBackListAdapter";
	/**
	 * An item whose type equals "1" is drawn as a reply; any other type, null included, is drawn
	 * as the user's own message.
	 */
	private static final String TYPE_REPLY = "1";
	/**
	 * decode keeps halving until the larger side is at most twice this, 320 px.
	 */
	private static final int THUMB_SIDE = 160;
	private final Context context;
	private final List<FeedBack.Item> items;
	private final String session;
	/** url -> picture; a url mapped to null is being fetched or failed. */
	private final Map<String, Bitmap> pictures = new HashMap<String, Bitmap>();
	/**
	 * Urls whose request, Base64 or image decode gave no bitmap; their cells show feedback_fail.
	 */
	private final Set<String> failed = new HashSet<String>();

	public FeedBackListAdapter(Context context, List<FeedBack.Item> items, String session) {
		this.context = context;
		this.items = items;
		this.session = session;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.feedback_list_item, parent, false);
		}
		FeedBack.Item item = items.get(position);
		boolean reply = TYPE_REPLY.equals(item.type);
		convertView.findViewById(R.id.feedback_list_item_left_author).setVisibility(reply ? View.VISIBLE : View.INVISIBLE);
		convertView.findViewById(R.id.feedback_list_item_right_author).setVisibility(reply ? View.INVISIBLE : View.VISIBLE);
		convertView.findViewById(R.id.feedback_list_item_content).setBackgroundResource(
				reply ? R.drawable.feedback_haier_msg_bg : R.drawable.feedback_my_idea_bg);
		((TextView) convertView.findViewById(R.id.feedback_list_item_content_writing)).setText(item.content);
		((TextView) convertView.findViewById(R.id.feedback_list_item_date)).setText(item.time);
		GridView grid = (GridView) convertView.findViewById(R.id.feedback_list_item_content_picture_gv);
		grid.setVisibility(item.picUrls.isEmpty() ? View.GONE : View.VISIBLE);
		// A new PictureAdapter per call, since the recycled row may have shown another item's
		// pictures.
		grid.setAdapter(new PictureAdapter(item.picUrls));
		return convertView;
	}

	private void fetch(final String url) {
		// The null entry goes in before the request, so later getView calls for this url find the
		// key and start no second fetch.
		pictures.put(url, null);
		RequestSender.getFeedBackPicture(context, session, url, new ReqDataTask.RequestInterface() {
			@Override
			public void onReqSuccess(InputStream in) {
				Bitmap bitmap = null;
				try {
					// The reply is parsed to Base64 text and then decoded to bytes; Base64.decode
					// throws IllegalArgumentException on bad input.
					byte[] data = Base64.decode(XMLParserUtil.parseFeedBackPicture(in), Base64.DEFAULT);
					// BitmapFactory returns null for bytes that are no image, so such a url also
					// ends in failed.
					bitmap = decode(data);
				} catch (AppException e) {
					Log.e(TAG, "picture " + url + ": " + e.getMessage());
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "picture " + url + " is no Base64");
				}
				loaded(url, bitmap);
			}

			@Override
			public void onReqError(AppException e) {
				Log.e(TAG, "picture " + url + ": " + e.getMessage());
				loaded(url, null);
			}
		});
	}

	private void loaded(String url, Bitmap bitmap) {
		if (bitmap != null) {
			pictures.put(url, bitmap);
		} else {
			failed.add(url);
		}
		// Rebuilds the rows, and so the grids, so a cell waiting on this url now shows the picture
		// or the failure image.
		notifyDataSetChanged();
	}

	private static Bitmap decode(byte[] data) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This first pass only reads the size into opts, without allocating pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		// Example: a 1280 px wide picture gives 1280 > 320, then 640 > 320, then 320, which stops
		// at sample 4.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > THUMB_SIDE * 2) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/** The picture cells (feedback_gv_img_item) of one entry. */
	private class PictureAdapter extends BaseAdapter {

		private final List<String> urls;

		PictureAdapter(List<String> urls) {
			this.urls = urls;
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object getItem(int position) {
			return urls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.feedback_gv_img_item, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.feedback_gv_item_img);
			String url = urls.get(position);
			// A url already in pictures is fetching, done or failed; none of them starts a fetch
			// again.
			if (!pictures.containsKey(url)) {
				fetch(url);
			}
			Bitmap bitmap = pictures.get(url);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				// A null bitmap means still loading, unless the url is in failed.
				image.setImageResource(failed.contains(url) ? R.drawable.feedback_fail : R.drawable.feedback_load);
			}
			return convertView;
		}
	}
}
