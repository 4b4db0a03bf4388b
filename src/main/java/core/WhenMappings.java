package core;

import app.core.UpdateStatus;

/**
 * The case numbers the settings screen switches on, indexed by enum ordinal; 0 is no case.
 * $EnumSwitchMapping$4: an update is offered (1 optional, 2 required).
 */
public final class WhenMappings {
    public static final int[] $EnumSwitchMapping$4;

    static {
        int[] updateCases = new int[UpdateStatus.values().length];
        updateCases[UpdateStatus.OPTIONAL_UPDATE.ordinal()] = 1;
        updateCases[UpdateStatus.REQUIRED_UPDATE.ordinal()] = 2;
        $EnumSwitchMapping$4 = updateCases;
    }

    private WhenMappings() {
    }
}
