package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dravirex.engine.common.DravirexEngineCommon;

import de.torderen.tourguide.R;

import java.util.ArrayList;

public class DravirexGalleryViewPagerAdapter extends PagerAdapter
{

	protected ImageLoader		imageLoader	= ImageLoader.getInstance();
	DisplayImageOptions			options;
	ArrayList<String>			imageURLs;

	/**
	 * Options: clear the view before each load, cache on disc, decode as RGB_565 (2 bytes per
	 * pixel), subsample by an integer factor, show transparent for an empty URI and the stub
	 * drawable while loading, and fade in over 300 ms.
	 */
	public DravirexGalleryViewPagerAdapter(ArrayList<String> imageURLs)
	{
		super();
		this.imageURLs = imageURLs;

		// Display options for the gallery images
		this.options = new DisplayImageOptions.Builder()
						.resetViewBeforeLoading(true).cacheOnDisc(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.showImageForEmptyUri(android.R.color.transparent)
						.showStubImage(DravirexEngineCommon.preLoadDrawableBig)
						.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/**
	 * Only swaps the list reference; getCount reads the new list on its next call.
	 */
	public void setImages(ArrayList<String> images)
	{
		imageURLs = images;
	}

	public ArrayList<String> getImages()
	{
		return imageURLs;
	}

	@Override
	public int getCount()
	{
		// A null list counts as zero pages.
		return imageURLs == null ? 0 : imageURLs.size();
	}

	@Override
	public Object instantiateItem(View container, int position)
	{
		LayoutInflater inflater = (LayoutInflater) container.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View galleryitem = inflater.inflate(R.layout.gallery_viewpager_item,null);

		((ViewPager) container).addView(galleryitem, 0);

		String img_url = imageURLs.get(position);
		// The check is a plain prefix test, so both http and https addresses are left unchanged.
		if (!img_url.startsWith("http")) img_url = "file://" + img_url;

		ImageView webimg = (ImageView) galleryitem.findViewById(R.id.imageView_gallery_pager);
		imageLoader.displayImage(img_url, webimg, options);

		return galleryitem;
	}

	/**
	 * Removes exactly the view that instantiateItem returned as the page object.
	 */
	@Override
	public void destroyItem(View container, int position, Object object)
	{
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Each page object is its own view, so identity comparison is enough.
		return view == ((View) object);
	}

	@Override
	public Parcelable saveState()
	{
		// Returns null, so the adapter saves no state of its own.
		return null;
	}
}
