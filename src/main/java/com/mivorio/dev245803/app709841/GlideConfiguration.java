package com.mivorio.dev245803.app709841;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 stores four bytes per pixel, which keeps alpha and full colour depth.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}
}
