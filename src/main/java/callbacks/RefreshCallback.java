/*
 * Declares a no-argument callback, onRefresh, for listeners to implement.
 */
package callbacks;

public interface RefreshCallback {
    void onRefresh();
}
