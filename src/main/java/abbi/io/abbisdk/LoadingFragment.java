/*
 * Shows a loading screen: a layout in UiConstants.overlayColor with a large indeterminate spinner
 * centered in it. onAttach and onCreate record the context, and onCreate builds the layout once.
 * onCreateView returns that same prebuilt layout, so it must already exist when the view is
 * requested. The root is clickable, so it takes touches instead of passing them to views beneath
 * it.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingFragment extends Fragment {
    private Context context;
    private RelativeLayout rootLayout;

    private void buildLayout() {
        Point size = ViewUtils.getScreenSize();
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(size.x, size.y);

        rootLayout = new RelativeLayout(getActivity());
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setBackgroundColor(UiConstants.overlayColor);

        // Replaces the screen-sized params set just above, so the root fills whatever parent it is
        // added to.
        rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);

        // The spinner uses the field context, which onCreate has just set to the host activity.
        ProgressBar projectInfoLayout = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        projectInfoLayout.setIndeterminate(true);
        projectInfoLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams pi = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pi.addRule(RelativeLayout.CENTER_IN_PARENT);

        rootLayout.addView(projectInfoLayout, pi);
        rootLayout.setClickable(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overwrites the context stored in onAttach with the host activity before the layout is
        // built from it.
        context = getActivity();
        buildLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootLayout;
    }
}
