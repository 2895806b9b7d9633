// Stand-in for loopj's WebImageCache (com.loopj.android.image): the URL image cache, here Universal Image Loader's memory and disc caches.
package com.loopj.android.image;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class WebImageCache {

	public WebImageCache(Context context) {
	}

	public void remove(String url) {
		ImageLoader loader = ImageLoader.getInstance();
		MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
		DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
	}
}
