/*
 * Serves map tiles through a chain of three osmdroid providers that the superclass tries in list
 * order: the local file cache, an optional archive built from .mbtiles files, and a network
 * downloader. The receiver and tile source are kept in fields so that updateArchiveProvider can
 * rebuild the archive later and still keep the downloader last. getMapTile asks the chain only for
 * tiles whose extent overlaps a fixed latitude/longitude box. The zoom range is pinned to 9
 * through 15.
 */
package com.dravirex.engine.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dravirex.engine.common.DravirexEngineCommon;

import java.io.File;
import java.io.FilenameFilter;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class DravirexEngineMapTileSource extends MapTileProviderArray implements
		IMapTileProviderCallback {

	// FOR ARCHIVES~~
	MapTileFileArchiveProvider archiveProvider = null;
	MapTileDownloader downloaderProvider = null;
	/**
	 * Kept from the constructor so updateArchiveProvider can rebuild the archive with the same
	 * receiver and tile source.
	 */
	IRegisterReceiver pRegisterReceiver = null;
	ITileSource pTileSource = null;

	// CONSTRUCTORS

	public DravirexEngineMapTileSource(final Context pContext) {

		// Falls back to osmdroid's default tile source.
		this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
	}

	public DravirexEngineMapTileSource(final Context pContext,
			final ITileSource pTileSource) {

		this(new SimpleRegisterReceiver(pContext),
				new NetworkAvailabliltyCheck(pContext), pTileSource);
	}

	// Constructor with parameter:
	public DravirexEngineMapTileSource(
			final IRegisterReceiver pRegisterReceiver,
			final INetworkAvailablityCheck aNetworkAvailablityCheck,
			final ITileSource pTileSource) {
		super(pTileSource, pRegisterReceiver);

		// Handed to the downloader, which stores the tiles it fetches through it.
		final TileWriter tileWriter = new TileWriter();

		this.pRegisterReceiver = pRegisterReceiver;
		this.pTileSource = pTileSource;

		MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(
				pRegisterReceiver, pTileSource);
		// Order matters: the cache goes first, any archive second, and the downloader last, so the
		// network is the final fallback.
		this.mTileProviderList.add(fileSystemProvider);

		createArchiveProvider(pRegisterReceiver, pTileSource);

		// Stays null when no .mbtiles file was found, and the chain then has only two providers.
		if (archiveProvider != null) {
			this.mTileProviderList.add(archiveProvider);
		}

		downloaderProvider = new MapTileDownloader(pTileSource, tileWriter,
				aNetworkAvailablityCheck);
		this.mTileProviderList.add(downloaderProvider);

	}

	public void createArchiveProvider(
			final IRegisterReceiver pRegisterReceiver,
			final ITileSource pTileSource) {

		// Scans DRAVIREX_BASIC_DIR/map/ for files ending in ".mbtiles", case-insensitive. With no
		// folder or no matching files, archiveProvider is left unchanged.
		File folder = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR
				+ File.separator + "map" + File.separator);
		if (folder.exists()) {
			File[] listOfFiles = folder.listFiles(new FilenameFilter() {
				public boolean accept(final File dir, final String name) {
					return (name.toLowerCase().endsWith(".mbtiles"));
				}
			});

			// listFiles returns null if the path is not a readable directory, so both null and
			// empty skip the archive.
			if (listOfFiles != null && listOfFiles.length > 0) {
				IArchiveFile[] mapFiles = new IArchiveFile[listOfFiles.length];
				for (int i = 0; i < listOfFiles.length; i++) {
					// One archive per file, all served by a single provider.
					mapFiles[i] = MBTilesFileArchive
							.getDatabaseFileArchive(listOfFiles[i]);
				}
				archiveProvider = new MapTileFileArchiveProvider(
						pRegisterReceiver, pTileSource, mapFiles);

			}
		}

	}

	/**
	 * The downloader is taken out and re-added after the new archive so it stays at the end of the
	 * list.
	 */
	public void updateArchiveProvider() {
		if (archiveProvider != null) {
			this.mTileProviderList.remove(archiveProvider);
			archiveProvider.detach();
		}
		this.mTileProviderList.remove(downloaderProvider);
		// Must be cleared first, because createArchiveProvider leaves the field unchanged when
		// nothing is found, and the detached provider would otherwise be added back.
		archiveProvider = null;
		createArchiveProvider(pRegisterReceiver, pTileSource);
		if (archiveProvider != null) {
			this.mTileProviderList.add(archiveProvider);
		}
		this.mTileProviderList.add(downloaderProvider);
	}

	// use them ONLY inside getMapTile Method !
	static double tile2lon(int x, int z) {
		// Western edge of tile column x; e.g. x=1 at z=1 gives 1/2*360-180 = 0.
		return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	static double tile2lat(int y, int z) {
		// Inverse Web Mercator for the tile's northern edge; y=0 gives about 85.05, and y=2^(z-1)
		// gives 0.
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	@Override
	public int getMaximumZoomLevel() {
		return 15;
	}

	@Override
	public int getMinimumZoomLevel() {
		return 9;
	}

	@Override
	public Drawable getMapTile(MapTile pTile) {
		Drawable returnTile = null;

		try {

			int zl = pTile.getZoomLevel();
			int x = pTile.getX();
			int y = pTile.getY();

			// x and y give the west and north edges, while x+1 and y+1 give the east and south
			// edges, since y grows southward.
			double lon = tile2lon(x, zl);
			double lat = tile2lat(y, zl);
			double lonEast = tile2lon(x + 1, zl);
			double latSouth = tile2lat(y + 1, zl);

			// Bounds of the covered area; tiles outside are not served
			double latmax = 48.11040;
			double lonmax = 14.000960;
			double latmin = 45.45530;
			double lonmin = 8.999960;

			// The tile's full extent is tested against the box, so a tile counts as
			// inside if any part of it overlaps the box.
			if (lon <= lonmax && lonEast >= lonmin && latSouth <= latmax
					&& lat >= latmin) {

				// E.g. at zoom 9, x=268 spans longitude 8.4375 to 9.140625 and passes because its
				// east edge exceeds 8.99996. Tiles outside the box, and any exception, return null
				// without asking the providers.
				returnTile = super.getMapTile(pTile);
			}

		} catch (Exception e) {
		}

		return returnTile;

	}

}
