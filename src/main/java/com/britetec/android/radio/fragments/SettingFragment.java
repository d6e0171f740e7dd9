/*
 * Builds the settings screen inside the host activity. It styles the activity's shared title bar,
 * shows the current theme color and wires taps on the color swatch, the share row, the support row
 * and the passcode switch. Picking a theme color uses a dialog of swatches built from a string
 * array; the choice is stored through AppUtils, and the swatch, music icon, drawer and action bar
 * icon are then recolored. Toggling the passcode switch opens a four-field dialog whose Done
 * handler steps passcode, confirmPasscode and awaitingConfirm through enter-then-confirm before
 * writing the enabled flag and the value to preferences.
 */
package com.britetec.android.radio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

/**
 * Acts as the click listener for the theme swatch and the two support rows; the passcode switch
 * and the dialog widgets get their own anonymous listeners.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in initViews to the application context rather than the activity; preference calls and
     * toasts use it.
     */
    private Context context;
    private String logTag = "FreeMusic";
    /**
     * Copied once when the fragment is constructed; when false, every Log.v call below is skipped.
     */
    private boolean debug = AppUtils.DEBUG;
    /**
     * Kept so applyThemeColor can repaint the swatch after a new color is picked in the dialog.
     */
    private TextView themeColorView = null;
    /**
     * First entry of the code, or the stored code when protection is already on; null means no
     * first entry has been made yet.
     */
    private String passcode = null;
    /**
     * Second, matching entry. initViews sets it equal to passcode when protection is enabled,
     * which sends the Done handler into its verify-existing-code branch.
     */
    private String confirmPasscode = null;
    private Switch passcodeSwitch = null;
    /**
     * True between an accepted first entry and its matching confirmation; it decides which step
     * the next Done press performs.
     */
    private boolean awaitingConfirm = false;

    /*Typeface*/
    private Typeface typeface;

    /**
     * Inflates without attaching to container, because the fragment manager adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Touches both the fragment's own layout and views owned by the activity, so the activity must
     * already exist; onCreateView calls it with the freshly inflated root.
     */
    private void initViews(View rootView) {
        context = getActivity().getApplicationContext();
        // Flags that a fragment is on screen and hides the activity's ad area while settings are
        // shown.
        AppUtils.setFragmentVisible(true);
        ((MainActivity) getActivity()).setAdVisibility(false);

        // Typeface
        typeface = AppUtils.getTypeface();

        // Page Name
        TextView pageTitle = ((TextView) getActivity().findViewById(R.id.page_name_textview));
        pageTitle.setTypeface(typeface);
        pageTitle.setText(getResources().getString(R.string.setting));
        // The music and country icons belong to the activity's bar and may be absent, hence the
        // null checks; this page shows the first and hides the second.
        ImageView musicImageview = (ImageView) getActivity().findViewById(R.id.music_imageview);
        ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);
        if (musicImageview != null) {
            musicImageview.setVisibility(View.VISIBLE);
        }
        if (countryImageView != null) {
            countryImageView.setVisibility(View.GONE);
        }

        // Theme Color
        int themeColor = AppUtils.getThemeColor();
        themeColorView = (TextView) rootView.findViewById(R.id.theme_color_textview);
        themeColorView.setBackgroundColor(themeColor);
        themeColorView.setOnClickListener(this);
        TextView themeTitle = (TextView) rootView.findViewById(R.id.theme_textview);
        themeTitle.setTypeface(typeface);

        // Support
        TextView support = (TextView) rootView.findViewById(R.id.support_textview);
        support.setTypeface(typeface);
        TextView tellFriend = (TextView) rootView.findViewById(R.id.tell_friend_textview);
        tellFriend.setTypeface(typeface);
        RelativeLayout tellFriendRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.tell_friend_relativelayout);
        tellFriendRelativeLayout.setOnClickListener(this);
        RelativeLayout sendFeedbackRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.support_relativelayout);
        sendFeedbackRelativeLayout.setOnClickListener(this);

        // Security Title
        TextView passcodeTitle = (TextView) rootView.findViewById(R.id.passcode_textview);
        passcodeTitle.setTypeface(typeface);

        // Set Passcode Switch
        passcodeSwitch = (Switch) rootView.findViewById(R.id.passcode_switch);
        // Only the enabled case touches the switch and the state. When disabled, the switch keeps
        // its layout default and passcode stays null, so the dialog starts with a fresh first
        // entry.
        boolean isPasswordEnable = AppUtils.isPasswordEnabled(context);
        if (isPasswordEnable) {
            passcodeSwitch.setChecked(isPasswordEnable);
            passcode = AppUtils.getPassword(context);
            confirmPasscode = passcode;
        }
        // An OnClickListener rather than a checked-change listener fires only on user taps, so the
        // setChecked call in the dialog's cancel handler can reset the switch without reopening
        // the dialog. The isChecked read here is the state after the tap, that is, the requested
        // new state.
        passcodeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = passcodeSwitch.isChecked();
                if (debug)
                    Log.v(logTag, "is Checked : " + isChecked);
                showPasscodeDialog(isChecked);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; any other view that uses this fragment as its listener is
        // ignored.
        switch (view.getId()) {
            case R.id.theme_color_textview:
                showColorDialog();
                break;
            case R.id.tell_friend_relativelayout:
                shareApp();
                break;
            case R.id.support_relativelayout:
                sendSupportEmail();
                break;
            default:
                break;
        }
    }

    private void showColorDialog() {

        // The dialog has no title, ignores taps outside it and fills the window, so only Cancel or
        // picking a color closes it.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_theme_dialog);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Theme Color
        int themeColor = AppUtils.getThemeColor();

        // Cancel Button
        TextView cancelbutton = (TextView) dialog.findViewById(R.id.cancel_textview);
        cancelbutton.setTextColor(themeColor);
        cancelbutton.setTypeface(typeface);
        cancelbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        LinearLayout colorLinearLayout = (LinearLayout) dialog.findViewById(R.id.color_linearlayout);

        // Each entry must be a string Color.parseColor accepts, such as #RRGGBB; a malformed one
        // throws while the dialog is being built.
        final String[] colorCodes = getResources().getStringArray(R.array.theme_color_code);
        TextView textViewColor;
        if (colorCodes != null) {
            for (int i = 0; i < colorCodes.length; i++) {
                textViewColor = new TextView(getActivity());
                // The view id is the array index, so the click handler maps the tapped swatch
                // straight back to colorCodes; for example, tapping the third swatch gives id 2
                // and colorCodes[2].
                textViewColor.setId(i);
                textViewColor.setBackgroundColor(Color.parseColor(colorCodes[i]));
                // The height is in pixels, so swatches are physically shorter on denser screens.
                textViewColor.setHeight(60);
                textViewColor.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                colorLinearLayout.addView(textViewColor);
                textViewColor.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (debug)
                            Log.v(logTag, "Selected Color Position : " + v.getId());
                        String color = colorCodes[v.getId()];
                        // The in-memory color is updated before it is persisted under the "color"
                        // key, so applyThemeColor reads the new value.
                        AppUtils.setThemeColor(color);
                        // Save Color Code in Preferences
                        AppUtils.savePreference("color", color, context);
                        applyThemeColor();

                        dialog.dismiss();
                    }
                });
            }
        }
        dialog.show();
    }

    /**
     * Repaints every themed element already on screen, because those views were tinted when they
     * were created and do not observe the color; the dialogs pick up the new color the next time
     * they open.
     */
    private void applyThemeColor() {
        int themeColor = AppUtils.getThemeColor();
        themeColorView.setBackgroundColor(themeColor);
        ImageView musicImageview = (ImageView) getActivity().findViewById(R.id.music_imageview);
        if (musicImageview != null) {
            musicImageview.setColorFilter(themeColor);
        }
        MainActivity.refreshDrawerList();

        // Menu
        Drawable drawable = getResources().getDrawable(R.drawable.menu);
        // SRC_ATOP keeps the icon's alpha shape and replaces its visible pixels with the theme
        // color.
        drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        getActivity().getActionBar().setIcon(drawable);
    }

    /**
     * isChecked is the switch's new state, true to turn protection on and false to turn it off; it
     * is what gets saved as the enabled flag once the code is confirmed.
     */
    private void showPasscodeDialog(final boolean isChecked) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_passcode_dialog);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Theme Color
        int themeColor = AppUtils.getThemeColor();

        // Title
        RelativeLayout titleRelativeLayout = (RelativeLayout) dialog.findViewById(R.id.title_relativelayout);
        titleRelativeLayout.setBackgroundColor(themeColor);

        // Cancel Button
        TextView cancelbutton = (TextView) dialog.findViewById(R.id.cancel_textview);
        cancelbutton.setTypeface(typeface);
        cancelbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rolls the switch back to the stored flag, since nothing was saved. When
                // protection is off, the partial entry is discarded so the next dialog restarts at
                // the first entry; when it is on, passcode and confirmPasscode are left as they
                // were.
                dialog.dismiss();
                boolean isPasswordEnable = AppUtils.isPasswordEnabled(context);
                passcodeSwitch.setChecked(isPasswordEnable);
                if (!isPasswordEnable) {
                    passcode = null;
                    confirmPasscode = null;
                    awaitingConfirm = false;
                }
            }
        });

        // Title
        TextView passcodeTitleTextView = (TextView) dialog.findViewById(R.id.passcode_textview);
        passcodeTitleTextView.setTypeface(typeface);

        // Title
        final TextView passwordTitleTextView = (TextView) dialog.findViewById(R.id.password_title_textview);
        passwordTitleTextView.setTypeface(typeface);

        // Passcode
        final EditText passcode1EditText = (EditText) dialog.findViewById(R.id.passcode1_edittext);
        final EditText passcode2EditText = (EditText) dialog.findViewById(R.id.passcode2_edittext);
        final EditText passcode3EditText = (EditText) dialog.findViewById(R.id.passcode3_edittext);
        final EditText passcode4EditText = (EditText) dialog.findViewById(R.id.passcode4_edittext);

        // Set On Editor Action Listener in Passcode Edit-Text
        passcode4EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // First step of turning protection on, with no code yet. A blank field moves
                    // focus to the first blank one instead of going on.
                    if (passcode == null && !awaitingConfirm) {
                        String passcode1 = passcode1EditText.getText().toString();
                        String passcode2 = passcode2EditText.getText().toString();
                        String passcode3 = passcode3EditText.getText().toString();
                        String passcode4 = passcode4EditText.getText().toString();
                        if (passcode1.equals("")) {
                            passcode1EditText.requestFocus();
                        } else if (passcode2.equals("")) {
                            passcode2EditText.requestFocus();
                        } else if (passcode3.equals("")) {
                            passcode3EditText.requestFocus();
                        } else if (passcode4.equals("")) {
                            passcode4EditText.requestFocus();
                        } else {
                            // The code is the four field texts joined in order; for example,
                            // fields 1, 2, 3, 4 give "1234". The fields are then cleared for the
                            // confirmation entry.
                            passcode = passcode1 + passcode2 + passcode3 + passcode4;
                            if (debug)
                                Log.v(logTag, "Password entered");
                            passwordTitleTextView.setText(getResources().getString(R.string.confirm_password));
                            passcode1EditText.setText("");
                            passcode2EditText.setText("");
                            passcode3EditText.setText("");
                            passcode4EditText.setText("");
                            passcode1EditText.requestFocus();
                            awaitingConfirm = true;
                        }
                    } else {
                        // Confirmation of a code just entered. confirmPasscode is still null here
                        // until a confirmation matches.
                        if (confirmPasscode == null && awaitingConfirm) {
                            String passcode1 = passcode1EditText.getText().toString();
                            String passcode2 = passcode2EditText.getText().toString();
                            String passcode3 = passcode3EditText.getText().toString();
                            String passcode4 = passcode4EditText.getText().toString();
                            if (passcode1.equals("")) {
                                passcode1EditText.requestFocus();
                            } else if (passcode2.equals("")) {
                                passcode2EditText.requestFocus();
                            } else if (passcode3.equals("")) {
                                passcode3EditText.requestFocus();
                            } else if (passcode4.equals("")) {
                                passcode4EditText.requestFocus();
                            } else {
                                // On a match the code is saved and the dialog closes. On a
                                // mismatch only confirmPasscode is reset and awaitingConfirm stays
                                // true, so the next Done retries the confirmation against the same
                                // first entry while the typed fields remain.
                                confirmPasscode = passcode1 + passcode2 + passcode3 + passcode4;
                                if (debug)
                                    Log.v(logTag, "Confirm Password entered");
                                if (passcode.equals(confirmPasscode)) {
                                    // When the switch was turned off, both codes are cleared, so
                                    // null is what gets stored under password_value.
                                    if (!isChecked) {
                                        passcode = null;
                                        confirmPasscode = null;
                                    }
                                    //Set Passcode
                                    AppUtils.savePreference("password", isChecked, context);
                                    AppUtils.savePreference("password_value", passcode, context);
                                    dialog.dismiss();
                                    awaitingConfirm = false;
                                } else {
                                    // The confirmation is asked for again.
                                    confirmPasscode = null;
                                    Toast.makeText(context, "Password and ConfirmPassword not match.", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Reached when a code already exists, which is the turning-off path:
                            // the stored code must be typed twice. Blanks are not checked here; a
                            // blank field just gives a shorter string that fails the comparison.
                            // For example, with "1234" stored, Done with 1234 asks for
                            // confirmation, and Done with 1234 again saves the disabled state.
                            String logicalPasscode = passcode1EditText.getText().toString() + passcode2EditText.getText().toString() + passcode3EditText.getText().toString() + passcode4EditText.getText().toString();
                            if (passcode.equals(logicalPasscode) && !awaitingConfirm) {
                                passwordTitleTextView.setText(getResources().getString(R.string.confirm_password));
                                passcode1EditText.setText("");
                                passcode2EditText.setText("");
                                passcode3EditText.setText("");
                                passcode4EditText.setText("");
                                passcode1EditText.requestFocus();
                                awaitingConfirm = true;
                            } else if (confirmPasscode.equals(logicalPasscode) && awaitingConfirm) {
                                if (!isChecked) {
                                    passcode = null;
                                    confirmPasscode = null;
                                }
                                //Set Passcode
                                AppUtils.savePreference("password", isChecked, context);
                                AppUtils.savePreference("password_value", passcode, context);
                                dialog.dismiss();
                                awaitingConfirm = false;
                            } else if (awaitingConfirm) {
                                Toast.makeText(context, "Password and ConfirmPassword not match.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, "Password not match.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // Returning false leaves the Done action unconsumed, so the editor's default
                // handling still runs after each step.
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Opens a chooser over apps that handle the message/rfc822 type, with the recipient, subject
     * and an empty body filled in.
     */
    private void sendSupportEmail() {
        // Get Default Mail Details
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@musicapp.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Musify - Music App");
        email.putExtra(Intent.EXTRA_TEXT, "");

        // need this to prompts email client only
        email.setType("message/rfc822");

        startActivity(Intent.createChooser(email, "Choose an email provider :"));
    }

    /**
     * The store link is built from the running package name, so it follows whatever package the
     * app is installed under; it is added to the body after a blank line.
     */
    private void shareApp() {
        String packageName = getActivity().getPackageName();
        // Get Default Mail Details
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, "");
        email.putExtra(Intent.EXTRA_SUBJECT, "Musify - Music App");
        String market = "https://play.google.com/store/apps/details?id=" + packageName + "&hl=en";
        email.putExtra(Intent.EXTRA_TEXT, "Please check this beautiful music app.\n\n" + market);

        // need this to prompts email client only
        email.setType("message/rfc822");

        startActivity(Intent.createChooser(email, "Choose an email provider :"));
    }

}
