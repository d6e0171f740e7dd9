/*
 * Lists the user's stored playlists and lets them create new ones or open one. setupViews styles
 * the header and the "add playlist" label in the theme color, then loadPlaylists inflates one row
 * per Playlist returned by AppUtils.getPlaylists, tagging each row with its playlist id. The add
 * label opens a dialog whose Save button calls SongStore.createPlaylist with type "Online". A
 * positive result reloads the cached playlists, clears the layout and rebuilds the rows; any other
 * result shows a "playlist exists" message. Tapping a row stores its id as a string param and
 * switches the frame to a PlaylistSearchFragment.
 */
package com.britetec.android.radio.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.model.Playlist;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.SongStore;
import com.ispl.android.radio.R;

import java.util.List;

public class PlaylistFragment extends Fragment {

    private String logTag = "FreeMusic";
    private Typeface typeface;
    /**
     * Copied from AppUtils.DEBUG when the fragment is constructed.
     */
    private boolean debugEnabled = AppUtils.DEBUG;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        setupViews(rootView);
        return rootView;
    }

    private void setupViews(View rootView) {
        ((MainActivity) getActivity()).setAdVisibility(false);

        // The same typeface is reused for the dialog buttons and for every playlist row.
        typeface = AppUtils.getTypeface();

        ImageView musicImageView = (ImageView) getActivity().findViewById(R.id.music_imageview);
        ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);

        if (musicImageView != null) musicImageView.setVisibility(View.VISIBLE);
        if (countryImageView != null) countryImageView.setVisibility(View.GONE);

        TextView pageTitleTextView = (TextView) getActivity().findViewById(R.id.page_name_textview);
        pageTitleTextView.setTypeface(typeface);
        pageTitleTextView.setText(getResources().getString(R.string.playlist));


        // Color
        int color = AppUtils.getThemeColor();
        TextView addNewPlaylistTextView = (TextView) rootView.findViewById(R.id.add_playlist_textview);
        addNewPlaylistTextView.setTypeface(typeface);
        addNewPlaylistTextView.setTextColor(color);

        // Declared final so the add-playlist listener rebuilds the same layout that was filled
        // here.
        final LinearLayout playlistLayout = (LinearLayout) rootView.findViewById(R.id.playlist_linearlayout);

        // Load all playlists
        loadPlaylists(playlistLayout);

        // Add event for add playlist text view
        addNewPlaylistTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateFolderDialog(playlistLayout);
            }
        });

    }

    private void showCreateFolderDialog(final LinearLayout playlistLayout) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog don't close it, so it is closed through Cancel or Save.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_create_playlist_folder_dialog);
        // The dialog spans the full width and takes only the height its content needs.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final EditText folderNameInputView = (EditText) dialog.findViewById(R.id.folder_name_edittext);

        Button saveButton = (Button) dialog.findViewById(R.id.save_button);
        saveButton.setTypeface(typeface);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the save, so it closes whether or not the
                // playlist is created.
                dialog.dismiss();
                // The entered text is passed as typed. A return value of 0 or less is treated as a
                // duplicate name.
                long savedNewPlaylistReturnValue = SongStore.createPlaylist(folderNameInputView.getText().toString(), getActivity().getApplicationContext(), "Online");
                if (savedNewPlaylistReturnValue > 0L) {
                    // The cache is reloaded first so that the loadPlaylists call below reads the
                    // list after the reload.
                    AppUtils.reloadPlaylists(getActivity().getApplicationContext());
                    // loadPlaylists only appends rows, so without this clear every existing row
                    // would be shown twice.
                    if (playlistLayout != null && playlistLayout.getChildCount() > 0) {
                        playlistLayout.removeAllViews();
                    }
                    loadPlaylists(playlistLayout);
                } else {
                    AppUtils.showMessage(getActivity(), getResources().getString(R.string.playlist_exists_message), false);
                }
            }
        });

        dialog.show();
    }

    private void loadPlaylists(LinearLayout playlistLayout) {
        // A null or empty list adds no rows and leaves any current children of the layout
        // untouched.
        List<Playlist> playlistList = AppUtils.getPlaylists();

        if (playlistList != null && playlistList.size() > 0) {
            for (int i = 0; i < playlistList.size(); i++) {
                // Get playlist from list
                Playlist playlist = playlistList.get(i);
                if (playlist != null) {

                    RelativeLayout playlistItemLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.custom_playlist_item_layout, null);
                    // The id is stored as a Long tag so the click handler can unbox it from the
                    // view itself, rather than from a variable captured in the loop.
                    playlistItemLayout.setTag(Long.valueOf(playlist.getId()));

                    TextView playlistNameTextView = (TextView) playlistItemLayout.findViewById(R.id.playlist_textview);
                    playlistNameTextView.setTypeface(typeface);
                    playlistNameTextView.setText(playlist.getName());

                    ImageView imageView = (ImageView) playlistItemLayout.findViewById(R.id.playlist_imageview);
                    imageView.setColorFilter(AppUtils.getThemeColor());

                    playlistLayout.addView(playlistItemLayout);

                    playlistItemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the id of the row that was actually tapped, so one listener
                            // per row works no matter where the row sits.
                            long playlistId = (Long) v.getTag();
                            if (debugEnabled) Log.v(logTag, "Tag : " + playlistId);
                            // Stored as a decimal string; for example, a playlist id of 7 becomes
                            // "7".
                            AppUtils.putParam("playlist_name_id", "" + playlistId);
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            // Existing fragments are cleared before the details fragment is added
                            // under the "PlaylistDetails" tag.
                            MainActivity.removeFragments(fm);
                            PlaylistSearchFragment fragment = new PlaylistSearchFragment();
                            if (fragment != null) {
                                ft.add(R.id.frame_container, fragment, "PlaylistDetails");
                                ft.show(fragment);
                                ft.commit();
                            }
                        }
                    });
                }
            }
        }
    }

}
