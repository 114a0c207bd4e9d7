/*
 * Writes each event to Android's log at warning level, with the category as tag and "action:
 * label" as the message.
 */
package biblia.nova.Versao.internacional.util;

import android.content.Context;
import android.util.Log;

/**
 * Records app events in Android's log.
 */
public class EventLogger {
	public static final EventLogger INSTANCE = new EventLogger();

	public void logEvent(Context context, String category, String action, String label) {
		Log.w(category, action + ": " + label);
	}
}
