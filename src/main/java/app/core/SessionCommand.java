/*
 * Identifies a session command either by a nonzero predefined code or by a custom action string
 * with code 0. Equality and hashing use only the code and the action, so two commands that differ
 * only in extras are equal. The static lists hold the predefined codes, and the field keys are the
 * base-36 strings "0", "1" and "2".
 */
package app.core;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Objects;

public final class SessionCommand {
    public static final ImmutableArrayList BASE_COMMAND_CODES = ImmutableList.single(40010);
    public static final ImmutableArrayList EXTRA_COMMAND_CODES;
    public static final String FIELD_COMMAND_CODE;
    public static final String FIELD_CUSTOM_ACTION;
    public static final String FIELD_EXTRAS;
    public final int commandCode;
    public final String customAction;
    public final Bundle extras;

    static {
        Object[] commandCodes = {50000, 50001, 50002, 50003, 50004, 50005, 50006};
        // Checks all seven boxed codes before they go into the immutable list.
        MediaHelper.checkElementsNotNull(7, commandCodes);
        EXTRA_COMMAND_CODES = ImmutableList.fromArray(7, commandCodes);
        String prefix = Constants.PREFIX;
        FIELD_COMMAND_CODE = Integer.toString(0, 36);
        FIELD_CUSTOM_ACTION = Integer.toString(1, 36);
        FIELD_EXTRAS = Integer.toString(2, 36);
    }

    public SessionCommand(String action, Bundle extras) {
        this.commandCode = 0;
        Objects.requireNonNull(action);
        this.customAction = action;
        // The Bundle copy constructor keeps later changes to the caller's bundle out of this
        // command.
        this.extras = new Bundle((Bundle) Objects.requireNonNull(extras));
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof SessionCommand)) {
            return false;
        }
        SessionCommand sessionCommand = (SessionCommand) obj;
        return this.commandCode == sessionCommand.commandCode && TextUtils.equals(this.customAction, sessionCommand.customAction);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.customAction, Integer.valueOf(this.commandCode));
    }

    public SessionCommand(int commandCode) {
        // Code 0 is reserved for custom actions, so it is rejected here.
        Preconditions.checkRequirement("commandCode shouldn't be COMMAND_CODE_CUSTOM", commandCode != 0);
        this.commandCode = commandCode;
        this.customAction = "";
        this.extras = Bundle.EMPTY;
    }
}
