package abbi.io.abbisdk;

public interface  VisibilityListener {
    void onDismiss2();
    void onShow2();
    void onHide();
    void onReset();
}
