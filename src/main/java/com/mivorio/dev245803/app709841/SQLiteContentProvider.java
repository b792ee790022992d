/*
 * Abstract ContentProvider base that gives each thread its own Boolean flag for transaction state.
 */
package com.mivorio.dev245803.app709841;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
    
    public SQLiteContentProvider() {
    }
}
