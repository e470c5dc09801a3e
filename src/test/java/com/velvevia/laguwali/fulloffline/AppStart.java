/*
 * Launches the player activity under Robolectric and lets the host's queued work run. It then
 * prints the screen title, the playing track's title if there is one, each visible track row, and
 * the text of any showing dialog or latest toast. It asserts nothing; its printed output is the
 * whole result.
 */
package com.velvevia.laguwali.fulloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here, and prints what the player screen shows. Run by
 * the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Runs after setup so the work the activity started has finished before the views are
        // read.
        host.run();
        System.out.println("== " + activity.getTitle() + " ==");
        final CharSequence playing = ((TextView) activity.findViewById(R.id.display_title)).getText();
        if (playing.length() > 0) {
            System.out.println(playing);
        }
        final RecyclerView list = activity.findViewById(R.id.track_list);
        // getChildCount counts only the rows that are laid out, so tracks lying off-screen are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("[" + ((TextView) list.getChildAt(i)).getText() + "]");
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing filters it out.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
