/*
 * Builds one carousel page per widget for a ViewPager. The pager calls instantiateItem and
 * destroyItem as pages come into and leave range, and the returned view doubles as the page's key
 * object. Each page is drawn by PromotionViewFactory with the shared layout params and CTA
 * listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * The pages of a carousel. A right-to-left carousel's pager is turned over (TabbedViewPager), so each
 * page is turned back.
 */
public class PromotionPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<Widget> pages;
    private final WMPromotionObject promotion;
    private final RelativeLayout.LayoutParams layoutParams;
    private final CtaButton.CtaListener ctaListener;
    private final String direction;

    public PromotionPagerAdapter(Context context, List<Widget> pages, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, CtaButton.CtaListener ctaListener, String direction) {
        this.context = context;
        this.pages = pages;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.ctaListener = ctaListener;
        this.direction = direction;
    }

    @Override
    public int getCount() {
        // A null page list counts as an empty carousel, so instantiateItem is never called with a
        // position.
        return pages != null ? pages.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = PromotionViewFactory.createViewForElement(context, promotion, pages.get(position), layoutParams, false, ctaListener);
        // The factory may return null. An empty placeholder still fills the position, so the page
        // count and the views added stay in step.
        if (page == null) {
            page = new View(context);
        }
        // Only the exact string "rtl" flips a page; a null or other direction leaves it as drawn.
        if ("rtl".equals(direction)) {
            page.setRotationY(180f);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is the whole test.
        return view == object;
    }
}
