package com.dravirex.engine.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravirex.engine.database.DravirexEngineDatabaseConnector;

/** The content DB for the map providers; DravirexEngineDatabaseConnector holds it, Splash and the updater extract it. */
public class DravirexEngineDatabase {

	public DravirexEngineDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
	}

	public void createDataBase() {
	}

	public void openDataBase() {
		DravirexEngineDatabaseConnector.getInstance();
	}

	public Cursor query(String sql) {
		return DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql);
	}

	public void close() {
		DravirexEngineDatabaseConnector.getInstance().closeDB();
	}
}
