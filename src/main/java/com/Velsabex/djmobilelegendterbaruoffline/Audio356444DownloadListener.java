/*
 * Hands a finished download for one audio item to the owner's showTrackInfo together with its
 * listener stats; on error it keeps the failing url in the owner's lastBadHtml for statuses -3 and
 * -1 only, and ignores every other error.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356444DownloadListener implements RemoteInfoTask.DownloadListener {

		Audio356444DownloadListener(Audio356444 activity, AudioItem audioItem) {
			super();
			this.owner = activity;
            item = audioItem;
		}

		private final Audio356444 owner;
		private final AudioItem item;

		@Override
		public final void onError(String url, int status) {
			// the url is only remembered for the statuses -3 and -1
			if(status != -3 && status != -1) {
				return;
			}
			owner.lastBadHtml = url;
		}

		@Override
		public final void onResult(ListenerStats stats) {
            owner.showTrackInfo(item, stats);
		}		
	}
