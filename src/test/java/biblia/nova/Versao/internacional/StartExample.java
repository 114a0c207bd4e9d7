/*
 * Manual example that waits for the app start under Robolectric and prints whether the database is
 * ready and the book total stored in preferences, which reads 0 if the key was never written.
 */
package biblia.nova.Versao.internacional;

import biblia.nova.Versao.internacional.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would (Robolectric creates BibleApp from the manifest) and prints what
 * the start left behind. Not part of the test run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws InterruptedException {
		Starts.awaitReady();
		System.out.println("database ready: " + AppState.databaseReady + ", books: "
				+ AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).getInt("bookTotal", 0));
	}
}
