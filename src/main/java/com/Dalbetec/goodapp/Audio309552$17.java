package com.Dalbetec.goodapp;

final class Audio309552$17 implements TrackInfoCallback {
    final Audio309552 activity;
    final AudioItem item;

    Audio309552$17(Audio309552 audio309552activity, AudioItem audioitem) {
        activity = audio309552activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio309552.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year empty rather than null. Title and
        // description always come from the item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio309552.access$5100(activity);
        // This flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        Audio309552.access$5500(activity);
        activity.showDialog(2);
    }
}
