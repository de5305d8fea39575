package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356446$16 implements DialogRequest.DialogListener {
    final Audio356446 audio;
    final AudioItem item;

    Audio356446$16(Audio356446 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DialogResult dialogResult) {
        // Passes the dialog outcome to the activity along with the item it was opened for.
        Audio356446.access$3300(this.audio, this.item, dialogResult);
    }

    @Override
    public final void onResponse(String html, int httpResponseCode) {
        // Only response codes -3 and -1 keep the HTML. Any other code leaves lastHtml unchanged.
        if (httpResponseCode != -3 && httpResponseCode != -1) {
            return;
        }

        audio.lastHtml = html;
    }
}
