package com.evronor.manele2015;

final class Radio76285$15 implements AudioSourceCallbacks.LoadCallback {

    final Radio76285 radio;
    final AudioItem item;
    
    Radio76285$15(Radio76285 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackDetails trackInfo) {
        Radio76285.access$3100(radio, item, trackInfo);
    }
    
    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; every other error code is ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = message;
        }
    }

}
