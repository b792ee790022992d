package android.databinding;

/** Stand-in for the data-binding component type under the shortened name that the bindings take. */
public interface d {
}
