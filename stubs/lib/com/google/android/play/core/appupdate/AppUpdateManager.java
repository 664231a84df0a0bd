// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateManager (Play Core 1.x is not served here).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.tasks.Task;

/**
 * Play Core's manager also starts, listens to and completes updates; here there is only
 * getAppUpdateInfo.
 */
public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();
}
