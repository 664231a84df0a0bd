// Stand-in for Play Core's com.google.android.play.core.tasks.OnFailureListener (Play Core 1.x is not served here).
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
