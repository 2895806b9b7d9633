/*
 * Caches Typeface objects in a static table keyed by the requested name, so each font is created
 * once and then shared by every caller. The key "standard" maps to the system default normal face.
 * The POI symbol font key first tries a font file in the basic directory and falls back to assets.
 * Every other key is loaded from the assets folder under font/.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.dravirex.engine.common.DravirexEngineCommon;

import java.io.File;
import java.util.Hashtable;

public class DravirexEngineTypefaces
{

	private static final Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

	/**
	 * The whole lookup runs under the table's lock, so two threads asking for the same new key
	 * create it only once.
	 */
	public static Typeface get(Context c, String assetPath)
	{
		synchronized (CACHE)
		{
			if (assetPath.equals("standard"))
			{
				if (!CACHE.containsKey("standard"))
				{
					Typeface standardTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
					CACHE.put("standard", standardTypeface);
				}
				return CACHE.get("standard");
			}
			else if (assetPath.equals(DravirexEngineCommon.POI_SYMBOL_FONT))
			{
				if (!CACHE.containsKey(assetPath))
				{
					File fontfile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "sentrespoi-webfont.otf");
					Typeface t = null;
					if (fontfile.exists()) try
					{
						t = Typeface.createFromFile(fontfile);
					}
					catch (Exception e)
					{
					}
					// If the file is missing or createFromFile throws, t is still null here, so
					// the asset copy is used instead.
					if (t == null) t = Typeface.createFromAsset(c.getAssets(), String.format("font/%s", assetPath));
					CACHE.put(assetPath, t);
				}
				return CACHE.get(assetPath);
			}
			else
			{
				if (!CACHE.containsKey(assetPath))
				{
					Typeface t = Typeface.createFromAsset(c.getAssets(), String.format("font/%s", assetPath));
					CACHE.put(assetPath, t);
				}
				return CACHE.get(assetPath);
			}
		}
	}

	/**
	 * Removing a key makes the next get call for that key create the Typeface again.
	 */
	public static void deleteFromCache(String assetPath)
	{
		if (CACHE.containsKey(assetPath)) CACHE.remove(assetPath);
	}
}
