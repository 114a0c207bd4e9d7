/*
 * Test helper for the app start: awaitReady polls the shared ready flag while running the main
 * looper, and forget resets the helper singleton and two AppState values.
 */
package biblia.nova.Versao.internacional;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import storage.BibleDatabaseHelper;

/** Waits for the app's start, and forgets the process-wide state that Robolectric keeps between tests. */
public final class Starts {
	private Starts() {}

	/** Lets the background start and the main looper run until the database is ready. */
	public static void awaitReady() throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds; it returns without failing if the flag
		// never sets, leaving the caller's assertions to catch it.
		for (int i = 0; i < 1000 && !AppState.databaseReady; i++) {
			Thread.sleep(10);
			// Idling the main looper runs work posted to the main thread during the start.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void forget() throws ReflectiveOperationException {
		// The private static field named instance is cleared by reflection; if it is renamed this
		// throws NoSuchFieldException.
		Field instance = BibleDatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppState.databaseReady = false;
		AppState.blessingRetries = 0;
	}
}
