/*
 * Carousel pager that shows one page per carousel widget and reports page moves to a CtaListener.
 * Pages change either by a swipe that settles on a new page, seen in onPageScrolled, or by a
 * navigate-button broadcast that steps one page back or forward. Both paths send a selected event
 * for the page being left, move currentPage into previousPage, bump a per-page visit count, and
 * then send a changed event that also writes the index back into the carousel. Once attached, the
 * pager jumps to the carousel's stored index, can mirror itself for right-to-left, and adds a dot
 * strip to its RelativeLayout parent.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Class for paging the CarouselElement.
 */
public class TabbedViewPager extends ViewPager implements BroadcastHub.BroadcastListener, ViewPager.OnPageChangeListener, CtaButton {
    private WeakReference<CarouselElement> pageRef;
    /**
     * Visit count per page position. Every entry starts at 0, then page 0 is set to 1 for the
     * first visit.
     */
    private ArrayList<Integer> pageCounts;
    private String direction;
    private Boolean touchEnabled;
    private TabLayout tabLayout;
    private Integer currentPage;
    /**
     * -1 means no page has been left yet; it is what the first onTabChanged call reports.
     */
    private Integer previousPage = -1;
    private CtaListener ctaListener;
    private int startPage;
    private Boolean showIndicators;
    private Integer indicatorColor;

    public TabbedViewPager(Context context, String direction, CarouselElement carouselElement, CtaListener ctaListener) {
        super(context);
        pageRef = new WeakReference<>(carouselElement);
        this.direction = direction;
        this.touchEnabled = carouselElement.isEnableSwipe();
        int numberOfElements = carouselElement.getWidgets().size();
        this.pageCounts = new ArrayList<>();
        this.currentPage = 0;
        // A carousel with no widgets leaves this list empty, and the set(0, 1) below then throws
        // IndexOutOfBoundsException.
        for(int i=0; i<numberOfElements; i++){
            pageCounts.add(i,0);
        }
        BroadcastHub.getInstance().register(this, "walkme.sdk.NAVIGATE_BUTTON_PRESSED");
        this.pageCounts.set(this.currentPage,1);
        this.showIndicators = carouselElement.isShowIndicators();
        this.indicatorColor = carouselElement.getIndicatorColor();
        this.startPage = carouselElement.getCurrentIndex();
        if(ctaListener!=null){
            setCtaListener(ctaListener);
        }
        //Call page changed on first page entered
        notifyPageChanged();
    }

    private void notifyPageChanged(){
        pageRef.get().setCurrentIndex(currentPage);
        if(ctaListener!=null) {
            // Reports the new page, the page left, and how many times the new page has been
            // visited, counting this visit.
            ctaListener.onTabChanged(this.currentPage, previousPage, this.pageCounts.get(currentPage));
        }
    }

