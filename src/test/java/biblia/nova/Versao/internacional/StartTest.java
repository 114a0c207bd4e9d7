/*
 * Tests the app start itself: the first start copies bible.db and records its preferences, a later
 * start is ready at once, and an install lacking the bless table gets it filled once in the
 * background. The test reads the database file through its own connection, and restart reruns
 * BibleApp.onCreate after clearing the singleton so each start begins fresh.
 */
package biblia.nova.Versao.internacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import biblia.nova.Versao.internacional.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final BibleApp app = (BibleApp) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(app);
	private final File db = app.getDatabasePath("bible.db");

	@After
	public void forget() throws ReflectiveOperationException {
		Starts.forget();
	}

	private void restart() throws ReflectiveOperationException {
		// Without forget, getInstance would hand back the existing helper and the start would not
		// run from scratch.
		Starts.forget();
		app.onCreate();
	}

	private long blessings() {
		// A separate connection, closed in finally, so the count reads the file as written and
		// leaves no handle open.
		SQLiteDatabase file = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			return DatabaseUtils.queryNumEntries(file, "bless");
		} finally {
			file.close();
		}
	}

	@Test
	public void firstStartCopiesTheDatabaseAndALaterStartTakesTheFastPath() throws Exception {
		Starts.awaitReady();
		assertTrue(AppState.databaseReady);
		assertTrue(db.isFile());
		assertTrue(prefs.getBoolean("isUpgraded", false));
		assertEquals(3, prefs.getInt("bookTotal", 0));

		restart();
		// Once a start has completed, a later start sets the flag before onCreate returns.
		assertTrue("ready without waiting for a background task", AppState.databaseReady);
	}

	@Test
	public void anOlderInstallGetsTheBlessingsImportedOnce() throws Exception {
		Starts.awaitReady();
		SQLiteDatabase file = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Dropping the table and removing the flag makes the file look like an older install.
		file.execSQL("DROP TABLE bless");
		file.close();
		prefs.edit().remove("isUpgraded").commit();

		restart();
		// The import runs in the background, so right after restart the database is not yet ready.
		assertFalse(AppState.databaseReady);
		Starts.awaitReady();
		assertTrue(AppState.databaseReady);
		assertEquals(4, blessings());
		assertTrue(prefs.getBoolean("isUpgraded", false));

		// A third start must not import again, so the count stays at 4.
		restart();
		assertTrue(AppState.databaseReady);
		assertEquals(4, blessings());
	}
}
