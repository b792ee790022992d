/*
 * Abstract dashboard base for list screens that must handle item clicks.
 */
package com.mivorio.dev245803.app709841;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
