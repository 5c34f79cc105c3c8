package com.velmevex.network.tool.utils;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the app's databases, which live in its files directory.
 */
public class DatabaseOpener {

	/**
	 * The app's files directory, set when ActivityDiscovery starts.
	 */
	public static File directory;

	public static SQLiteDatabase open(String name, int flags) {
		// If directory is still null, new File(null, name) is just name, resolved against the
		// working directory.
		return SQLiteDatabase.openDatabase(new File(directory, name).getPath(), null, flags);
	}
}
