/*
 * Listener for one AudioItem's metadata request: a successful ListenerStats result is handed to
 * the owner's showTrackInfo, and an error may keep the returned HTML on the owner.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Called to save track info when the metadata request succeeds
 */
final class Audio356465DownloadListener implements RemoteInfoTask.DownloadListener {
	
	final Audio356465 owner;
	final AudioItem item;
	
	Audio356465DownloadListener(Audio356465 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats listenerStats) {
		// The item saved at construction goes along with the stats, so the owner gets the track
		// that the result belongs to.
		owner.showTrackInfo(item, listenerStats);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the returned HTML in lastBadHtml; other codes are
		// ignored.
		switch( errorCode ) {
		case -1:
		case -3:
			owner.lastBadHtml = html;
			break;
		}
	}
	
}
