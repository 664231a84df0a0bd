/*
 * Contract with two callbacks, onStart and onStop, for implementers.
 */
package abbi.io.abbisdk;

public interface Lifecycle {
    void onStart();
    void onStop();
}
