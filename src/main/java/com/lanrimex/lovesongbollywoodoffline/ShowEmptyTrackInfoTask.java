package com.lanrimex.lovesongbollywoodoffline;

/**
 * Shows the track info dialog with only the title and description filled in.
 */
final class ShowEmptyTrackInfoTask implements Runnable {
	private final Audio621043 status;
	private final AudioItem audioItem;

	/**
	 * @param statusArg
	 *            Originator.
	 * @param audioItemArg
	 *            Title information to display.
	 */
	ShowEmptyTrackInfoTask(final Audio621043 statusArg,
			final AudioItem audioItemArg) {
		this.status = statusArg;
		this.audioItem = audioItemArg;
	}

	/**
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Remove existing dialog, if present.
		status.removeDialog(Audio621043.GETTING_TRACK_INFO_DIALOG);

		// Set default values.
		status.resetTrackInfo();

		// Set dialog to display that data was unavailable.
		status.prepareTrackInfoDialog();
		// These fields are set after prepareTrackInfoDialog(). They reach the displayed text
		// through updateTrackInfoText() below.
		status.trackInfoTitle = audioItem.title;
		status.trackInfoArtist = "";
		status.trackInfoAlbum = "";
		status.trackInfoYear = "";
		status.trackInfoShoutcast = "";
		status.trackInfoDescription = audioItem.description;
		status.updateTrackInfoText();

		// And show it.
		status.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is shown.
		status.showDialog(Audio621043.SHOW_TRACK_INFO_DIALOG);
	}
}
