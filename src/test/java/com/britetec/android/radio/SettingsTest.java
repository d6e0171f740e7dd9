/*
 * Exercises the Settings screen and the frame around all screens: theme colour, passcode, share
 * and support intents, rating, privacy page, country chooser, exit dialog, offline start, banner
 * visibility and the interstitial request. Each test launches MainActivity through AppHost and
 * moves by drawer position, where 8 is Settings, 7 the privacy page, 6 rating and 2 search.
 * Dialogs are read through the latest one Robolectric recorded, started intents through the
 * activity shadow's queue, and network loss through the ConnectivityManager shadow, which
 * disconnect() has to change before the step meant to see it.
 */
package com.britetec.android.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import com.britetec.android.radio.model.Country;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Settings, the frame around the screens, and the ads through their stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Builds the filter the views are expected to carry, the colour applied with SRC_ATOP, for
     * comparison with their actual filters.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The row is the drawer ListView's child index, so only rows already laid out can be read.
     */
    private ImageView drawerIcon(int row) {
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        return (ImageView) drawer.getChildAt(row).findViewById(R.id.category_imageview);
    }

    @Test
    public void chosenThemeColourIsAppliedAndKept() throws Exception {
        activity = AppHost.launch();
        AppHost.chooseDrawerItem(activity, 8);
        activity.findViewById(R.id.theme_color_textview).performClick();
        ViewGroup colours = (ViewGroup) dialog().findViewById(R.id.color_linearlayout);
        // The colour dialog must offer one swatch per entry of theme_color_code.
        assertEquals(activity.getResources().getStringArray(R.array.theme_color_code).length, colours.getChildCount());
        colours.getChildAt(2).performClick();
        AppHost.idle();

        // The third swatch, index 2, is expected to be #43A047, used as the settings swatch
        // background and as the tint of the music, first drawer and home icons.
        int green = Color.parseColor("#43A047");
        assertEquals(green, ((ColorDrawable) activity.findViewById(R.id.theme_color_textview).getBackground()).getColor());
        assertEquals(tint(green), ((ImageView) activity.findViewById(R.id.music_imageview)).getColorFilter());
        assertEquals(tint(green), drawerIcon(0).getColorFilter());
        assertEquals(tint(green), ((ImageView) activity.findViewById(android.R.id.home)).getDrawable().getColorFilter());

        // A fresh launch must read the colour back from storage and tint the drawer again.
        activity = AppHost.launch();
        assertEquals(green, AppUtils.getThemeColor());
        assertEquals(tint(green), drawerIcon(0).getColorFilter());
    }

    private void enterPasscode(String digits) {
        int[] fields = {R.id.passcode1_edittext, R.id.passcode2_edittext, R.id.passcode3_edittext, R.id.passcode4_edittext};
        // Puts one digit in each of the four fields and submits with Done on the last; the string
        // must have at least four characters or substring throws.
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog().findViewById(fields[i])).setText(digits.substring(i, i + 1));
        }
        ((EditText) dialog().findViewById(R.id.passcode4_edittext)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void passcodeIsSetAndClearedOnlyWhenConfirmed() throws Exception {
        activity = AppHost.launch();
        AppHost.chooseDrawerItem(activity, 8);
        Switch passcode = (Switch) activity.findViewById(R.id.passcode_switch);

        passcode.performClick();
        enterPasscode("1234");
        // The first entry moves the dialog to its confirm step; a mismatch there gives a toast,
        // and Cancel must leave the switch off.
        assertEquals("Confirm passcode", ((TextView) dialog().findViewById(R.id.password_title_textview)).getText().toString());
        enterPasscode("5678");
        assertEquals("Password and ConfirmPassword not match.", ShadowToast.getTextOfLatestToast());
        AppHost.click(dialog(), "Cancel");
        assertFalse(passcode.isChecked());

        // After a mismatch the dialog stays on the confirm step, so the third entry matching the
        // first completes the setting and closes the dialog.
        passcode.performClick();
        enterPasscode("1234");
        enterPasscode("4321");
        enterPasscode("1234");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppUtils.isPasswordEnabled(activity));
        assertEquals("1234", AppUtils.getPassword(activity));

        // Turning the switch off shows it unchecked at once, but the passcode is removed only
        // after it has been entered twice.
        passcode.performClick();
        assertFalse(passcode.isChecked());
        enterPasscode("1234");
        enterPasscode("1234");
        assertFalse(AppUtils.isPasswordEnabled(activity));
        assertNull(AppUtils.getPassword(activity));
    }

    @Test
    public void tellAFriendAndSupportOfferAChooser() throws Exception {
        activity = AppHost.launch();
        AppHost.chooseDrawerItem(activity, 8);
        AppHost.click(activity.findViewById(R.id.frame_container), "Tell a friend");
        // Tell a friend must start a chooser whose wrapped share intent's text ends with the app's
        // store link.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.ispl.android.radio&hl=en"));

        AppHost.click(activity.findViewById(R.id.frame_container), "Support");
        // Support likewise wraps a mail intent addressed to exactly one support address.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[]{"support@musicapp.example"},
                ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private static void disconnect() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network for the whole application; the offline-start test calls it
        // before launch so launch itself sees no connection, the rate test after launch so only
        // the drawer choice does.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void rateTheAppNeedsTheNetwork() throws Exception {
        activity = AppHost.launch();
        disconnect();
        AppHost.chooseDrawerItem(activity, 6);
        // Without a network no activity may start; the internet message with one OK button is
        // shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(activity.getString(R.string.internet_message), "OK"), AppHost.dialogTexts());
    }

    @Test
    public void privacyPolicyLoadsItsPage() throws Exception {
        activity = AppHost.launch();
        AppHost.chooseDrawerItem(activity, 7);
        WebView page = (WebView) activity.findViewById(R.id.help_webview);
        // The WebView shadow records the last URL given to it, so the page's address can be
        // checked without loading.
        assertEquals("https://radioapp.example/terms-of-service-and-privacy-policy/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void chosenCountryIsMarkedShownAndSaved() throws Exception {
        activity = AppHost.launch();
        ImageView flag = (ImageView) activity.findViewById(R.id.country_imageview);
        // The flag starts as the us drawable.
        assertEquals(R.drawable.us, shadowOf(flag.getDrawable()).getCreatedFromResId());
        flag.performClick();
        ListView countries = (ListView) dialog().findViewById(R.id.country_name_listview);
        assertEquals(6, countries.getAdapter().getCount());
        // The chooser must list six countries; choosing index 3 must show the ca flag, store "ca"
        // and mark only that entry as selected.
        countries.performItemClick(null, 3, 3);
        AppHost.idle();

        assertEquals(R.drawable.ca, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("ca", AppUtils.getSelectedCountry(activity));
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 3, ((Country) countries.getAdapter().getItem(i)).isSelected());
        }
        flag.performClick();
        countries = (ListView) dialog().findViewById(R.id.country_name_listview);
        // Renders row 3 afresh from the adapter; the selected country's background must be the
        // theme colour.
        View canada = countries.getAdapter().getView(3, null, countries);
        assertEquals(AppUtils.getThemeColor(), ((ColorDrawable) canada.getBackground()).getColor());
    }

    @Test
    public void backOnATopLevelScreenAsksToExitUntilRated() throws Exception {
        activity = AppHost.launch();
        // On the top-level screen the first back press asks before exiting; Exit finishes the
        // activity.
        activity.onBackPressed();
        AppHost.click(dialog(), "Exit");
        assertTrue(activity.isFinishing());

        activity = AppHost.launch();
        activity.onBackPressed();
        AppHost.click(dialog(), "Rate the app");
        assertTrue(activity.isFinishing());
        assertEquals("market://details?id=com.ispl.android.radio&hl=en", shadowOf(activity).getNextStartedActivity().getDataString());

        // After the rating step, a back press on a fresh launch must show no exit dialog and must
        // not finish, so this step depends on the rating stored earlier in the same test.
        activity = AppHost.launch();
        activity.onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startWithoutNetworkShowsTheMessageAndNoGenres() throws Exception {
        disconnect();
        activity = AppHost.launch();
        assertEquals(Arrays.asList(activity.getString(R.string.internet_message), "OK"), AppHost.dialogTexts());
        // Besides the message, the frame container must stay empty: no genre screen is added
        // without a network.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.frame_container)).getChildCount());
    }

    @Test
    public void bannersFollowTheScreenAndTheInterstitialIsRequested() throws Exception {
        activity = AppHost.launch();
        View top = activity.findViewById(R.id.top_ad_view);
        View bottom = activity.findViewById(R.id.ad_view);
        // The bottom banner is hidden on the Genres start screen, shown with the top one hidden on
        // Search, and the two swap once a result is opened.
        assertEquals(View.GONE, bottom.getVisibility());

        AppHost.chooseDrawerItem(activity, 2);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.GONE, top.getVisibility());
        ((SearchView) activity.findViewById(R.id.item_search_view)).setQuery("city beat", true);
        AppHost.waitForLoading();
        AppHost.click(activity.findViewById(R.id.frame_container), "City Beat");
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());

        // The number of touches that leads to the request is not assumed: up to 40 touch-downs are
        // sent, stopping as soon as the log appears, and idle lets posted main-thread work run
        // before each check.
        for (int touches = 0; touches < 40 && !interstitialRequested(); touches++) {
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            AppHost.idle();
        }
        assertTrue(interstitialRequested());
    }

    /** The interstitial's listener logs the failure that the stand-in reports for every load. */
    private static boolean interstitialRequested() {
        return ShadowLog.getLogsForTag("FreeMusic").stream().anyMatch(log -> log.msg.equals("Error Code : 3"));
    }
}
