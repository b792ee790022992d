/*
 * Binding whose only captured view is a LinearLayout container; a reports true for seven variable
 * ids and dispatches changes from three observed fields to handlers that each set their own dirty
 * bit. Local fields 0, 1 and 2 set bits 1, 2 and 4 when the inner field id is 0, d sets bit 128,
 * and c clears every bit.
 */
package com.mivorio.dev245803.app709841.databinding;

import android.databinding.k;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

public final class DataDummyBinding extends k {
    private static final k.b includes = null;
    private static final SparseIntArray viewsWithIds = null;
    public final LinearLayout container;
    private long dirtyFlags = -1;

    private DataDummyBinding(android.databinding.d bindingComponent, View view) {
        // 3 is the same count as the local field ids 0 to 2 that a dispatches.
        super(bindingComponent, view, 3);
        // One slot is requested, and slot 0 becomes the container.
        this.container = (LinearLayout) a(bindingComponent, view, 1, includes, viewsWithIds)[0];
        this.container.setTag(null);
        b_(view);
        d();
    }

    public static DataDummyBinding bind(View view, android.databinding.d bindingComponent) {
        // A null or mismatched tag skips this branch and reaches the RuntimeException.
        if ("layout/data_dummy_0".equals(view.getTag())) {
            return new DataDummyBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    @Override
    public final void d() {
        synchronized (this) {
            // 128 is bit 7, which no field handler uses; field bits are 1, 2 and 4.
            this.dirtyFlags = 128;
        }
        g();
    }

    @Override
    public final boolean e() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected final void c() {
        // Clears every bit without touching any view.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public final boolean a(int variableId, Object variable) {
        // Returns true for the seven listed ids and false for any other; the variable itself is
        // not read.
        switch (variableId) {
            case 18:
            case 23:
            case 25:
            case 37:
            case 46:
            case 47:
            case 49:
                return true;
            default:
                return false;
        }
    }

    private boolean onFieldZeroChanged(int localFieldId) {
        switch (localFieldId) {
            case 0:
                synchronized (this) {
                    // OR keeps bits already set, so flags of 4 become 5.
                    this.dirtyFlags |= 1;
                }
                return true;
            default:
                return false;
        }
    }

    private boolean onFieldOneChanged(int localFieldId) {
        switch (localFieldId) {
            case 0:
                synchronized (this) {
                    this.dirtyFlags |= 2;
                }
                return true;
            default:
                return false;
        }
    }

    private boolean onFieldTwoChanged(int localFieldId) {
        switch (localFieldId) {
            case 0:
                synchronized (this) {
                    this.dirtyFlags |= 4;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected final boolean a(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onFieldZeroChanged(fieldId);
            case 1:
                return onFieldOneChanged(fieldId);
            case 2:
                return onFieldTwoChanged(fieldId);
            default:
                return false;
        }
    }
}
