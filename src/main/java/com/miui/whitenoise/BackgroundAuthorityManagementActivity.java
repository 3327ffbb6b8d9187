/*
 * Shows a menu of three background-permission entries and opens AuthorityManagementActivity with
 * the matching type for each; the back image triggers the normal back handling.
 */
package com.miui.whitenoise;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miui.whitenoise.util.Util;

public class BackgroundAuthorityManagementActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "BackgroundAuthorityManagementActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.setTranslucent(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bg_authorith_management);

        findViewById(R.id.img_bg_management_back).setOnClickListener(this);
        findViewById(R.id.bg_management_play).setOnClickListener(this);
        findViewById(R.id.bg_management_self_start).setOnClickListener(this);
        findViewById(R.id.bg_management_lock).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_bg_management_back:
                onBackPressed();
                break;
            case R.id.bg_management_play:
                // No type extra is passed, so the target falls back to its default, the
                // power-saving type.
                this.startActivity(new Intent(this, AuthorityManagementActivity.class));
                break;
            case R.id.bg_management_self_start:
                // intent is declared in this case and reused by the next one, because all cases
                // share the switch's scope.
                Intent intent = new Intent(this, AuthorityManagementActivity.class);
                intent.putExtra(AuthorityManagementActivity.AUTHORITY_TYPE, AuthorityManagementActivity.TYPE_SELF_START);
                this.startActivity(intent);
                break;
            case R.id.bg_management_lock:
                intent = new Intent(this, AuthorityManagementActivity.class);
                // For lock in background the target shows only the steps and hides its open
                // button.
                intent.putExtra(AuthorityManagementActivity.AUTHORITY_TYPE, AuthorityManagementActivity.TYPE_LOCAK_BACKGROUND);
                this.startActivity(intent);
                break;
        }
    }
}
