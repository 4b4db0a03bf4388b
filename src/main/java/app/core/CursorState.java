/*
 * Immutable cursor snapshot holding visibility and an x, y position, compared and hashed by value
 * over all three fields.
 */
package app.core;

public final class CursorState {
	/**
	 * Whether the cursor is shown
	 */
	public final boolean visible;


	/**
	 * X coordinate of the cursor
	 */
	public final int x;

	/**
	 * Y coordinate of the cursor
	 */
	public final int y;

	public CursorState(boolean visible, int x, int y) {
		this.visible = visible;
		this.x = x;
		this.y = y;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof CursorState)) return false;

		CursorState that = (CursorState) other;
		return this.visible == that.visible && this.x == that.x && this.y == that.y;
	}

	@Override
	public final int hashCode() {
		// Starts from 1231 or 1237 for the flag and folds in x then y with multiplier 31; visible
		// at (2, 3) gives 1183056.
		int result = this.visible ? 1231 : 1237;
		result = result * 31 + this.x;
		result = result * 31 + this.y;
		return result;
	}

	@Override
	public final String toString() {
		return "CursorState(visible=" + this.visible + ", x=" + this.x + ", y=" + this.y + ")";
	}
}
