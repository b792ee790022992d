package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Stand-in for Glide's module type under the shortened name that GlideConfiguration implements:
 * a(builder) is applyOptions of the real Glide 3 GlideModule.
 */
public interface a extends GlideModule {
    void a(GlideBuilder builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        a(builder);
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
