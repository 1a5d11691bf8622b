/*
 * createIntent and onCreate share three extra keys, apk_path, download_source and ad_type, so
 * renaming one means changing both sides. The activity sets no content view and calls finish in
 * onCreate on every path, including when nothing could be done.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tapsdk.tapad.AdFileInstaller;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.AppInstallUtils;
import com.tapsdk.tapad.DownloadSource;

import java.io.File;

/** Started from a finished download's notification: opens the app when it is installed, else installs the APK. */
public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {

    public static Intent createIntent(Context context, File apk, DownloadSource source, AdType adType) {
        Intent intent = new Intent(context, Stub_Install_or_OpenApp_Translucent_Activity.class);
        // Needed because the intent may be started from a context that is not an activity, such as
        // a notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("apk_path", apk.getAbsolutePath());
        intent.putExtra("download_source", source);
        intent.putExtra("ad_type", adType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DownloadSource source = (DownloadSource) getIntent().getSerializableExtra("download_source");
        String apkPath = getIntent().getStringExtra("apk_path");
        // An installed app wins even when the APK is still on disk; without a DownloadSource
        // neither branch runs and the activity just finishes.
        if (source != null && AppInstallUtils.isInstalled(this, source.packageName)) {
            AppInstallUtils.launchApp(this, source.packageName);
        } else if (source != null && apkPath != null && new File(apkPath).exists()) {
            // The ad type is copied onto the source just before the install call, so
            // AdFileInstaller receives it with the source.
            source.adType = (AdType) getIntent().getSerializableExtra("ad_type");
            AdFileInstaller.install(this, new File(apkPath), source);
        }
        finish();
    }
}
