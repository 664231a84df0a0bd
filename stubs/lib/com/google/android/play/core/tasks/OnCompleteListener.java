// Stand-in for Play Core's com.google.android.play.core.tasks.OnCompleteListener (Play Core 1.x is not served here).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
