package android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding base class under the shortened name that the generated bindings
 * extend, built on the framework's views: a(...) maps a layout's views into slots (the root
 * tagged "layout/..." is slot 0, a view tagged "binding_N" is slot N, and the id map gives the
 * rest), b_ tags the root with its binding, g() runs a rebind, b() runs pending bindings.
 */
public abstract class k {
    /** The layouts that a binding includes (none in this app). */
    public static final class b {
    }

    protected final View root;

    protected k(d bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    protected static Object[] a(d bindingComponent, View root, int numBindings, b includes,
            SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        map(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void map(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tag = view.getTag();
        int index = -1;
        if (isRoot && tag instanceof String && ((String) tag).startsWith("layout")) {
            index = 0;
        } else if (tag instanceof String && ((String) tag).startsWith("binding_")) {
            index = Integer.parseInt(((String) tag).substring("binding_".length()));
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                map(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    protected void b_(View view) {
        view.setTag(this);
    }

    protected void g() {
        b();
    }

    public void b() {
        if (e()) {
            c();
        }
    }

    public abstract void d();

    public abstract boolean e();

    protected abstract void c();

    public abstract boolean a(int variableId, Object variable);

    protected abstract boolean a(int localFieldId, int fieldId);
}