    private void updateTabIndicators(int position){
        try {
            // Only alpha changes here: the selected dot stays fully opaque and the others drop to
            // 40%. Child 0 of the TabLayout is taken as the strip that holds one view per tab.
            if (showIndicators && this.tabLayout != null) {
                ViewGroup tabStrip = ((ViewGroup) tabLayout.getChildAt(0));
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    View tab = tabStrip.getChildAt(i);
                    if (position == i) {
                        tab.setAlpha(1);
                    } else {

                        tab.setAlpha((float)0.4);
                    }
                }
            }
        } catch (Exception e){
            Logger.logError("Cant update tab layout indicators");
        }
    }

    private void notifyPageSelected(){
        if(ctaListener!=null) {
            // Called before currentPage and previousPage shift, so it reports the page being left.
            ctaListener.onTabSelected(this.currentPage, this.previousPage, this.pageCounts.get(currentPage));
        }
    }

    private void setTabLayoutIndicator(int position){
        try {
            if (showIndicators && tabLayout != null) {
                ShapeDrawable selectedShape = new ShapeDrawable(new OvalShape());
                ShapeDrawable unselectedShape = new ShapeDrawable(new OvalShape());
                if (this.indicatorColor != null) {
                    // SRC_ATOP tints both ovals the same colour, so selected and unselected dots
                    // differ only by alpha.
                    selectedShape.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                    unselectedShape.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                }
                ViewGroup tabStrip = ((ViewGroup) tabLayout.getChildAt(0));
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    View tab = tabStrip.getChildAt(i);
                    // Each dot is 8dp square with a 4dp margin on every side, so dots sit 16dp
                    // apart centre to centre.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewUtils2.dpToPx(8), ViewUtils2.dpToPx(8));
                    layoutParams.setMargins(ViewUtils2.dpToPx(4), ViewUtils2.dpToPx(4), ViewUtils2.dpToPx(4), ViewUtils2.dpToPx(4));
                    tab.setLayoutParams(layoutParams);
                    if (position == i) {
                        tab.setAlpha(1);
                        tab.setBackground(selectedShape);
                    } else {
                        tab.setAlpha((float) 0.4);
                        tab.setBackground(unselectedShape);
                    }
                }
            }

        } catch (Exception e){
            Logger.logError("Cant draw tab layout indicators");
        }
    }

    @Override
    public void onBroadcast(String s, Bundle bundle) {
        try {
            if (s.equals("walkme.sdk.NAVIGATE_BUTTON_PRESSED")) {
                notifyPageSelected();
                this.previousPage = currentPage;
                // Only "Previous" steps back; any other value steps forward. A null bundle or a
                // missing value throws and is caught below.
                String action = bundle.getString("Slide");
                int page;
                if (action.equals("Previous")) {
                    page = getCurrentItem() - 1;
                } else {
                    page = getCurrentItem() + 1;
                }
                // ViewPager clamps the index, so Next on the last page stays there, yet that
                // page's count still rises. Because currentPage is set here, a later settle on
                // this page in onPageScrolled matches currentPage and is not counted again.
                setCurrentItem(page);
                this.currentPage = getCurrentItem();
                updateTabIndicators(this.currentPage);
                this.pageCounts.set(this.currentPage,this.pageCounts.get(currentPage)+1);
                notifyPageChanged();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public String getCta() {
        // The pager carries no CTA of its own, so its text is empty and its ids are 0.
        return "";
    }

    @Override
    public long getCtaId() {
        return 0;
    }

    public long getPromotionId() {
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setCurrentItem(startPage);
        if (direction!= null && direction.equals("rtl")) {
            // A rotation about the Y axis mirrors the page order for "rtl". The dot strip below
            // gets the same flip so the dots line up with the pages.
            setRotationY(180f);
        }

        try {
            if(showIndicators) {
                // The parent must be a RelativeLayout. Any other parent throws ClassCastException,
                // which the Throwable catch logs, and no dots are shown.
                RelativeLayout parent = (RelativeLayout) getParent();
                TabLayout tabLayout = new TabLayout(getContext());
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
                tabLayout.setSelectedTabIndicatorHeight(0);
                RelativeLayout.LayoutParams tabLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewUtils2.dpToPx(18));
                tabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                tabLayoutParams.addRule((RelativeLayout.CENTER_HORIZONTAL));
                parent.addView(tabLayout, tabLayoutParams);
                // Creates one tab per adapter page. A selection line of zero height hides the
                // standard underline so only the dots show.
                tabLayout.setupWithViewPager(this, true);
                if (direction!= null && direction.equals("rtl")) {
                    tabLayout.setRotationY(180f);
                }
                setTabLayout(tabLayout);
            }
        }

        catch (Throwable e){
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swipe disabled, both touch methods return false, so gestures never move the pager
        // and only the broadcast changes pages.
        if(touchEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        super.onPageScrolled(arg0, arg1, arg2);
        try{
            // A different page has settled
            if(arg0!=currentPage && arg1==0){
                updateTabIndicators(arg0);
                notifyPageSelected();
                this.previousPage = currentPage;
                this.currentPage = arg0;
                this.pageCounts.set(this.currentPage,this.pageCounts.get(this.currentPage)+1);
                notifyPageChanged();
            }
        } catch (Exception e){
            Logger.printException(e);
        }
    }

    @Override
    public void onPageSelected(int arg0) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(touchEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
        // Marks dot 0 as selected when the strip is attached.
        setTabLayoutIndicator(0);
    }
}
