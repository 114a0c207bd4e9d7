/*
 * Application subclass whose onCreate runs at each process start, getting the shared database
 * helper and starting its initialization.
 */
package biblia.nova.Versao.internacional;

import android.app.Application;

import storage.BibleDatabaseHelper;

/**
 * The start: named in the manifest, it sets the shared database helper going.
 */
public class BibleApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		BibleDatabaseHelper.getInstance(this).initialize();
	}
}
