/*
 * Shows the settings and about screen, with the version label and a configured contact number
 * filled from app data and preferences. It routes each row tap to one of these actions: copy text
 * to the clipboard, open a web page, share a link, launch an installed social app, or open the
 * permission screen. The permission row appears only for device brands in the supported set. The
 * two social-app rows appear only when Util.isZh() is true. Each outside launch catches its own
 * failure: the profile row falls back to a web page, and the other outside launches only log the
 * error.
 */
package com.miui.whitenoise;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.ToastUtils;
import com.miui.whitenoise.util.Util;

import java.util.Locale;

public class InstructionActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "InstructionActivity";

	private static final String SHARE_URL = "http://www.app.example/zt/whitenoise.html";
	private static final String FORUM_URL = "http://forum.app.example/type-38-7632.html";
	private static final String FORUM_URL_EN = "http://en.forum.app.example/forum-202-1.html";
	private static final String PRIVACY_POLICY_URL = "http://www.app.example/res/doc/privacy.html?lang=%s";
	private TextView mVersion;
	private TextView mQQNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent window flags are applied before super.onCreate and the layout inflation.
		Util.setTranslucent(getWindow());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruction_layout);
		mQQNumber = (TextView) findViewById(R.id.setting_qq_number);
		String deviceBrand = Util.getDeviceBrand();
		// An empty brand string hides the authority-management row even if the set would accept
		// it.
		if (!TextUtils.isEmpty(deviceBrand) && AuthorityManagementActivity.sBrandSet.contains(deviceBrand))
			findViewById(R.id.setting_authority_management).setOnClickListener(this);
		else
			findViewById(R.id.setting_authority_management).setVisibility(View.GONE);
		findViewById(R.id.setting_discuss_layout).setOnClickListener(this);
		findViewById(R.id.setting_share_layout).setOnClickListener(this);
		findViewById(R.id.img_back).setOnClickListener(this);

		if (!Util.isZh()) {
			findViewById(R.id.setting_weibo_layout).setVisibility(View.GONE);
			findViewById(R.id.setting_qq_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.setting_weibo_layout).setOnClickListener(this);
			findViewById(R.id.setting_qq_layout).setOnClickListener(this);
		}

		findViewById(R.id.setting_website_layout).setOnClickListener(this);
		findViewById(R.id.setting_copy_mail).setOnClickListener(this);
		findViewById(R.id.setting_privacy_policy).setOnClickListener(this);
		mVersion = (TextView) findViewById(R.id.tv_desc);
		mVersion.setText(getString(R.string.setting_version, Util.getVersionName()));
		mQQNumber.setText(SharePreferenceHelper.getAppConfigQQ());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.setting_qq_layout:
			// The configured number is copied before the app launch, so the user has it even when
			// the launch fails.
			doCopy(mQQNumber.getText().toString());
			openQQ();
			break;
		case R.id.setting_weibo_layout:
			openWeibo();
			break;
		case R.id.setting_share_layout:
			doShare();
			break;
		case R.id.setting_discuss_layout:
			if (Util.isZh())
				startBrowser(FORUM_URL);
			else
				startBrowser(FORUM_URL_EN);
			break;
		case R.id.setting_website_layout:
			startBrowser(SHARE_URL);
			break;
		case R.id.setting_copy_mail:
			doCopy(getString(R.string.setting_mail_subtitle));
			break;
		case R.id.setting_privacy_policy:
			// The default locale string, such as "en_US", fills the lang parameter of the policy
			// address.
			startBrowser(String.format(PRIVACY_POLICY_URL, Locale.getDefault().toString()));
			break;
		case R.id.setting_authority_management:
			startActivity(new Intent(this, BackgroundAuthorityManagementActivity.class));
			break;
		}
	}

	/**
	 * Starts an explicit activity in another package with a user id extra. When the launch throws,
	 * for example because the package is not installed, it opens the profile address from
	 * resources in the browser instead.
	 */
	private void openWeibo() {
		try {
			final Intent intent = new Intent();
			final ComponentName cn = new ComponentName("com.sina.weibo",
					"com.sina.weibo.page.ProfileInfoActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(cn);
			intent.putExtra("uid", "0000000000");
			startActivity(intent);
		} catch (Exception e) {
			startBrowser(getString(R.string.setting_weibo_url));
		}
	}

	/**
	 * Any launch failure is only printed, and no fallback is shown.
	 */
	private void openQQ() {
		try {
			Intent intent = new Intent();
			ComponentName cn = new ComponentName("com.tencent.mobileqq",
					"com.tencent.mobileqq.activity.SplashActivity");
			intent.setComponent(cn);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doCopy(String text) {
		ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The clip label is empty; only the text matters. The success toast is shown after
		// setPrimaryClip returns.
		ClipData clip = ClipData.newPlainText("", text);
		manager.setPrimaryClip(clip);
		ToastUtils.showShort(this, R.string.setting_copy_success);
	}

	/**
	 * Launch failures, such as no app handling the URI, are logged and otherwise ignored.
	 */
	private void startBrowser(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, e);
		}
	}

	private void doShare() {
		try {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			// The shared text is the localized message, a newline and the site address.
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.instruction_share_content) + "\n" + SHARE_URL);
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.instruction_share)));
		} catch (Exception e) {
			Log.e(TAG, e);
		}
	}
}
