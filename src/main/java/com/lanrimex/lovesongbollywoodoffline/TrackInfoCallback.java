package com.lanrimex.lovesongbollywoodoffline;

/**
 * Once we have received the TrackInfo, fill in and show the track info
 * dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio621043 status;
	final AudioItem audioItem;
	
	TrackInfoCallback(final Audio621043 activity, final AudioItem audioItemArg) {
		status = activity;
		audioItem = audioItemArg;
	}
	
	/**
	 * @param info Data received, possibly {@code null}.
	 * @see TrackInfoListener#onInfo(TrackInfo)
	 */
	@Override
	public final void onInfo(final TrackInfo info) {
        // Remove existing dialog, if present.
    	status.removeDialog(Audio621043.GETTING_TRACK_INFO_DIALOG);
		// Fields are reset before being filled, so anything not set here keeps its default.
		status.resetTrackInfo();

		// Remember title we were looking up.
		status.trackInfoTitle = audioItem.title;
		// A null info gives empty strings rather than nulls for artist, album and year.
		if (info != null) {
			status.trackInfoArtist = info.artist;
			status.trackInfoAlbum = info.album;
			status.trackInfoYear = info.year;
		} else {
			status.trackInfoArtist = "";
			status.trackInfoAlbum = "";
			status.trackInfoYear = "";
		}
		status.trackInfoShoutcast = "";
		status.trackInfoDescription = audioItem.description;

		// Called only after every field is set, so the text reflects all of them.
		status.updateTrackInfoText();

		// And show it.
		status.showingTrackInfo = true;
		// The dialog is prepared before showDialog displays it.
		status.prepareTrackInfoDialog();
		status.showDialog(Audio621043.SHOW_TRACK_INFO_DIALOG);
    }
}
