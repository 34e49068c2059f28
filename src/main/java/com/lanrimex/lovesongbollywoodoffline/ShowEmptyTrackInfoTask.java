package com.lanrimex.lovesongbollywoodoffline;

/**
 * Shows the track info dialog with only the title and description filled in.
 */
final class ShowEmptyTrackInfoTask implements Runnable {
	private final Audio621043 activity;
	private final AudioItem audioItem;

	/**
	 * @param activityArg
	 *            Originator.
	 * @param audioItemArg
	 *            Title information to display.
	 */
	ShowEmptyTrackInfoTask(final Audio621043 activityArg,
			final AudioItem audioItemArg) {
		this.activity = activityArg;
		this.audioItem = audioItemArg;
	}

	/**
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Remove existing dialog, if present.
		activity.removeDialog(Audio621043.GETTING_TRACK_INFO_DIALOG);

		// Set default values.
		activity.resetTrackInfo();

		// Set dialog to display that data was unavailable.
		activity.prepareTrackInfoDialog();
		// These fields are set after prepareTrackInfoDialog(). They reach the displayed text
		// through updateTrackInfoText() below.
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoText();

		// And show it.
		activity.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is shown.
		activity.showDialog(Audio621043.SHOW_TRACK_INFO_DIALOG);
	}
}
