/*
 * Small stateless helpers reached through INSTANCE: the default shared preferences, text passed
 * through unchanged, and stored timestamps turned into the default locale's date style.
 */
package biblia.nova.Versao.internacional.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Preferences and the formatting of stored text and dates.
 */
public class AppUtils {
	/**
	 * One shared instance; the class has no fields, so sharing it carries no state between
	 * callers.
	 */
	public static final AppUtils INSTANCE = new AppUtils();

	public SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// The bundled text is plain, so it is shown as stored whatever the text mode.
	public String formatText(String text, String textMode) {
		return text;
	}

	// Turns a stored "yyyy-MM-dd HH:mm:ss" into a display date; other text comes back as given.
	public String formatDate(String stored) {
		try {
			// Both the parse and the display use the device's default locale; only a string the
			// pattern rejects falls back to the stored text.
			return DateFormat.getDateInstance().format(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(stored));
		} catch (ParseException e) {
			return stored;
		}
	}
}
