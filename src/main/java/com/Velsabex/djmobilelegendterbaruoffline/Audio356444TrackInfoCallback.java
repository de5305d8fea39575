package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Fills the owner's dialog fields from the track info. When none arrived it blanks artist, album
 * and year, then shows dialog 2.
 */
final class Audio356444TrackInfoCallback implements TrackInfoCallback {

		Audio356444TrackInfoCallback(Audio356444 activity, AudioItem audioItem) {
			super();
			owner = activity;
            item = audioItem;
		}

		private final Audio356444 owner;
		private final AudioItem item;
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// 3 is the progress dialog
			owner.removeDialog(3);
			owner.clearPendingTrackInfo(); // just in case
			if(trackInfo != null) {
				owner.trackInfoTitle = item.title;
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
			} else {
				owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				
			}
			owner.trackScrollReset();
			// The flag is raised after trackScrollReset, so anything reading it finds the fields
			// already applied.
			owner.showingTrackInfo = true;
			// 2 is the audio item dialog
			owner.showDialog(2);			
		}
	}
