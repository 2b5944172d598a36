/*
 * The app-store update check run on every start. Asks Play's AppUpdateManager for the update
 * info and starts the flexible update flow when an update is available and allowed. Any failure,
 * such as a device without the Play Store, is swallowed so the app goes on as it is.
 */
package com.lanteno.shmp3cutter;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/** 스토어 업데이트 확인. */
final class UpdateCheck {
    private static final int REQUEST_UPDATE = 0x5a1;

    private UpdateCheck() {}

    static void check(Activity activity) {
        try {
            AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
            manager.getAppUpdateInfo().addOnSuccessListener(info -> {
                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                        || !info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) return;
                try {
                    manager.startUpdateFlowForResult(info, activity,
                            AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), REQUEST_UPDATE);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }
}
