package com.lanrimex.lovesongbollywoodoffline;

/**
 * Passes track results on to the activity. Errors keep the offending data only for codes
 * ERROR_NOT_A_NUMBER and ERROR_MISSING_FIELDS.
 */
final class TrackResultCallback implements DataResponseHandler.ResultCallback {
	final Audio621043 activity;
	final AudioItem audioItem;
	
	TrackResultCallback(final Audio621043 activity, final AudioItem audioItemArg) {
		this.activity = activity;
		audioItem = audioItemArg;
	}
	
	/**
	 * @param result The processed data.
	 * @see DataResponseHandler.ResultCallback#onResult(TrackResult)
	 */
	@Override
	public final void onResult(final TrackResult result) {
    	activity.showTrackInfo(audioItem, result);
    }
	
	/**
	 * @param code Result code.
	 * @param html The data which generated an error.
	 * @see DataResponseHandler.ResultCallback#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String html, final int code) {
    	// All other codes are ignored, and lastBadHtml keeps its previous value.
    	switch (code) {
		case DataResponseHandler.ERROR_NOT_A_NUMBER:
		case DataResponseHandler.ERROR_MISSING_FIELDS:
			activity.lastBadHtml = html;
			break;
    	}
    }
}
