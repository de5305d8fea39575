package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Gives the same result as a null TrackInfo in Audio356444TrackInfoCallback.
 */
final class Audio356444BlankInfoRunnable implements Runnable {

		Audio356444BlankInfoRunnable(Audio356444 activity, AudioItem audioItem) {
			super();
			owner = activity;
			item = audioItem;
		}
		
		private final Audio356444 owner;
		private final AudioItem item;

		@Override
		public final void run() {
			// 3 is the progress dialog
			owner.removeDialog(3);
			owner.clearPendingTrackInfo();
			owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackScrollReset();
			owner.showingTrackInfo = true;
			// 2 is the audio item dialog
			owner.showDialog(2);
		}
	}
