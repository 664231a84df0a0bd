/*
 * Collects a title, a message, an optional view and button entries, and build turns them into an
 * AlertDialog.Builder. The builder is created for the current activity with
 * UiConstants.alertDialogTheme. Buttons are used in the order added: a third one becomes the
 * neutral button, and any beyond three are ignored. Every button listener is wrapped so that it
 * records the dialog it was clicked in, which dismiss uses. The positive button's enabled state
 * can only be applied once the dialog's views exist, so setView reapplies it after the view is
 * attached.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a power mode save dialog: a title, an optional message and view, and its buttons; the
 * first button added is the positive ("Add") one, the next the negative one. {@link #build()} gives
 * the builder to show. The "Add" button can be disabled while the name field is empty.
 */
public class DialogSpec {

    private final String title;
    private final String message;
    private View view;
    private final List<String> buttonTitles = new ArrayList<>();
    private final List<DialogInterface.OnClickListener> buttonListeners = new ArrayList<>();
    /**
     * Set only when a button is clicked, so dismiss does nothing before the first click.
     */
    private DialogInterface shownDialog;
    /**
     * Kept so that a state set before the dialog is shown can be applied once the button exists.
     */
    private boolean addDisabled;

    public DialogSpec(String title) {
        this(title, null);
    }

    public DialogSpec(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void setView(View view) {
        this.view = view;
        if (view != null) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Posting delays the lookup until the current attach pass is finished, when
                    // the dialog's button views can be found from the view's root.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            applyAddState();
                        }
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    public void addButton(String title, DialogInterface.OnClickListener listener) {
        buttonTitles.add(title);
        buttonListeners.add(listener);
    }

    public void setAddDisabled(boolean disabled) {
        addDisabled = disabled;
        // Before the dialog is shown, no button is found and only the flag is stored.
        applyAddState();
    }

    public void enableAdd() {
        setAddDisabled(false);
    }

    public void disableAdd() {
        setAddDisabled(true);
    }

    /** The dialog's positive button, once the dialog holding the view is shown. */
    private Button findAddButton() {
        if (view == null || view.getRootView() == null) {
            return null;
        }
        // button1 is the platform id of an AlertDialog's positive button, searched from the root
        // of the window that holds the view.
        View button = view.getRootView().findViewById(android.R.id.button1);
        return button instanceof Button ? (Button) button : null;
    }

    private void applyAddState() {
        Button add = findAddButton();
        if (add != null) {
            add.setEnabled(!addDisabled);
            // The disabled button is also drawn at half opacity.
            add.setAlpha(addDisabled ? 0.5f : 1f);
        }
    }

    /** Dismisses the dialog a button of this spec was clicked in. */
    public void dismiss() {
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
    }

    private DialogInterface.OnClickListener wrap(final DialogInterface.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is recorded before the caller's listener runs, so that listener can
                // already call dismiss.
                shownDialog = dialog;
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };
    }

    public AlertDialog.Builder build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EventManager.getInstance().getCurrentActivity(), UiConstants.alertDialogTheme);
        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }
        if (view != null) {
            // A view can have only one parent, so it is taken out of any earlier dialog before
            // being set again; this lets build be called more than once with the same view.
            if (view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            builder.setView(view);
        }
        // Each slot is checked against the count because fewer than three buttons may have been
        // added.
        if (buttonTitles.size() > 0) {
            builder.setPositiveButton(buttonTitles.get(0), wrap(buttonListeners.get(0)));
        }
        if (buttonTitles.size() > 1) {
            builder.setNegativeButton(buttonTitles.get(1), wrap(buttonListeners.get(1)));
        }
        if (buttonTitles.size() > 2) {
            builder.setNeutralButton(buttonTitles.get(2), wrap(buttonListeners.get(2)));
        }
        return builder;
    }
}
