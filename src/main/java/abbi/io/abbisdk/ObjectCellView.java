/*
 * A fixed-size, clickable cell that holds the ArrowObject set by the adapter and passes every tap
 * to the shared step listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class ObjectCellView extends RelativeLayout implements View.OnClickListener {

    private ArrowObject currentObject;
    private StepView.OnStepClickListener listener;

    public ObjectCellView(Context context, StepView.OnStepClickListener l) {
        super(context);

        this.listener = l;
        setLayoutParams(new RelativeLayout.LayoutParams(ViewUtils.scale(136), ViewUtils.scale(96)));
        setOnClickListener(this);
        // The view starts fully transparent and stays invisible until its alpha is changed.
        setAlpha(0.f);
    }

    public ArrowObject getCurrentObject() {
        return currentObject;
    }

    @Override
    public void onClick(View view) {
        if(listener != null) {
            // The listener is handed null, not currentObject.
            listener.onStepClick(null);
        }
    }

    public void setCurrentObject(ArrowObject object) {
        this.currentObject = object;
    }
}
