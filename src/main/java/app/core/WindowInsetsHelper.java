/*
 * Builds an InsetsCompat from a platform WindowInsets that starts out empty and whose system
 * window insets are then replaced by applyInsets. The starting instance comes from reflection:
 * first by copying the static CONSUMED field, then by calling a Rect constructor with an empty
 * Rect, and the result of each lookup is cached in static fields. build wraps the current insets
 * and attaches the record given to setInsetsListener.
 */
package app.core;

import android.graphics.Rect;
import android.view.WindowInsets;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * {@link InsetsBuilderBase} の実装です。
 *
 * <p>空の {@link WindowInsets} を {@code CONSUMED} フィールド、または
 *  {@code WindowInsets(Rect)} コンストラクタからリフレクションで取得して保持します。
 */
public final class WindowInsetsHelper extends InsetsBuilderBase {

    public WindowInsets insets;

    public WindowInsetsHelper() {
        insets = obtainWindowInsets();
    }

    private static WindowInsets obtainWindowInsets() {
        // The done flag is set even when the lookup throws, so a missing field is not searched for
        // again, and a null sConsumedField falls through to the constructor path.
        if (!sConsumedLookupDone) {
            try {
                sConsumedField = WindowInsets.class.getDeclaredField("CONSUMED");
            } catch (ReflectiveOperationException ignored) {
            }
            sConsumedLookupDone = true;
        }
        if (sConsumedField != null) {
            try {
                WindowInsets consumed = (WindowInsets) sConsumedField.get(null);
                if (consumed != null) {
                    return new WindowInsets(consumed);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (!sConstructorLookupDone) {
            try {
                sConsumedConstructor = WindowInsets.class.getConstructor(Rect.class);
            } catch (ReflectiveOperationException ignored) {
            }
            sConstructorLookupDone = true;
        }
        if (sConsumedConstructor != null) {
            try {
                return (WindowInsets) sConsumedConstructor.newInstance(new Rect());
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // When both paths fail, insets stays null, so applyInsets does nothing and build passes
        // null to InsetsCompat.wrap.
        return null;
    }

    /**
     * 現在のインセットから {@link InsetsCompat} インスタンスを生成して返します。
     */
    @Override
    public InsetsCompat build() {
        // flush is called before insets is read, so whatever InsetsBuilderBase does there happens
        // before the wrap.
        flush();
        InsetsCompat compat = InsetsCompat.wrap(insets, null);
        InsetsCompatImpl impl = compat.impl;
        impl.setRootView(null);
        impl.setInsetsRecord(mRecord);

        return compat;
    }

    public static Field sConsumedField;
    public static boolean sConsumedLookupDone;
    public static Constructor sConsumedConstructor;
    public static boolean sConstructorLookupDone;

    public InsetsRecord mRecord = null;

    /**
     * {@link InsetsRecord} インスタンスを設定する。
     */
    @Override
    public void setInsetsListener(InsetsRecord record) {
        this.mRecord = record;
    }

    /**
     * システムウィンドウインセットを {@link InsetsRecord} の左、上、右、下の値で
     * 置き換えるメソッドです。
     */
    @Override
    public void applyInsets(InsetsRecord inset) {
        if (insets != null) {
            insets = insets.replaceSystemWindowInsets(
                    inset.left,
                    inset.top,
                    inset.right,
                    inset.bottom);
        }
    }
}
