package com.squareup.a;

/**
 * Stand-in for a leak watcher under the shortened name that the application names; a.a is its
 * disabled instance, which watches nothing.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
