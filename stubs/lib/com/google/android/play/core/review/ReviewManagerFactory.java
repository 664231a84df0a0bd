// Stand-in for Play Core's com.google.android.play.core.review.ReviewManagerFactory (Play Core 1.x is not served
// here). There is no app store here to show the review sheet: as the store does when it decides not to show it,
// the flow is handed out and completes without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                // The context is ignored and no store is asked, so this never fails; Play Core's
                // request can fail with a ReviewException.
                return Task.forResult(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return Task.forResult(null);
            }
        };
    }
}
