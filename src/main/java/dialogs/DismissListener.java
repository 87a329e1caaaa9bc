package dialogs;

/**
 * Callback receiving the type code that showSettingsDialog hands back when its dialog is
 * cancelled.
 */
public interface DismissListener {
    void onDismissed(int type);
}
