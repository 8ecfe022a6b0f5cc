package com.cyverel.track.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Play Store (com.android.vending): installs it into Robolectric's package
 * manager at a version code and, given a referrer, with the install referrer service that answers it.
 */
public class PlayStore {
    public static final String PACKAGE = "com.android.vending";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    public static void install(int versionCode, final String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.versionCode = versionCode;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = PACKAGE;
        // A null referrer installs the store without its referrer service, so binding finds
        // nothing, unlike the real Play Store, which ships that service.
        if (referrer != null) {
            ServiceInfo service = new ServiceInfo();
            service.packageName = PACKAGE;
            service.name = SERVICE.getClassName();
            service.applicationInfo = store.applicationInfo;
            store.services = new ServiceInfo[]{service};
            Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(SERVICE);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, SERVICE, new IGetInstallReferrerService.Stub() {
                @Override
                public Bundle getInstallReferrer(Bundle request) {
                    // Only install_referrer is set, unlike the real service, whose answer also
                    // carries click and install timestamps.
                    Bundle answer = new Bundle();
                    answer.putString("install_referrer", referrer);
                    return answer;
                }
            });
        }
        shadowOf(app.getPackageManager()).installPackage(store);
    }
}
