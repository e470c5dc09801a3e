/*
 * Passes route results for one AudioItem to the activity, and stores the error message on the
 * activity only for codes -3 and -1; any other error code is ignored.
 */
package com.velvevia.laguwali.fulloffline;

final class RouterCallback implements TrackRouter.Callback {
    final AudioplayerActivity activity;
    final AudioItem item;

    RouterCallback(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onRouteSelected(AudioItemResult result)
    {
        AudioplayerActivity.handleRouteSelected(activity, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        if (code == -3 || code == -1)
        {
            activity.routeErrorMessage = message;
        }
    }
}
