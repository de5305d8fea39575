package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Dialog listener bound to one Audio356447 and the AudioItem it was created for.
 */
final class Audio356447$16 implements DialogListeners.DialogListener {
    final Audio356447 audio;
    final AudioItem item;

    Audio356447$16(Audio356447 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(DialogResult dialogResult) {
        // The result goes to access$3300 together with the item it belongs to.
        Audio356447.access$3300(audio, item, dialogResult);
    }

    @Override
    public final void onFailed(String s, int i) {
        // Only codes -3 and -1 keep the failure text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
