/*
 * Runnable for a failed track info request: it closes dialog 3 and shows a long toast, leaving the
 * activity's info fields unchanged.
 */
package com.velvevia.laguwali.fulloffline;

import android.widget.Toast;

final class TrackInfoFailure
    implements Runnable
{
    final AudioplayerActivity activity;

    TrackInfoFailure(AudioplayerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
