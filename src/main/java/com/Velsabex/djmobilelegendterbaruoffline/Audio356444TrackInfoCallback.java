package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Fills the owner's dialog fields from the track info. When none arrived it blanks artist, album
 * and genre, then shows dialog 2.
 */
final class Audio356444TrackInfoCallback implements TrackInfoCallback {

		Audio356444TrackInfoCallback(Audio356444 Audio356444, AudioItem audioItem) {
			super();
			owner = Audio356444;
            item = audioItem;
		}

		private final Audio356444 owner;
		private final AudioItem item;
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// 3 is the progress dialog
			owner.removeDialog(3);
			owner.stopTrackUpdate(); // just in case
			if(trackInfo != null) {
				owner.dialogTitle = item.title;
				owner.dialogArtist = trackInfo.artist;
				owner.dialogAlbum = trackInfo.album;
				owner.dialogGenre = trackInfo.genre;
				owner.dialogComment = "";
				owner.dialogDescription = item.description;
			} else {
				owner.dialogTitle = item.title;
                owner.dialogArtist = "";
                owner.dialogAlbum = "";
                owner.dialogGenre = "";
				owner.dialogComment = "";
				owner.dialogDescription = item.description;
				
			}
			owner.applyTrackInfo();
			// The flag is raised after applyTrackInfo, so anything reading it finds the fields
			// already applied.
			owner.trackInfoReady = true;
			owner.updateMetadata();
			// 2 is the audio item dialog
			owner.showDialog(2);			
		}
	}
