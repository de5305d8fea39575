package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Gives the same result as a null TrackInfo in Audio356444TrackInfoCallback, except that
 * updateMetadata runs before the fields are set.
 */
final class Audio356444BlankInfoRunnable implements Runnable {

		Audio356444BlankInfoRunnable(Audio356444 Audio356444, AudioItem audioItem) {
			super();
			owner = Audio356444;
			item = audioItem;
		}
		
		private final Audio356444 owner;
		private final AudioItem item;

		@Override
		public final void run() {
			// 3 is the progress dialog
			owner.removeDialog(3);
			owner.stopTrackUpdate();
			owner.updateMetadata();
			owner.dialogTitle = item.title;
            owner.dialogArtist = "";
            owner.dialogAlbum = "";
            owner.dialogGenre = "";
			owner.dialogComment = "";
			owner.dialogDescription = item.description;
			owner.applyTrackInfo();
			owner.trackInfoReady = true;
			// 2 is the audio item dialog
			owner.showDialog(2);
		}
	}
