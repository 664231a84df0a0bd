package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The side panel of a smart walkthrough being edited: the steps graph, and actions to save or
 * discard all edits. Tapping a step selects it, tapping it again goes to it or edits it.
 */
public class EditingPanel extends BasePanel {

    public interface EditListener extends PanelListener {
        void onDiscardEdits();

        void onSaveEdits();
    }

    public EditingPanel(@NonNull Context context, StepsPromotion promotion, @NonNull final EditListener listener) {
        super(context, promotion, listener);
        final List<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem("SAVE EDITS", ImagePaths.saveEditsIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                listener.onSaveEdits();
            }
        }));
        items.add(new ActionItem("DISCARD EDITS", ImagePaths.discardEditsIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                listener.onDiscardEdits();
            }
        }));
        actionsContainer = createActionBar(context, items);
        headerLayout.addView(actionsContainer);
    }

    /** Marks the step with the given id as the current one and scrolls to it. */
    public void selectStep(Integer stepId) {
        scrollToItem(stepId);
    }

    /** Same, after the given delay (ms), for a panel that is still being laid out. */
    public void selectStep(final int stepId, int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToItem(stepId);
            }
        }, delay);
    }

    @Override
    protected int getViewMode() {
        return 1;
    }

    @Override
    protected void onItemChanged(int cls, String name) {
        if (valueView != null && name != null) {
            valueView.setText(name);
        }
    }

    @Override
    protected ImageView createIconView(@NonNull Context context) {
        ImageView imageView = ViewUtils.createImageView(ViewUtils2.dp(1), ImagePaths.editWtIcon, null, context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor(UiConstants.mutedRoseColor));
        ViewUtils2.setBackground(imageView, shape);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return imageView;
    }

    @Override
    protected String getMainTitle() {
        return "EDITING";
    }
}
