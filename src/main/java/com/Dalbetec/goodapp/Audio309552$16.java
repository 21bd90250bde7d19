package com.Dalbetec.goodapp;

final class Audio309552$16 implements HtmlFetchTask.TrackListener {
    final Audio309552 activity;
    final AudioItem item;

    Audio309552$16(Audio309552 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        Audio309552.access$3300(activity, item, loadresult);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 keep the failing page text in lastBadHtml; all other codes
        // are ignored.
        switch (i) {
        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
