/*
 * A ProgressDialog preset with a message. Callers show and dismiss it themselves.
 */
package com.britetec.android.radio.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message, shown while data loads.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
    }
}
