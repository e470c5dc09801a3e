/*
 * Handles the track info result for one AudioItem. It closes dialog 3 and ends the pending
 * request, then fills the activity's info fields from trackInfo, or with empty strings when
 * trackInfo is null. The display title and location always come from the item, and dialog 2 opens
 * once updateInfoDisplayTitle, infoAvailable and the menu refresh are done.
 */
package com.velvevia.laguwali.fulloffline;

final class TrackInfoCallback implements TrackInfoListener
{
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        AudioplayerActivity.finishTrackInfoRequest(activity);
        activity.infoDisplayTitle = item.title;
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoTitle = trackInfo.title;
            activity.infoAlbum = trackInfo.album;
        } else
        {
            activity.infoArtist = "";
            activity.infoTitle = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;
        AudioplayerActivity.updateInfoDisplayTitle(activity);
        activity.infoAvailable = true;
        AudioplayerActivity.refreshOptionsMenu(activity);
        activity.showDialog(2);
    }
}
