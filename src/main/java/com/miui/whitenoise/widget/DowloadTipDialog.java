/*
 * Builds an AlertDialog with a message and two buttons. Each button runs an optional
 * View.OnClickListener, and the listeners may be set after construction because the click handlers
 * read the fields only when a button is clicked.
 */
package com.miui.whitenoise.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.miui.whitenoise.R;
import com.miui.whitenoise.database.SharePreferenceHelper;

/**
 * Asks before audio is downloaded over mobile data. Agreeing grants downloads on mobile data from
 * then on.
 */
public class DowloadTipDialog extends AlertDialog {

    private View.OnClickListener mOkListener;
    private View.OnClickListener mCancelListener;

    public DowloadTipDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.download_tip_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.download_tip_ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The grant is saved before the caller's listener runs, so that listener already
                // sees it, and it is saved even when no listener is set.
                SharePreferenceHelper.setDataDownloadGrant(true);
                if (mOkListener != null) {
                    // The listener receives the dialog's own button view for the clicked button.
                    mOkListener.onClick(getButton(which));
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.download_tip_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves the stored grant as it was.
                if (mCancelListener != null) {
                    mCancelListener.onClick(getButton(which));
                }
            }
        });
    }

    public void setOkListener(View.OnClickListener listener) {
        mOkListener = listener;
    }

    public void setCancelListener(View.OnClickListener listener) {
        mCancelListener = listener;
    }
}
