/*
 * Shows the update prompt built from a parsed update response: a version label, release notes in
 * the device language, and an update button. On creation it checks whether the apk for the
 * download URL is already on disk and marked finished. If it is not, the button text switches to
 * the download string, and off Wi-Fi a network advice line appears. Any click closes the dialog,
 * and the update button first passes the URL to DownloadService with a notification.
 */
package com.miui.whitenoise.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miui.whitenoise.R;
import com.miui.whitenoise.bean.response.AppUpdateResponse;
import com.miui.whitenoise.network.NetworkExecutor;
import com.miui.whitenoise.service.DownloadService;
import com.miui.whitenoise.util.ToastUtils;
import com.miui.whitenoise.util.UpdateHelper;
import com.miui.whitenoise.util.Util;

public class DownloadDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Its result must be non-null, since onCreate and onClick read it directly.
     */
    private AppUpdateResponse mUpdateAppearance;
    /**
     * Set once in onCreate; onClick reuses it so a finished apk can proceed without a network.
     */
    boolean mIsApkAvailable;

    public DownloadDialog(Context context, AppUpdateResponse updateAppearance) {
        super(context);
        mUpdateAppearance = updateAppearance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_update_tip_dialog);
        mIsApkAvailable = UpdateHelper.isApkAvailable(UpdateHelper.getNewApkPath(mUpdateAppearance.getResult().getDownloadUrl()));
        Button btnUpdate = (Button) findViewById(R.id.app_update_download);
        if (!mIsApkAvailable) {
            if (!NetworkExecutor.isWifi()) {
                findViewById(R.id.txv_network_advice).setVisibility(View.VISIBLE);

            }
            btnUpdate.setText(getContext().getResources().getText(R.string.update_dialog_download));
        }
        TextView txvVersion = (TextView) findViewById(R.id.txv_version_code);
        // Prefixes a V, so latest version 25 shows as V25.
        String version = String.valueOf("V" + mUpdateAppearance.getResult().getLatestVersion());
        txvVersion.setText(version);

        TextView txvMsg = (TextView) findViewById(R.id.txv_update_msg);
        String updateMessage = Util.isZh() ? mUpdateAppearance.getResult().getUpdateInfo() : mUpdateAppearance.getResult().getEngUpdateInfo();
        txvMsg.setText(updateMessage);

        View btnCancel = findViewById(R.id.app_update_cancel);
        // Back and outside touches cannot close the dialog, so with a forced update the update
        // button is the only way out.
        setCancelable(false);
        if (mUpdateAppearance.getResult().isForceUpdate()) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setOnClickListener(this);
        }

        btnUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_update_download:
                // A finished apk takes the progress path too, which ends in the installer. Otherwise
                // a network is required, and the download shows a notification.
                if (mIsApkAvailable || NetworkExecutor.isNetworkAvailable()) {
                    DownloadService.downloadWithNotification(mUpdateAppearance.getResult().getDownloadUrl());
                } else {
                    ToastUtils.showShort(getContext(), getContext().getResources().getString(R.string.network_not_available));
                }
                break;
        }

        // Both buttons close the dialog; cancel has no other effect.
        dismiss();
    }
}
