package core;

/**
 * What a settings switch shows: whether it is checked and whether it can be changed.
 */
public final class ToggleState {
    public final boolean checked;
    public final boolean enabled;

    public ToggleState(boolean checked, boolean enabled) {
        this.checked = checked;
        this.enabled = enabled;
    }
}
