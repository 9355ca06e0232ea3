package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdarix.internet.conditioner.R;

import java.util.List;

/**
 * Thumbnail tile of one feedback picture (feedback_img_item). Its delete button takes the tile
 * out of parent and the picture's path out of paths.
 */
public class FeedBackItemImg extends FrameLayout {

	private final ImageView mImage;
	private final LinearLayout mParent;
	private final List<String> mPaths;
	private final String mPath;

	public FeedBackItemImg(Context context, LinearLayout parent, List<String> paths, String path) {
		super(context);
		mParent = parent;
		mPaths = paths;
		mPath = path;
		LayoutInflater.from(context).inflate(R.layout.feedback_img_item, this, true);
		mImage = (ImageView) findViewById(R.id.feedback_img_item_img);
		findViewById(R.id.feedback_img_item_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remove();
			}
		});
	}

	public ImageView getImageView() {
		return mImage;
	}

	/** Takes the tile away, together with its path when that was recorded. */
	public void remove() {
		mParent.removeView(this);
		mPaths.remove(mPath);
	}
}
