/*
 * Sets up what a test run of the app needs and gives the tests ways to drive and read its screens.
 * launch must come first: it starts StandInServer, registers each of its streams with
 * ShadowMediaPlayer, clears the services' static players, hands out the services' binders and
 * builds MainActivity. Robolectric runs the main looper only when told, so every other helper is
 * followed by idle or waitFor. texts, dialogTexts and find walk only views that are shown.
 */
package com.britetec.android.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.britetec.android.radio.service.PlayListMusicService;
import com.britetec.android.radio.service.PlayRadioService;
import com.ispl.android.radio.R;

import dalvik.system.VMRuntime;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.StandInServer;

/**
 * What Android and the network give the app, in the start and in the tests: the stand-in server,
 * media for its streams, the app's services bound as Android binds them, and MainActivity started
 * from the launcher intent. Also helpers that drive and read the screen.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Returns the activity already resumed, with the work its lifecycle posted already run. The
     * services are registered for binding before the activity is built, so any bindService it
     * makes during setup reaches them.
     */
    public static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android runs an app under its own target SDK, which StrictMode's detectAll follows.
        VMRuntime.getRuntime().setTargetSdkVersion(app.getApplicationInfo().targetSdkVersion);
        StandInServer.start();
        for (Map.Entry<String, Integer> stream : StandInServer.streams().entrySet()) {
            // Each stream URL gets a MediaInfo whose duration is the map's value in milliseconds
            // and whose preparation delay is 0, so a player given that URL prepares at once and
            // ends after that much main-looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream.getKey()),
                    new ShadowMediaPlayer.MediaInfo(stream.getValue(), 0));
        }
        // A new process starts with nothing playing.
        PlayListMusicService.releasePlayer();
        PlayRadioService.stopPlayback();
        // Robolectric does not start a service on bindService by itself; without these two
        // registrations the app's binds would not connect.
        bindOnRequest(app, PlayListMusicService.class);
        bindOnRequest(app, PlayRadioService.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    /**
     * Creates the service as Robolectric does and registers the binder from its onBind, so a
     * bindService with an Intent for the same class gets that binder and that class's component
     * name.
     */
    private static void bindOnRequest(Application app, Class<? extends Service> type) {
        Service service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    /**
     * Runs every task due on the main looper now, without moving its clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while network answers arrive.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 500 rounds with a 20 ms sleep each, about 10 seconds in all. idle comes
        // before the check so results already posted count, and the sleep gives the network
        // threads time to post theirs.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits until the loading dialog on top, if any, is gone.
     */
    public static void waitForLoading() throws InterruptedException {
        // getLatestDialog is null before any dialog shows, and null is no ProgressDialog, so that
        // case returns at once; a newer dialog of another type on top also counts as done.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    public static String pageTitle(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.page_name_textview)).getText().toString();
    }

    /**
     * The texts of the shown views of the page, top to bottom.
     */
    public static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.frame_container), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any parent is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; a parent comes before its children, and children come by
        // index.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The texts of the dialog on top, or an empty list when none shows.
     */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The decor view is the root of the dialog's window, so the message and buttons are
            // all read.
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    public static void chooseDrawerItem(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        // Passes no row view and uses the position as the row id too.
        drawer.performItemClick(null, position, position);
        idle();
    }

    /**
     * Clicks the shown view with that text, or its nearest clickable parent.
     */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        // Climbs to the first clickable view; at the top of the tree the parent is no longer a
        // View, and the view reached there is clicked even if it is not clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /**
     * Returns the first shown TextView, depth-first, whose whole text equals the given one, or
     * null. A Button matches too, since it is a TextView.
     */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
