/*
 * Abstract base for list screens that must handle list item clicks.
 */
package com.mivorio.dev245803.app709841;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
