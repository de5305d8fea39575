package com.Velsabex.djmobilelegendterbaruoffline;

// placeholder: the service helper replaces this file
public class AudioService extends android.app.Service {
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    public android.os.IBinder onBind(android.content.Intent i) {
        return null;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
