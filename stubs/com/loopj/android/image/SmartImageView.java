// Stand-in for loopj's SmartImageView (com.loopj.android.image): an ImageView that loads its image from a URL, through Universal Image Loader.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SmartImageView extends ImageView {

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url, int fallbackResource, int loadingResource) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(loadingResource)
				.showImageOnFail(fallbackResource).showImageForEmptyUri(fallbackResource)
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(url, this, options);
	}
}
