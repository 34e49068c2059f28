package com.lanrimex.lovesongbollywoodoffline;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class ShowTrackInfoFailureTask implements Runnable {
	/**
	 * Used as the Context for the Toast, so this task has to run on a thread with a Looper, such
	 * as the UI thread.
	 */
	private final Audio621043 activity;

	/**
	 * @param activityArg Caller.
	 */
	ShowTrackInfoFailureTask(final Audio621043 activityArg) {
		this.activity = activityArg;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
        // Remove existing dialog, if present.
    	activity.removeDialog(Audio621043.GETTING_TRACK_INFO_DIALOG);

		// Inform user that the track info could not be retrieved.
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
