package com.evronor.manele2015;

final class Radio76285$15 implements TrackInfoLoader.Listener {

    final Radio76285 radio;
    final AudioItem item;
    
    Radio76285$15(Radio76285 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(StreamInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError() {
        // The failing stream's URL is kept, so it is not fetched again; the dialog shows the item.
        radio.lastBadHtml = item.uri;
        radio.showTrackInfo(item, StreamInfo.empty());
    }

}
