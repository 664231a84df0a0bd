// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateManagerFactory (Play Core 1.x is not
// served here). There is no app store here: the installed version is the latest, so the manager answers
// "no update available".
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    /**
     * The context is ignored and no store is asked: every manager answers UPDATE_NOT_AVAILABLE,
     * where Play Core asks the Play Store.
     */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return Task.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
            }
        };
    }
}
