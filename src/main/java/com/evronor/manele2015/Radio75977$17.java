/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast left empty.
 */
package com.evronor.manele2015;

final class Radio75977$17 implements Runnable {
    final Radio75977 owner;

    final AudioItem item;

    Radio75977$17(final Radio75977 m, final AudioItem item) {
        owner = m;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio75977.resetTrackInfo(owner);
        // Here the dialog is prepared before the fields are set, while updateTrackInfo runs after
        // them.
        Radio75977.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio75977.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
