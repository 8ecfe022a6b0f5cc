/*
 * Handles the install referrer broadcast. It saves the referrer string into CyveRelTrack's
 * preference file only when the Play Store version is positive and below the threshold at which
 * CyveRelTrack uses the Install Referrer API. It then always hands the same intent to
 * CampaignTrackingReceiver and, when that class can be loaded by name, to a further receiver
 * through reflection.
 */
package com.cyverel.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.lang.reflect.Method;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "Countly";
    /**
     * Set in onReceive just before getInstallReferrerData reads them.
     */
    Intent mIntent;
    Context mContext;

    // Returns the Play Store version code, or -1 if it can't be read
    public static int getAppVersionCode(Context context) {
        // Stays -1 when the package is absent or any other exception occurs; onReceive then passes
        // save as false.
        int versionCode = -1;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    private void getInstallReferrerData(boolean save) {
        String referrerString = null;

        Bundle data = mIntent.getExtras();

        if (data != null) {
            referrerString = data.getString("referrer");

            if (save) {
                SharedPreferences sharedPref = mContext.getSharedPreferences(CyveRelTrack.SPName, Context.MODE_PRIVATE);
                // An empty or missing referrer leaves any earlier stored value in place.
                if (referrerString != null && !referrerString.isEmpty()) {
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putString(CyveRelTrack.ReferrerData, referrerString);
                    ed.apply();
                }
            }

            Log.d(TAG, "receive campaign: " + referrerString);
        }

        // Runs even when the intent carries no extras.
        new CampaignTrackingReceiver().onReceive(mContext, mIntent);


        // Forward the broadcast to AppsFlyer if it is present
        try {
            // Any exception, including a class that cannot be found, is caught and only logged as
            // a warning, so this step never makes onReceive fail.
            Class<?> appsFlyerClass = Class.forName("com.appsflyer.SingleInstallBroadcastReceiver");

            Object appsFlyerReceiver = appsFlyerClass.newInstance();

            Method method = appsFlyerClass.getMethod("onReceive", Context.class, Intent.class);

            method.invoke(appsFlyerReceiver, mContext, mIntent);

            Log.d(TAG, "send to appsflyer: success");
        } catch (Exception ignored) {
            Log.w(TAG, "can't find appsflyer");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int versionCode = getAppVersionCode(context);


        mIntent = intent;
        mContext = context;


        Log.d(TAG, "onReceive: " + intent.getAction());

        // This is the same threshold as CyveRelTrack.checkReferrerInfo, which reads the API only at
        // or above it.
        if (versionCode < 80837300 && versionCode > 0) {
            // e.g. a version code of 80000000 saves the referrer, while -1 or 80837300 only logs
            // it.
            getInstallReferrerData(true);
        } else {
            Log.d(TAG, "onReceive: versioncode" + versionCode);
            getInstallReferrerData(false);
        }
    }
}
