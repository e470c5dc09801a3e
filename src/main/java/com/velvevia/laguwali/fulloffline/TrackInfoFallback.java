/*
 * Runnable that finishes a track info request without metadata. It closes dialog 3, fills the info
 * fields from the item alone with empty artist, title, album and comment, marks info as available
 * and opens dialog 2. Unlike TrackInfoCallback, it refreshes the options menu before infoAvailable
 * is set.
 */
package com.velvevia.laguwali.fulloffline;

final class TrackInfoFallback
    implements Runnable
{
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoFallback(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.finishTrackInfoRequest(activity);
        AudioplayerActivity.refreshOptionsMenu(activity);
        activity.infoDisplayTitle = item.title;
        activity.infoArtist = "";
        activity.infoTitle = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        AudioplayerActivity.updateInfoDisplayTitle(activity);
        activity.infoAvailable = true;
        activity.showDialog(2);
    }
}
