/*
 * Builds the launcher activity and checks that its list holds 11 podcast names, "Podcast 28569" to
 * "Podcast 28579", and that tapping a row starts that podcast's activity.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void launcherListsThePodcastsAndOpensTheOneTapped() {
        PodcastDashboard home = Robolectric.buildActivity(PodcastDashboard.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Podcast 28569", list.getAdapter().getItem(0));
        assertEquals("Podcast 28579", list.getAdapter().getItem(10));

        // Row 1 is the second name, so the started activity must be Podcast28570, one number past
        // Podcast28569.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev245803.app709841.Podcast28570", started.getComponent().getClassName());
    }
}
