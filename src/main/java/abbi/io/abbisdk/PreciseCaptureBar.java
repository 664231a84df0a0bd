/*
 * A horizontal, pill-shaped bar of six image buttons that are all created hidden and then shown in
 * groups by two state setters. setPreciseCaptureButtonsState controls every button whose key does
 * not start with "level", and setPreciseCaptureLevelsState controls the two "level" buttons, so
 * each call leaves the other group as it was. The narrow and expand buttons forward clicks to the
 * BubbleActionListener given at construction. The other active buttons report to a
 * VisibilityListener, which can be set at any time because it is read at click time.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import java.util.HashMap;
import java.util.Map;

public class PreciseCaptureBar extends LinearLayout {

    private VisibilityListener listener;
    private BubbleLayout.BubbleActionListener callback;

    /**
     * Key prefixes matter: the setters split the buttons by startsWith("level"), so only
     * levelUpKey and levelDownKey fall in the levels group.
     */
    private static String levelUpKey = "levelUp";
    private static String levelDownKey = "levelDown";
    private static String startPreciseKey = "startPrecise";
    private static String startPreciseGreyedKey = "startPreciseGreyed";
    private static String xKey = "x";
    private static String vKey = "v";
    /**
     * Filled once in the constructor with all six keys, which is why the setters can call get
     * without null checks.
     */
    private HashMap<String, ImageButton> buttons = new HashMap<>();

    @SuppressLint("ClickableViewAccessibility")
    public PreciseCaptureBar(Context context, BubbleLayout.BubbleActionListener callback, int btnSize, int leftMargin) {
        super(context);
        // The parameter is reused as a pixel size, so the bar height and every button's width and
        // height share this converted value.
        btnSize = ViewUtils.toPixels(btnSize);
        this.callback = callback;
        setClickable(false);
        setFocusable(false);

        LayoutParams blParams = new LayoutParams(LayoutParams.WRAP_CONTENT, btnSize);
        // The same value is applied to both sides, giving symmetric horizontal margins.
        blParams.leftMargin = ViewUtils.toPixels(leftMargin);
        blParams.rightMargin = ViewUtils.toPixels(leftMargin);
        setLayoutParams(blParams);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Forcing left-to-right keeps the buttons in insertion order under right-to-left
                // locales; a failure is logged and the bar keeps the default direction.
                setLayoutDirection(LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                Logger.logError(e.getMessage());
            }
        }

        setOrientation(LinearLayout.HORIZONTAL);
        ViewCompat.setElevation(this, 12.0F);
        GradientDrawable gd = new GradientDrawable();
        // A radius this large rounds the ends fully for any bar up to 200 px high, giving the pill
        // shape.
        gd.setCornerRadius(100f);
        gd.setColor(context.getResources().getColor(android.R.color.white));
        ViewUtils.setBackground(this, gd);

        // One LayoutParams instance is shared by all buttons; changing it later resizes them all.
        LayoutParams buttonParams = new LayoutParams(btnSize, btnSize);

        ImageButton x = new ImageButton(context);
        ElementRegistry.getInstance().loadImage(ImagePaths.captureRegionCancel, x);
        x.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onReset();
            }
        });
        buttons.put(PreciseCaptureBar.xKey, x);
        PreciseCaptureBar.this.addView(x);

        ImageButton startPrecise = new ImageButton(context);
        ElementRegistry.getInstance().loadImage(ImagePaths.preciseIconActive, startPrecise);
        startPrecise.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onHide();
            }
        });
        buttons.put(PreciseCaptureBar.startPreciseKey, startPrecise);
        PreciseCaptureBar.this.addView(startPrecise);


        ImageButton startPreciseGreyed = new ImageButton(context);
        ElementRegistry.getInstance().loadImage(ImagePaths.preciseIconInactive, startPreciseGreyed);
        // A listener with an empty body still makes the greyed button clickable, so a tap on it is
        // taken by the button and does nothing.
        startPreciseGreyed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        buttons.put(PreciseCaptureBar.startPreciseGreyedKey, startPreciseGreyed);
        PreciseCaptureBar.this.addView(startPreciseGreyed);


        ImageButton minus = new ImageButton(context);
        ElementRegistry.getInstance().loadImage(ImagePaths.captureRegionNarrow, minus);
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null)
                    callback.onSecondaryClick();
            }
        });
        buttons.put(PreciseCaptureBar.levelDownKey, minus);
        PreciseCaptureBar.this.addView(minus);

        ImageButton plus = new ImageButton(context);
        ElementRegistry.getInstance().loadImage(ImagePaths.captureRegionExpand, plus);
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null)
                    callback.onPrimaryClick();
            }
        });
        buttons.put(PreciseCaptureBar.levelUpKey, plus);
        PreciseCaptureBar.this.addView(plus);


        ImageButton v = new ImageButton(context);
        ElementRegistry.getInstance().loadImage(ImagePaths.captureRegionConfirm, v);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onSelectionApproved();
            }
        });
        buttons.put(PreciseCaptureBar.vKey, v);
        PreciseCaptureBar.this.addView(v);


        // HashMap order is irrelevant here because each button gets the same settings; on-screen
        // order comes from the addView calls above.
        for(Map.Entry<String, ImageButton> el : buttons.entrySet()) {
            el.getValue().setScaleType(ImageView.ScaleType.CENTER);
            el.getValue().setLayoutParams(buttonParams);
            el.getValue().setBackgroundResource(0);
            el.getValue().setVisibility(GONE);
        }
    }


    /**
     * For example, state 11 hides the four non-level buttons, then shows the cancel and confirm
     * images. States other than 8 to 11 leave all four hidden.
     */
    public void setPreciseCaptureButtonsState(int newState) {
        // The bar is only ever made visible here; state 0 leaves its current visibility unchanged.
        if(newState != 0)
            PreciseCaptureBar.this.setVisibility(VISIBLE);

        for(Map.Entry<String, ImageButton> el : buttons.entrySet()) {
            // The level buttons are skipped so their state, set by the other setter, survives this
            // call.
            if(!el.getKey().startsWith("level")) {
                el.getValue().setVisibility(GONE);
            }
        }

        switch (newState) {
            case 9:
                buttons.get(PreciseCaptureBar.startPreciseGreyedKey).setVisibility(View.VISIBLE);
                buttons.get(PreciseCaptureBar.xKey).setVisibility(View.VISIBLE);
                break;
            case 11:
                buttons.get(PreciseCaptureBar.xKey).setVisibility(View.VISIBLE);
                buttons.get(PreciseCaptureBar.vKey).setVisibility(View.VISIBLE);
                break;
            case 8:
                buttons.get(PreciseCaptureBar.startPreciseKey).setVisibility(View.VISIBLE);
                break;
            case 10:
                buttons.get(PreciseCaptureBar.startPreciseGreyedKey).setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * For example, 6 shows both level buttons, 5 only levelUp and 7 only levelDown; any other
     * value leaves both hidden.
     */
    public void setPreciseCaptureLevelsState(int newState) {
        for(Map.Entry<String, ImageButton> el : buttons.entrySet()) {
            if(el.getKey().startsWith("level")) {
                el.getValue().setVisibility(GONE);
            }
        }

        // State 4 hides both level buttons without making the bar visible, and nothing in this
        // method ever hides the bar.
        if(newState != 4)
            PreciseCaptureBar.this.setVisibility(VISIBLE);

        switch (newState) {
            case 6:
                buttons.get(PreciseCaptureBar.levelUpKey).setVisibility(View.VISIBLE);
                buttons.get(PreciseCaptureBar.levelDownKey).setVisibility(View.VISIBLE);
                break;
            case 5:
                buttons.get(PreciseCaptureBar.levelUpKey).setVisibility(View.VISIBLE);
                break;
            case 7:
                buttons.get(PreciseCaptureBar.levelDownKey).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Passing null turns off the cancel, start and confirm actions, because each click handler
     * checks for null first.
     */
    public void setPreciseCaptureListener(VisibilityListener listener) {
        this.listener = listener;
    }
}
