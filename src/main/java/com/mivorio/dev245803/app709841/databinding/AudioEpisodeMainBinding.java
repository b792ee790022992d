/*
 * Captures typed references to the views of the audio episode main layout from an array whose
 * slots follow viewsWithIds, and wraps the app bar and music controls view stubs in l objects. It
 * declares no variables and observes no fields, so both a overloads return false. One dirty bit is
 * set by d, called at the end of the constructor, and cleared by c, which then calls b() on each
 * stub's b when one is present.
 */
package com.mivorio.dev245803.app709841.databinding;

import android.databinding.k;
import android.databinding.l;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev245803.app709841.R;

public final class AudioEpisodeMainBinding extends k {
    private static final k.b includes = null;
    /**
     * Maps view ids to array slots 2 to 9; slots 0 and 1 have no id entry and are read as the
     * drawer and coordinator layouts.
     */
    private static final SparseIntArray viewsWithIds;
    public final l appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    /**
     * Begins at -1, every bit set, so e reports dirty even before d narrows it to 1.
     */
    private long dirtyFlags = -1;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final l musicControlsStub;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        viewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.background_image, 2);
        viewsWithIds.put(R.id.app_bar, 3);
        viewsWithIds.put(R.id.music_controls, 4);
        viewsWithIds.put(R.id.bannerScrimStart, 5);
        viewsWithIds.put(R.id.bannerScrim, 6);
        viewsWithIds.put(R.id.bannerDivider, 7);
        viewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        viewsWithIds.put(R.id.contentAdLayout, 9);
    }

    private AudioEpisodeMainBinding(android.databinding.d bindingComponent, View view) {
        super(bindingComponent, view, 0);
        // 10 slots cover indexes 0 through 9 read below.
        Object[] os = a(bindingComponent, view, 10, includes, viewsWithIds);
        appBarStub = new l((ViewStub) os[3]);
        appBarStub.e_3 = this;
        backgroundImage = (ImageView) os[2];
        bannerAdStaticContainer = (FrameLayout) os[8];
        bannerDivider = (View) os[7];
        bannerScrim = (View) os[6];
        bannerScrimStart = (Space) os[5];
        contentAdLayout = (LinearLayout) os[9];
        drawerLayout = (DrawerLayout) os[0];
        // Tags on the drawer and coordinator layouts are cleared after capture.
        drawerLayout.setTag(null);
        coordinatorLayout = (CoordinatorLayout) os[1];
        coordinatorLayout.setTag(null);
        musicControlsStub = new l((ViewStub) os[4]);
        musicControlsStub.e_3 = this;
        b_(view);
        d();
    }

    public static AudioEpisodeMainBinding bind(View view, android.databinding.d bindingComponent) {
        // Calling equals on the literal lets a null tag fail the check instead of throwing a
        // NullPointerException.
        if (!"layout/audio_episode_main_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AudioEpisodeMainBinding(bindingComponent, view);
    }

    @Override
    public final void d() {
        synchronized (this) {
            this.dirtyFlags = 1;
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
        synchronized (this) {
            // Flags clear under the lock before the stubs are visited, so a d call during the
            // visit leaves the binding dirty again.
            this.dirtyFlags = 0;
        }
        if (this.appBarStub.b != null) {
            this.appBarStub.b.b();
        }
        if (this.musicControlsStub.b != null) {
            this.musicControlsStub.b.b();
        }
    }

    @Override
    public final boolean a(int variableId, Object variable) {
        return false;
    }

    @Override
    protected final boolean a(int i, int fieldId) {
        return false;
    }
}
