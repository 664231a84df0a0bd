package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A campaign's content layout: it keeps the touches that land on it (they never reach the app's views
 * beneath) and lays its children out in the campaign's text direction.
 */
public class NonClickableLayout extends RelativeLayout {

    public NonClickableLayout(Context context, WMPromotionObject promotion) {
        super(context);
        // filling its parent until the campaign's style places it (PromotionWebView reads these at once)
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (promotion != null && "rtl".equals(promotion.getDirection())) {
            setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }
}
