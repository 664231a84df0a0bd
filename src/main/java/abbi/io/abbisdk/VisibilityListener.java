/*
 * Declares four no-argument void callbacks for selection approval, selection, hiding and reset.
 */
package abbi.io.abbisdk;

public interface  VisibilityListener {
    void onSelectionApproved();
    void onSelectionMade();
    void onHide();
    void onReset();
}
