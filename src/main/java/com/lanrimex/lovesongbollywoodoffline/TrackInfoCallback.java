package com.lanrimex.lovesongbollywoodoffline;

/**
 * Once we have received the TrackInfo, fill in and show the track info
 * dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio621043 activity;
	final AudioItem audioItem;
	
	TrackInfoCallback(final Audio621043 activity, final AudioItem audioItemArg) {
		this.activity = activity;
		audioItem = audioItemArg;
	}
	
	/**
	 * @param info Data received, possibly {@code null}.
	 * @see TrackInfoListener#onInfo(TrackInfo)
	 */
	@Override
	public final void onInfo(final TrackInfo info) {
        // Remove existing dialog, if present.
    	activity.removeDialog(Audio621043.GETTING_TRACK_INFO_DIALOG);
		// Fields are reset before being filled, so anything not set here keeps its default.
		activity.resetTrackInfo();

		// Remember title we were looking up.
		activity.trackInfoTitle = audioItem.title;
		// A null info gives empty strings rather than nulls for artist, album and year.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		// Called only after every field is set, so the text reflects all of them.
		activity.updateTrackInfoText();

		// And show it.
		activity.showingTrackInfo = true;
		// The dialog is prepared before showDialog displays it.
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio621043.SHOW_TRACK_INFO_DIALOG);
    }
}
