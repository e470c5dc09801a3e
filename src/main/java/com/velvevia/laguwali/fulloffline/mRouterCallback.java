package com.velvevia.laguwali.fulloffline;

/**
 * Forwards the chosen route to the activity. For errors it only records the message.
 */
final class mRouterCallback implements TrackRouter.Callback {
    final AudioplayerActivity activity;
    final AudioItem item;

    mRouterCallback(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onRouteSelected(AudioItemResult audioitemresult)
    {
        AudioplayerActivity.handleRouteSelected(activity, item, audioitemresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these two codes store the message. All other codes are ignored.
        if (i == -3 || i == -1)
        {
            activity.routeErrorMessage = s;
        }
    }
}
