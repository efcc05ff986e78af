/*
 * A Glide module that asks Glide to prefer decoding images into 32-bit ARGB_8888 bitmaps, which
 * keep alpha and full colour, and that registers no extra components.
 */
package com.seltetra.radios.de.elsalvador;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
