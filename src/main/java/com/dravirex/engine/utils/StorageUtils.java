/*
 * The primary external directory comes first when it is mounted; the /proc/mounts lines follow in
 * file order.
 */
package com.dravirex.engine.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The mounted storage roots: the primary external storage and the writable card mounts of /proc/mounts. */
public class StorageUtils {

	public static class StorageInfo {
		public String path;

		StorageInfo(String path) {
			this.path = path;
		}
	}

	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		// paths.add in the filter returns false for a path already seen, so a mount point equal to
		// the primary directory is not listed twice.
		HashSet<String> paths = new HashSet<String>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String primary = Environment.getExternalStorageDirectory().getPath();
			paths.add(primary);
			list.add(new StorageInfo(primary));
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Fields are split on single spaces: "/dev/fuse /storage/emulated fuse rw 0 0"
				// gives mount point /storage/emulated and type fuse.
				String[] parts = line.split(" ");
				if (parts.length > 2 && (parts[2].equals("vfat") || parts[2].equals("fuse") || parts[2].equals("sdcardfs"))
						&& (parts[1].startsWith("/mnt/") || parts[1].startsWith("/storage/"))
						&& new File(parts[1]).canWrite() && paths.add(parts[1])) {
					list.add(new StorageInfo(parts[1]));
				}
			}
			reader.close();
		} catch (IOException e) {
			// A read failure is only logged, and the list keeps the entries found so far.
			e.printStackTrace();
		}
		return list;
	}
}
