package shared;

/** The PlayerView resize behaviour chosen for an aspect mode. */
public final class ResizeSpec {
    public final ResizeModeType type;

    public ResizeSpec(ResizeModeType type) {
        this.type = type;
    }
}
