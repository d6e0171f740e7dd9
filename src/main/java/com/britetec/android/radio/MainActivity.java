/*
 * Hosts one fragment container and a navigation drawer, and switches screens by fragment tag.
 * Drawer taps go through selectDrawerItem. The action-bar music icon and drawer position 3 both
 * open whichever player is active. onBackPressed maps the visible tag to the screen that leads
 * back from it. Most screen changes first call removeFragments, which removes every listed tag in
 * its own committed transaction before the caller adds the next screen. State such as the theme
 * colour, the playing flags, a string parameter map and an interaction counter is read and written
 * through AppUtils. Ads are loaded only when internet is available at startup, and later
 * interactions decide when the interstitial is requested.
 */
package com.britetec.android.radio;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britetec.android.radio.adapter.DrawerAdapter;
import com.britetec.android.radio.model.DrawerItem;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.LoadingDialog;
import com.britetec.android.radio.fragments.BillboardChartFragment;
import com.britetec.android.radio.fragments.BillboardCountryFragment;
import com.britetec.android.radio.fragments.GenreFragment;
import com.britetec.android.radio.fragments.GenresFragment;
import com.britetec.android.radio.fragments.GenresFragment2;
import com.britetec.android.radio.fragments.MusicPlayerFragment;
import com.britetec.android.radio.fragments.MusicPlayerFragment2;
import com.britetec.android.radio.fragments.MusicSearchFragment;
import com.britetec.android.radio.fragments.PlaylistFragment;
import com.britetec.android.radio.fragments.PlaylistSearchFragment;
import com.britetec.android.radio.fragments.PrimaryGenreFragment;
import com.britetec.android.radio.fragments.PrivacyPolicyFragment;
import com.britetec.android.radio.fragments.RadioPlayerFragment;
import com.britetec.android.radio.fragments.SecondaryGenreFragment;
import com.britetec.android.radio.fragments.SettingFragment;
import com.britetec.android.radio.service.ClearDataService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ispl.android.radio.R;

