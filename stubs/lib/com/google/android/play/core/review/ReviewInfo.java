// Stand-in for Play Core's com.google.android.play.core.review.ReviewInfo (Play Core 1.x is not served here):
// the token of one in-app review flow.
package com.google.android.play.core.review;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReviewInfo implements Parcelable {

    ReviewInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This writes nothing and there is no CREATOR, unlike Play Core's ReviewInfo, which can be
     * parceled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
