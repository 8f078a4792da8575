package com.evronor.manele2015;

final class Radio76285$15 implements TrackInfoLoader.Listener {

    final Radio76285 radio;
    final AudioItem item;
    
    Radio76285$15(Radio76285 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
    
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; every other error code is ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = message;
        }
    }

}
