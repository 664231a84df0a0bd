/*
 * Runs a survey form on a framed promotion. It records each form field's validity under its CTA id
 * and enables or disables every registered CTA host together, depending on whether all fields are
 * valid. It collects answers as fields change, and on a submit CTA outside interactive mode it
 * stores them as user attributes before forwarding the click. The container is given this view as
 * its CTA listener, so clicks and option events pass through here on their way to listener. When
 * the keyboard would cover the focused EditText, the view slides up, and it slides back when the
 * keyboard closes.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyView extends FramedPromotionView implements FormFieldListener, KeyboardWatcher.KeyboardToggleListener {

    /**
     * Validity per CTA id; hosts are enabled only when every entry is true.
     */
    private Map<Long, Boolean> ctaStates;
    /**
     * CTA hosts held weakly; collected ones are skipped when toggling.
     */
    private List<WeakReference<CtaHost>> enabledViews;
    /**
     * Created on the first answer; keys follow "survey_<promotionId>_<ctaId>_<type>".
     */
    private HashMap<String, Object> surveyAnswers = null;
    /**
     * Pixels the view was moved up for the keyboard; undone and reset on close.
     */
    private int scrollOffset = 0;

    public SurveyView(Context context, RelativeLayout.LayoutParams lp, WMPromotionObject _promotion, CtaButtonView.CtaListener actionListener) {
        super(context, lp, _promotion, actionListener, false);
        container = new PromotionContainer(context, _promotion, style, promotionObject.isQuestion(), lp, this);
        if(null!= style&&style.hasCloseButton()) {
            TransformedImageView imageView = PromotionViewFactory.createCloseButton(_promotion, actionListener);
            container.addView(imageView);
        }
        addView(container);
        // Applies the promotion's CTA-enabled flag to any hosts registered so far.
        setEnabledAll(promotionObject.isCtaEnabled());
    }

    /**
     * Depth-first search for the first focused EditText; the loop condition stops once a subtree
     * returned a match.
     */
    private static EditText findFocusedEditText(ViewGroup view) {
        EditText editText = null;
        try {
            for (int i = 0; i < view.getChildCount() && editText == null; i++) {
                View child = view.getChildAt(i);
                if (child instanceof EditText && child.isFocused()) {
                    editText = (EditText) child;
                    break;
                }
                if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                    editText = findFocusedEditText((ViewGroup) child);
                    continue;
                }

            }
        } catch (Exception ex) {
            Logger.logError("failed to getEditTextView" + ex.getMessage());
        }
        return editText;
    }

    /**
     * Example: promotion 7, CTA 3, type "text" gives key "survey_7_3_text"; a later value for the
     * same field overwrites it.
     */
    private void storeSurveyAnswer(long ctaId, String value, String type) {
        if (surveyAnswers == null) {
            surveyAnswers = new HashMap<String, Object>();
        }
        surveyAnswers.put(String.format("survey_%d_%d_%s", promotionObject.getPromotionId(), ctaId, type), value);
    }

    @Override
    public void addCtaHost(CtaHost host) {
        if (enabledViews == null) {
            enabledViews = new ArrayList<>();
        }
        enabledViews.add(new WeakReference<CtaHost>(host));
        setEnabledAll(allCtasDone());
    }


    @Override
    public void addFormField(FormField field) {
        field.setListener(this);
        if (ctaStates == null) {
            ctaStates = new HashMap<>();
        }
        ctaStates.put(field.getCtaId(), field.isValid());
        if (!field.isValid()) {
            setEnabledAll(false);
        }
        if (field instanceof EditText) {
            KeyboardWatcher.addListener(new WeakReference<Activity>(EventManager.getInstance().getCurrentActivity()), this);
        }
    }

    @Override
    public void onFormFieldChanged(FormField field) {
        // The answer is stored on every change, even while the field is invalid.
        storeSurveyAnswer(field.getCtaId(), field.getValue(), field.getType());
        if (ctaStates != null) {
            ctaStates.put(field.getCtaId(), field.isValid());
            setEnabledAll(allCtasDone());
        }

    }

    private void setEnabledAll(boolean enabled) {
        if (enabledViews != null) {
            for (WeakReference<CtaHost> view : enabledViews) {
                if (view.get() != null) {
                    view.get().setIsEnabled(enabled);
                }
            }
        }
    }

    /**
     * True when no fields are registered or every recorded field is valid.
     */
    private boolean allCtasDone() {
        if (ctaStates != null) {
            for (Long key : ctaStates.keySet()) {
                if (!ctaStates.get(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onCtaClicked(CtaButton button) {
        // Answers become user attributes only for submit CTAs outside interactive mode; the click
        // is forwarded either way.
        if (button.getCta().startsWith("abbi://submit") && !StateManager.getInstance().isInteractive()) {
            if (surveyAnswers != null && !surveyAnswers.isEmpty()) {
                ABBI.setUserAttributes(surveyAnswers);
            }
        }
        if(listener!= null) listener.onCtaClicked(button.getCtaId(), button.getCta(), promotionObject.getPromotionId());
    }

    @Override
    public void onOptionSelected(int i, Integer value, int total) {
        if(listener!= null) listener.onOptionSelected(i, value, total);
    }

    @Override
    public void onCtaClicked(long ctaId, String context, long promotionId) {
        if(listener!= null) listener.onCtaClicked(ctaId, context, promotionId);
    }

    @Override
    public void onOptionDeselected(int i, Integer value, int total) {
        if(listener!= null) listener.onOptionDeselected(i, value, total);
    }

    @Override
    public void onKeyboardToggled(boolean isOpen) {
        try {
            if (isOpen) {
                Rect rect = new Rect();
                EditText editText = findFocusedEditText(this);
                if (editText != null) {
                    editText.getGlobalVisibleRect(rect);
                    if (rect.bottom > ViewUtils.getScreenSize().y - KeyboardWatcher.getKeyboardHeight()) {
                        scrollOffset = rect.bottom - (ViewUtils.getScreenSize().y - KeyboardWatcher.getKeyboardHeight());
                        animate().y(getY() - scrollOffset)
                                .setDuration(200)
                                .start();
                    }
                }
            } else {
                setY(getY() + scrollOffset);
                scrollOffset = 0;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }
}
