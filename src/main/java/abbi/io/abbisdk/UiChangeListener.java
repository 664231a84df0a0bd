/*
 * The single callback that LayoutChangeListener invokes when a layout pass doesn't match the
 * expected size change.
 */
package abbi.io.abbisdk;

public interface UiChangeListener {
    public void onUiChanged();
}
