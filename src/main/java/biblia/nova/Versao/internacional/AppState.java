/*
 * Mutable static flags and a counter that the app start and the tests read and reset.
 */
package biblia.nova.Versao.internacional;

/**
 * State shared across the app for the life of the process.
 */
public class AppState {
	public static String textMode;
	public static boolean databaseReady;
	public static int blessingRetries;
}
