package com.sellador.android.controllers;

import android.content.Context;

import com.sellador.android.db.DbService;
import com.sellador.android.db.DbStoreHelper;

import java.io.File;

/**
 * Base of the controllers: the shared DbService over the object store in the app's files dir.
 */
public class DbController {

	private static final String DB_FILE = "sellador.db4o";

	protected DbService dbService;

	public DbController(Context context) {
		String path = new File(context.getFilesDir(), DB_FILE).getAbsolutePath();
		dbService = DbStoreHelper.getInstance(path).getDbService();
	}
}