import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends FragmentActivity {
    /**
     * Links the drawer to the action-bar home icon. It is created in initLayout, so onPostCreate,
     * onConfigurationChanged and onOptionsItemSelected depend on initLayout having run first.
     */
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    /**
     * Application context, set in initLayout and used for the connectivity, country, settings and
     * preference calls; it is null until initLayout runs.
     */
    private Context appContext;
    private DrawerLayout drawerLayout;
    /**
     * Static so the static setPlayingAnimation and refreshDrawerList can reach it without an
     * activity instance. Each initLayout replaces it with the newest activity's adapter, and it
     * stays null until the first one runs.
     */
    private static DrawerAdapter menuAdapter = null;
    /**
     * Non-null only between a showProgressDialog that created a dialog and the hideProgressDialog
     * that dismisses it; the null check in showProgressDialog relies on this to avoid stacking a
     * second dialog.
     */
    private LoadingDialog progressDialog = null;
    /**
     * Stays null unless loadAds ran, which happens only when internet was available during
     * initLayout; that is why onUserInteraction checks it for null before loading.
     */
    private InterstitialAd interstitialAd = null;
    private String logTag = "FreeMusic";
    /**
     * Copied once when the activity is constructed and gates the verbose Log.v calls, except the
     * interstitial failure log, which is always written.
     */
    private boolean debugMode = AppUtils.DEBUG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws; getActionBar in initLayout depends on this feature being present.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_main);
        // Runs after setContentView because it looks up views from activity_main.
        initLayout();
        // Issued on every onCreate, including when the activity is recreated; startService on an
        // already running service delivers another start command rather than a second instance.
        startService(new Intent(this, ClearDataService.class));
    }

    // Method to initialize UI
    private void initLayout() {
        // The home button is enabled so taps reach onOptionsItemSelected and the drawer toggle;
        // the title is hidden and the custom_actionbar view is shown in its place.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // This plain icon is replaced a few lines below by the tinted menu drawable once the theme
        // colour is known.
        actionBar.setIcon(R.drawable.ic_drawer);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_actionbar);
        appContext = getApplicationContext();
        AppUtils.setActivity(this);

        // Set color Theme by name
        int themeColor = AppUtils.getColorByName(appContext, getResources().getString(R.string.skyblue_color));
        // Must be set before getThemeColor is read below for the menu icon and the music icon, and
        // before setPlayingAnimation later tints the playing animation.
        AppUtils.setThemeColor(themeColor);

        // Set icon color
        Drawable icon = getResources().getDrawable(R.drawable.menu);
        int color = AppUtils.getThemeColor();
        // SRC_ATOP keeps the icon's shape and alpha but paints its visible pixels with the theme
        // colour.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        actionBar.setIcon(icon);

        // Initialise music icon
        ImageView musicIcon = (ImageView) findViewById(R.id.music_imageview);
        AppUtils.styleMusicIcon(musicIcon);
        musicIcon.setColorFilter(color);
        musicIcon.setVisibility(View.VISIBLE);
        musicIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh transaction is begun on each tap. removeFragments commits its own
                // transaction first, and since commits run in the order they were made, the
                // removal takes effect before the add or show committed here.
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                // Picks the first active source in the order music, radio, playlist. An existing
                // fragment under the matching tag is reused rather than recreated. When it exists
                // and isVisible() is true, no transaction step is added, but the ad layout and title are
                // still updated. Drawer position 3 repeats this logic, so change both together.
                if (AppUtils.isMusicPlaying()) {
                    Fragment fragment = manager.findFragmentByTag("PlayMusic");
                    if (fragment == null) {
                        removeFragments(manager);
                        MusicPlayerFragment playFragment = new MusicPlayerFragment();
                        fragmentTransaction.add(R.id.frame_container, playFragment, "PlayMusic");
                        fragmentTransaction.commit();
                    } else if (!fragment.isVisible()) {
                        removeFragments(manager);
                        fragmentTransaction.show(fragment);
                        fragmentTransaction.commit();
                    }
                    // Player screens show the top banner and hide the bottom one; see
                    // setAdVisibility for the mapping of true and false.
                    setAdVisibility(true);

                    TextView pageName = (TextView) findViewById(R.id.page_name_textview);
                    pageName.setTypeface(AppUtils.getTypeface());
                    pageName.setText(getResources().getString(R.string.now_playing));
                } else if (AppUtils.isRadioPlaying()) {
                    Fragment fragment = manager.findFragmentByTag("PlayRadio");
                    if (fragment == null) {
                        removeFragments(manager);
                        RadioPlayerFragment playFragment = new RadioPlayerFragment();
                        fragmentTransaction.add(R.id.frame_container, playFragment, "PlayRadio");
                        fragmentTransaction.commit();
                    } else if (!fragment.isVisible()) {
                        removeFragments(manager);
                        fragmentTransaction.show(fragment);
                        fragmentTransaction.commit();
                    }
                    setAdVisibility(true);

                    TextView pageName = (TextView) findViewById(R.id.page_name_textview);
                    pageName.setTypeface(AppUtils.getTypeface());
                    pageName.setText(getResources().getString(R.string.now_playing));
                } else if (AppUtils.isPlaylistPlaying()) {
                    // Playlist playback has its own player, MusicPlayerFragment2, under PlayPlayList
                    // instead of PlayMusic, so back navigation can tell the two apart.
                    Fragment fragment = manager.findFragmentByTag("PlayPlayList");
                    if (fragment == null) {
                        removeFragments(manager);
                        MusicPlayerFragment2 musicPlayer = new MusicPlayerFragment2();
                        fragmentTransaction.add(R.id.frame_container, musicPlayer, "PlayPlayList");
                        fragmentTransaction.commit();
                    } else if (!fragment.isVisible()) {
                        removeFragments(manager);
                        fragmentTransaction.show(fragment);
                        fragmentTransaction.commit();
                    }
                    setAdVisibility(true);

                    TextView pageName = (TextView) findViewById(R.id.page_name_textview);
                    pageName.setTypeface(AppUtils.getTypeface());
                    pageName.setText(getResources().getString(R.string.now_playing));
                } else {
                    String noSongInfo = getResources().getString(R.string.song_playing_message);
                    AppUtils.showMessage(MainActivity.this, noSongInfo, false);
                }
            }
        });

        // Initialise drawer icons and item.
        String[] itemList = getResources().getStringArray(R.array.nav_drawer_items);
        TypedArray iconList = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        ArrayList<DrawerItem> drawerItemsList = new ArrayList<>();
        drawerItemsList.add(new DrawerItem(itemList[0], R.drawable.genres));
        drawerItemsList.add(new DrawerItem(itemList[1], R.drawable.billboard));
        drawerItemsList.add(new DrawerItem(itemList[2], R.drawable.search));
        // Row 3 uses the same animation drawable that setPlayingAnimation loads into the playing
        // icon, which is why that method also refreshes the drawer list.
        drawerItemsList.add(new DrawerItem(itemList[3], R.drawable.animation));
        drawerItemsList.add(new DrawerItem(itemList[4], R.drawable.playlist));
        drawerItemsList.add(new DrawerItem(itemList[5], R.drawable.radio));
        drawerItemsList.add(new DrawerItem(itemList[6], R.drawable.rate_the_app));
        drawerItemsList.add(new DrawerItem(itemList[7], R.drawable.privacypolicy));
        drawerItemsList.add(new DrawerItem(itemList[8], R.drawable.settings));
        iconList.recycle();

        // Adding menu item to the view
        drawerList.setOnItemClickListener(new ItemClickListener());
        // Stored in the static field so refreshDrawerList can redraw these rows when playback
        // state changes, even from code without a reference to this activity.
        menuAdapter = new DrawerAdapter(getApplicationContext(), drawerItemsList);
        drawerList.setAdapter(menuAdapter);

        // Initialise drawer action listener.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Initialise Setting and country.
        AppUtils.initCountry(appContext);
        AppUtils.initSettings(appContext);

        if (debugMode) {
            Log.v(logTag, "Current Country : " + AppUtils.getSelectedCountry(appContext));
        }

        // Load genres fragment initially and if has internet.
        if (AppUtils.isInternetAvailable(appContext)) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            GenreFragment genreFragment = new GenreFragment();
            if (genreFragment != null) {
                transaction.add(R.id.frame_container, genreFragment, "Genres");
                transaction.show(genreFragment);
                // commitAllowingStateLoss does not throw if the activity state has already been
                // saved, which a plain commit would.
                transaction.commitAllowingStateLoss();
            }

            // Method to load Ads.
            loadAds();
        } else {
            // Show internet alert message to user.
            AppUtils.showMessage(this, getResources().getString(R.string.internet_message), true);
        }
    }

    // Method to load Ads.
    private void loadAds() {
        // Created here, but loadAd for it is called only from onUserInteraction, so the listener
        // registered below has no effect until the interaction counter passes its thresholds.
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_key));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().b("").build();
        final AdView adView = (AdView) findViewById(R.id.ad_view);
        final AdView topAdView = (AdView) findViewById(R.id.top_ad_view);
        // Both banners load the same request; which of the two is on screen is decided later by
        // setAdVisibility.
        adView.loadAd(adRequest);
        topAdView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void a() {
                if (debugMode) {
                    Log.v(logTag, "Banner Opened");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (debugMode) {
                    Log.v(logTag, "onAdFailedToLoad Failed : " + errorCode);
                }
                // A failed banner hides itself, but a later setAdVisibility call sets its
                // visibility again regardless of the failure.
                adView.setVisibility(View.GONE);
            }
        });

        topAdView.setAdListener(new AdListener() {
            @Override
            public void a() {
                if (debugMode) {
                    Log.v(logTag, "Banner Opened");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (debugMode) {
                    Log.v(logTag, "onAdFailedToLoad Failed : " + errorCode);
                }
                topAdView.setVisibility(View.GONE);
            }
        });

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void b() {
                if (interstitialAd.a()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Written whether or not debugMode is on, unlike the banner failure logs above.
                Log.v(logTag, "Error Code : " + errorCode);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon to open or close the drawer; any other item
        // falls through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Method to set layout according to selected item and manage fragments.
    private void selectDrawerItem(int position) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();

        switch (position) {
            case 0:
                // removeFragments commits its removal transaction before this case commits its
                // own, so the old screens are gone before the new one is added and frame_container
                // holds a single tagged screen.
                removeFragments(manager);
                GenreFragment genreFragment = new GenreFragment();
                if (genreFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, genreFragment, "Genres");
                    fragmentTransaction.show(genreFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;

            case 1:
                removeFragments(manager);
                BillboardCountryFragment billboardFragment = new BillboardCountryFragment();
                if (billboardFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, billboardFragment, "Billboard");
                    fragmentTransaction.show(billboardFragment);
                    // Billboard uses commit, which throws if the state has already been saved,
                    // unlike the commitAllowingStateLoss used by cases 0, 4, 5, 7 and 8.
                    fragmentTransaction.commit();
                }
                break;

            case 2:
                removeFragments(manager);
                // Resets the search text and records MenuSearch as the origin. onBackPressed reads
                // from_search later, and for MenuSearch it moves the task to the background
                // instead of rebuilding another screen.
                AppUtils.putParam("search_song", "");
                AppUtils.putParam("from_search", "MenuSearch");
                MusicSearchFragment searchFragment = new MusicSearchFragment();
                if (searchFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, searchFragment, "SearchMusic");
                    fragmentTransaction.show(searchFragment);
                    fragmentTransaction.commit();
                }
                break;

            case 3:
                // Same selection as the music icon listener in initLayout: music first, then
                // radio, then playlist, with an existing fragment reused under its tag. Keep the
                // two copies in step.
                if (AppUtils.isMusicPlaying()) {
                    Fragment fragment = manager.findFragmentByTag("PlayMusic");
                    if (fragment == null) {
                        removeFragments(manager);
                        MusicPlayerFragment playFragment = new MusicPlayerFragment();
                        fragmentTransaction.add(R.id.frame_container, playFragment, "PlayMusic");
                        fragmentTransaction.commit();
                    } else if (!fragment.isVisible()) {
                        removeFragments(manager);
                        fragmentTransaction.show(fragment);
                        fragmentTransaction.commit();
                    }
                    setAdVisibility(true);

                    TextView pageName = (TextView) findViewById(R.id.page_name_textview);
                    pageName.setTypeface(AppUtils.getTypeface());
                    pageName.setText(getResources().getString(R.string.now_playing));
                } else if (AppUtils.isRadioPlaying()) {
                    Fragment fragment = manager.findFragmentByTag("PlayRadio");
                    if (fragment == null) {
                        removeFragments(manager);
                        RadioPlayerFragment playFragment = new RadioPlayerFragment();
                        fragmentTransaction.add(R.id.frame_container, playFragment, "PlayRadio");
                        fragmentTransaction.commit();
                    } else if (!fragment.isVisible()) {
                        removeFragments(manager);
                        fragmentTransaction.show(fragment);
                        fragmentTransaction.commit();
                    }
                    setAdVisibility(true);

                    TextView pageName = (TextView) findViewById(R.id.page_name_textview);
                    pageName.setTypeface(AppUtils.getTypeface());
                    pageName.setText(getResources().getString(R.string.now_playing));
                } else if (AppUtils.isPlaylistPlaying()) {
                    // This branch begins its own transaction from the same manager instead of
                    // using fragmentTransaction, with the same steps as the playlist branch of the
                    // music icon listener.
                    FragmentManager manager1 = getSupportFragmentManager();
                    FragmentTransaction transaction = manager1.beginTransaction();
                    Fragment fragment = manager1.findFragmentByTag("PlayPlayList");
                    if (fragment == null) {
                        removeFragments(manager1);
                        MusicPlayerFragment2 musicPlayer = new MusicPlayerFragment2();
                        transaction.add(R.id.frame_container, musicPlayer, "PlayPlayList");
                        transaction.commit();
                    } else if (!fragment.isVisible()) {
                        removeFragments(manager1);
                        transaction.show(fragment);
                        transaction.commit();
                    }
                    setAdVisibility(true);

                    TextView pageName = (TextView) findViewById(R.id.page_name_textview);
                    pageName.setTypeface(AppUtils.getTypeface());
                    pageName.setText(getResources().getString(R.string.now_playing));
                } else {
                    String noSongInfo = getResources().getString(R.string.song_playing_message);
                    AppUtils.showMessage(MainActivity.this, noSongInfo, false);
                }
                break;

            case 4:
                removeFragments(manager);
                PlaylistFragment playlistFragment = new PlaylistFragment();
                if (playlistFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, playlistFragment, "MusicPlaylist");
                    fragmentTransaction.show(playlistFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;

            case 5:
                removeFragments(manager);
                PrimaryGenreFragment primaryGenreFragment = new PrimaryGenreFragment();
                if (primaryGenreFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, primaryGenreFragment, "Radio");
                    fragmentTransaction.show(primaryGenreFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;

            case 6:
                if (AppUtils.isInternetAvailable(appContext)) {
                    // Tries the store app's market URI first. If no activity can handle it, the
                    // ActivityNotFoundException path retries with the web URL for the same package
                    // name.
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                    String packageName = getPackageName();
                    try {
                        rateIntent.setData(Uri.parse("market://details?id=" + packageName + "&hl=en"));
                        startActivity(rateIntent);
                    } catch (ActivityNotFoundException e) {
                        rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&hl=en"));
                        startActivity(rateIntent);
                    }
                } else {
                    AppUtils.showMessage(this, getResources().getString(R.string.internet_message), false);
                }
                break;

            case 7:
                removeFragments(manager);
                PrivacyPolicyFragment privacyFragment = new PrivacyPolicyFragment();
                if (privacyFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, privacyFragment, "PrivacyPolicy");
                    fragmentTransaction.show(privacyFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;

            case 8:
                removeFragments(manager);
                SettingFragment settingFragment = new SettingFragment();
                if (settingFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, settingFragment, "Setting");
                    fragmentTransaction.show(settingFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;

            default:
                break;
        }

        // Runs for every position, including 6 and the nothing-playing case of 3, so the tapped
        // row is checked and the drawer closes even when the screen does not change.
        drawerList.setItemChecked(position, true);
        drawerList.setSelection(position);
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the saved state is restored so the toggle's indicator matches whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can reload its resources for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Passes the row index straight to selectDrawerItem, so the index must match the row order
     * built in initLayout.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectDrawerItem(position);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Removes every known fragment from the manager.
    public static void removeFragments(FragmentManager manager) {
        FragmentTransaction transaction = manager.beginTransaction();

        Fragment fragment1 = manager.findFragmentByTag("Genres");
        if (fragment1 != null) {
            transaction.remove(fragment1);
        }

        // ItuneTop is the tag under which onBackPressed adds GenresFragment when returning from a
        // Top100Search.
        Fragment fragment2 = manager.findFragmentByTag("ItuneTop");
        if (fragment2 != null) {
            transaction.remove(fragment2);
        }

        Fragment fragment4 = manager.findFragmentByTag("SearchMusic");
        if (fragment4 != null) {
            transaction.remove(fragment4);
        }

        Fragment fragment5 = manager.findFragmentByTag("PlayMusic");
        if (fragment5 != null) {
            transaction.remove(fragment5);
        }

        Fragment fragment6 = manager.findFragmentByTag("Billboard");
        if (fragment6 != null) {
            transaction.remove(fragment6);
        }

        Fragment fragment7 = manager.findFragmentByTag("BillboardDetail");
        if (fragment7 != null) {
            transaction.remove(fragment7);
        }

        Fragment fragment8 = manager.findFragmentByTag("MusicPlaylist");
        if (fragment8 != null) {
            transaction.remove(fragment8);
        }

        Fragment fragment11 = manager.findFragmentByTag("Radio");
        if (fragment11 != null) {
            transaction.remove(fragment11);
        }

        Fragment fragment10 = manager.findFragmentByTag("RadioList");
        if (fragment10 != null) {
            transaction.remove(fragment10);
        }

        Fragment fragment3 = manager.findFragmentByTag("RadioDetails");
        if (fragment3 != null) {
            transaction.remove(fragment3);
        }

        Fragment fragment9 = manager.findFragmentByTag("PlayRadio");
        if (fragment9 != null) {
            transaction.remove(fragment9);
        }

        Fragment fragment12 = manager.findFragmentByTag("Setting");
        if (fragment12 != null) {
            transaction.remove(fragment12);
        }

        Fragment fragment13 = manager.findFragmentByTag("PrivacyPolicy");
        if (fragment13 != null) {
            transaction.remove(fragment13);
        }

        Fragment fragment14 = manager.findFragmentByTag("PlaylistDetails");
        if (fragment14 != null) {
            transaction.remove(fragment14);
        }

        Fragment fragment15 = manager.findFragmentByTag("PlayPlayList");
        if (fragment15 != null) {
            transaction.remove(fragment15);
        }

        Fragment fragment16 = manager.findFragmentByTag("EditTag");
        if (fragment16 != null) {
            transaction.remove(fragment16);
        }

        transaction.commit();
    }

    /**
     * Static so player code can call it without an activity reference. Each call reloads
     * R.drawable.animation into the icon held by AppUtils, and the cast assumes that resource is
     * an animation list. Nothing happens when no icon is held.
     */
    public static void setPlayingAnimation(boolean animate) {
        ImageView icon = AppUtils.getPlayingIcon();
        if (icon != null) {
            icon.setImageResource(R.drawable.animation);
            AnimationDrawable frameAnimation;
            frameAnimation = (AnimationDrawable) icon.getDrawable();

            if (animate) {
                // The theme colour is applied each time the animation starts, using the value set
                // in initLayout.
                frameAnimation.setColorFilter(AppUtils.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
                frameAnimation.start();
            } else {
                frameAnimation.stop();
            }
            // Redraws the drawer rows, since row 3 shows the same animation drawable.
            refreshDrawerList();
        }
    }

    /**
     * Does nothing while menuAdapter is null, that is before any initLayout has run.
     */
    public static void refreshDrawerList() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();

        // Each tag is looked up once. The branches below test them in order, and the first
        // fragment found with isVisible() true wins. Each branch then removes all tagged fragments and
        // adds the screen that leads back from it.
        Fragment fragment_genre = manager.findFragmentByTag("Genres");
        Fragment fragment_itune_genre = manager.findFragmentByTag("ItuneTop");
        Fragment fragment_billboard = manager.findFragmentByTag("Billboard");
        Fragment fragment_billboard_detail = manager.findFragmentByTag("BillboardDetail");
        Fragment fragment_play_music = manager.findFragmentByTag("PlayMusic");
        Fragment fragment_playlist = manager.findFragmentByTag("MusicPlaylist");
        Fragment fragment_playlist_detail = manager.findFragmentByTag("PlaylistDetails");
        Fragment fragment_play_playlist = manager.findFragmentByTag("PlayPlayList");
        Fragment fragment_search_music = manager.findFragmentByTag("SearchMusic");
        Fragment fragment_prim_radio = manager.findFragmentByTag("Radio");
        Fragment fragment_sec_radio = manager.findFragmentByTag("RadioList");
        Fragment fragment_ter_radio = manager.findFragmentByTag("RadioDetails");
        Fragment fragment_play_radio = manager.findFragmentByTag("PlayRadio");
        Fragment fragment_setting = manager.findFragmentByTag("Setting");
        Fragment fragment_edit_tag = manager.findFragmentByTag("EditTag");
        Fragment fragment_privacy_policy = manager.findFragmentByTag("PrivacyPolicy");

        // Back from main fragment
        if ((fragment_genre != null && fragment_genre.isVisible()) ||
                (fragment_setting != null && fragment_setting.isVisible()) ||
                (fragment_prim_radio != null && fragment_prim_radio.isVisible()) ||
                (fragment_privacy_policy != null && fragment_privacy_policy.isVisible()) ||
                (fragment_playlist != null && fragment_playlist.isVisible()) ||
                (fragment_billboard != null && fragment_billboard.isVisible())) {
            // On a top-level screen, back either sends the task to the background without
            // finishing the activity or shows the exit dialog, depending on the background setting
            // read from AppUtils.
            if (AppUtils.isBackgroundAllowed(getApplicationContext())) {
                moveTaskToBack(true);
            } else {
                showExitDialog();
            }
        }
        // Back from iTunes genre to main.
        else if (fragment_itune_genre != null && fragment_itune_genre.isVisible()) {
            removeFragments(manager);
            GenreFragment genreFragment = new GenreFragment();
            if (genreFragment != null) {
                fragmentTransaction.add(R.id.frame_container, genreFragment, "Genres");
                fragmentTransaction.show(genreFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        // Back from billboard detail to billboard list
        else if (fragment_billboard_detail != null && fragment_billboard_detail.isVisible()) {
            removeFragments(manager);
            BillboardCountryFragment billboardFragment = new BillboardCountryFragment();
            if (billboardFragment != null) {
                fragmentTransaction.add(R.id.frame_container, billboardFragment, "Billboard");
                fragmentTransaction.show(billboardFragment);
                fragmentTransaction.commit();
            }
        }
        // Back from play music and show song list back.
        else if (fragment_play_music != null && fragment_play_music.isVisible()) {
            removeFragments(manager);

            // Search music from search box
            MusicSearchFragment searchFragment = new MusicSearchFragment();
            if (searchFragment != null) {
                fragmentTransaction.add(R.id.frame_container, searchFragment, "SearchMusic");
                fragmentTransaction.show(searchFragment);
                fragmentTransaction.commit();
            }
        }
        // Back from music Search
        else if (fragment_search_music != null && fragment_search_music.isVisible()) {
            // from_search records where the search was opened. Example: a search opened from
            // drawer position 2 stores MenuSearch, so back here moves the task to the background;
            // Top100Search rebuilds the GenresFragment list under ItuneTop. A value matching none
            // of the four leaves the search screen in place.
            Map<String, String> searchMap = AppUtils.getParams();
            if (searchMap != null) {
                String fromSearch = searchMap.get("from_search");
                if (fromSearch.equals("ItuneSearch")) {
                    removeFragments(manager);
                    GenreFragment genreFragment = new GenreFragment();
                    if (genreFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, genreFragment, "Genres");
                        fragmentTransaction.show(genreFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                } else if (fromSearch.equals("Top100Search")) {
                    removeFragments(manager);
                    GenresFragment genreFragment = new GenresFragment();
                    if (genreFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, genreFragment, "ItuneTop");
                        fragmentTransaction.show(genreFragment);
                        fragmentTransaction.commit();
                    }
                } else if (fromSearch.equals("BillBoardSearch")) {
                    removeFragments(manager);
                    BillboardChartFragment billboardFragment = new BillboardChartFragment();
                    if (billboardFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, billboardFragment, "BillboardDetail");
                        fragmentTransaction.show(billboardFragment);
                        fragmentTransaction.commit();
                    }
                } else if (fromSearch.equals("MenuSearch")) {
                    // Moves the task to the background as for top-level screens, but without
                    // checking the background setting or offering the exit dialog.
                    moveTaskToBack(true);
                }
            }
        }
        // Back from radio list
        else if (fragment_sec_radio != null && fragment_sec_radio.isVisible()) {
            removeFragments(manager);
            PrimaryGenreFragment primaryGenreFragment = new PrimaryGenreFragment();
            if (primaryGenreFragment != null) {
                fragmentTransaction.add(R.id.frame_container, primaryGenreFragment, "Radio");
                fragmentTransaction.show(primaryGenreFragment);
                fragmentTransaction.commit();
            }
        } else if (fragment_play_radio != null && fragment_play_radio.isVisible()) {
            removeFragments(manager);
            GenresFragment2 radioGenreFragment = new GenresFragment2();
            if (radioGenreFragment != null) {
                fragmentTransaction.add(R.id.frame_container, radioGenreFragment, "RadioDetails");
                fragmentTransaction.show(radioGenreFragment);
                fragmentTransaction.commit();
            }
        } else if (fragment_ter_radio != null && fragment_ter_radio.isVisible()) {
            removeFragments(manager);
            SecondaryGenreFragment subFragment = new SecondaryGenreFragment();
            if (subFragment != null) {
                fragmentTransaction.add(R.id.frame_container, subFragment, "RadioList");
                fragmentTransaction.show(subFragment);
                fragmentTransaction.commit();
            }
        }
        // Back from playlist item
        else if (fragment_playlist_detail != null && fragment_playlist_detail.isVisible()) {
            removeFragments(manager);
            PlaylistFragment playListFragment = new PlaylistFragment();
            if (playListFragment != null) {
                fragmentTransaction.add(R.id.frame_container, playListFragment, "MusicPlaylist");
                fragmentTransaction.show(playListFragment);
                fragmentTransaction.commit();
            }
        }
        // Back from play playlist item
        else if (fragment_play_playlist != null && fragment_play_playlist.isVisible()) {
            removeFragments(manager);
            // Removal has already been committed before from_playlist is read. CustomPlayList
            // returns to PlaylistSearchFragment under PlaylistDetails, and a missing value returns
            // to the playlist overview. A different non-null value, or a null map, adds no screen
            // after the removal.
            Map<String, String> searchMap = AppUtils.getParams();
            if (searchMap != null) {
                String fromPlaylist = searchMap.get("from_playlist");
                if (fromPlaylist != null) {
                    if (fromPlaylist.equals("CustomPlayList")) {
                        PlaylistSearchFragment playSearchFragment = new PlaylistSearchFragment();
                        if (playSearchFragment != null) {
                            fragmentTransaction.add(R.id.frame_container, playSearchFragment, "PlaylistDetails");
                            fragmentTransaction.show(playSearchFragment);
                            fragmentTransaction.commit();
                        }
                    }
                } else {
                    PlaylistFragment playListFragment = new PlaylistFragment();
                    if (playListFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, playListFragment, "MusicPlaylist");
                        fragmentTransaction.show(playListFragment);
                        fragmentTransaction.commit();
                    }
                }

            }
        }
        // Back from Edit tag
        else if (fragment_edit_tag != null && fragment_edit_tag.isVisible()) {
            removeFragments(manager);

            Map<String, String> searchMap = AppUtils.getParams();
            if (searchMap != null) {
                // from_edittag is compared ignoring case, unlike from_playlist. PlaylistDetails
                // returns to the playlist detail screen and a missing value returns to the
                // playlist overview.
                String fromEditTag = searchMap.get("from_edittag");
                if (fromEditTag != null) {
                    if (fromEditTag.equalsIgnoreCase("PlaylistDetails")) {
                        PlaylistSearchFragment playSearchFragment = new PlaylistSearchFragment();
                        if (playSearchFragment != null) {
                            fragmentTransaction.add(R.id.frame_container, playSearchFragment, "PlaylistDetails");
                            fragmentTransaction.show(playSearchFragment);
                            fragmentTransaction.commit();
                        }
                    }
                } else {
                    PlaylistFragment playListFragment = new PlaylistFragment();
                    if (playListFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, playListFragment, "MusicPlaylist");
                        fragmentTransaction.show(playListFragment);
                        fragmentTransaction.commit();
                    }
                }
            }
        }
    }

    // Method to show Exit Dialog.
    private void showExitDialog() {
        // Uses a custom layout without a title. Touches outside do not close it, so the user picks
        // rate or exit, though by default the back key can still cancel it.
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_exit_dialog);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.rating_linearlayout);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isInternetAvailable(getApplicationContext())) {
                    // The dialog is dismissed and the activity finished before the store page is
                    // started, so leaving the store does not return to this screen. Offline, the
                    // dialog stays open and only the message appears.
                    AppUtils.savePreference("rate_app_dialog", true, getApplicationContext());
                    dialog.dismiss();
                    finish();
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                    String packageName = getPackageName();
                    try {
                        rateIntent.setData(Uri.parse("market://details?id=" + packageName + "&hl=en"));
                        startActivity(rateIntent);
                    } catch (ActivityNotFoundException e) {
                        rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&hl=en"));
                        startActivity(rateIntent);
                    }
                } else {
                    AppUtils.showMessage(MainActivity.this, getResources().getString(R.string.internet_message), true);
                }
            }
        });

        TextView exitTextView = (TextView) dialog.findViewById(R.id.exit_textview);
        exitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Exit finishes the activity directly, without consulting the background setting
                // used by onBackPressed.
                finish();
            }
        });

        dialog.show();
    }

    // Method to show progress
    public void showProgressDialog() {
        // Skipped while the activity is finishing and while a dialog already exists, so repeated
        // calls create at most one dialog.
        if (!isFinishing() && progressDialog == null) {
            progressDialog = new LoadingDialog(this, getString(R.string.preparing_song));
            progressDialog.show();
        }
    }

    // Method to hide progress
    public void hideProgressDialog() {
        // Clearing the field lets the next showProgressDialog create a fresh dialog. While
        // finishing, nothing is dismissed and the field is kept.
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Method to set advertisement visibility.
    public void setAdVisibility(boolean show) {
        // true shows the top banner and hides the bottom one, and false does the opposite; player
        // screens call it with true. Both views are looked up in the current content view on every
        // call.
        AdView bottomAdView = (AdView) findViewById(R.id.ad_view);
        AdView topAdView = (AdView) findViewById(R.id.top_ad_view);
        if (show) {
            bottomAdView.setVisibility(View.GONE);
            topAdView.setVisibility(View.VISIBLE);
        } else {
            bottomAdView.setVisibility(View.VISIBLE);
            topAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The counter comes from AppUtils and is read on every touch or key event the activity
        // receives. Example: a counter of 3 on the first pass takes the first branch once and
        // clears firstLaunch; afterwards, counters from 3 to 18 do nothing, and 19 or more request
        // an interstitial and turn counting off.
        int counter = AppUtils.getCounter();
        if (debugMode) {
            Log.v(logTag, "Counter : " + counter);
        }
        if (counter > 2 && AppUtils.firstLaunch) {
            AppUtils.firstLaunch = false;
            // A fresh install only stores first_time_installed as false and requests no ad; on
            // later installs this first branch requests the interstitial.
            if (AppUtils.isFirstTime(getApplicationContext())) {
                AppUtils.savePreference("first_time_installed", false, getApplicationContext());
            } else {
                if (interstitialAd != null) {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
        } else if (counter > 18) {
            if (debugMode) {
                Log.v(logTag, "onUserInteraction Called");
            }
            if (interstitialAd != null) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
            AppUtils.setCounterEnabled(false);
        }
    }
}
