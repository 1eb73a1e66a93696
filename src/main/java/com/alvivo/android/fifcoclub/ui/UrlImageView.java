package com.alvivo.android.fifcoclub.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image loaded from a URL by UiUtils.loadImageUrl; url is the address it shows.
 */
public class UrlImageView extends ImageView {

	public String url;

	public UrlImageView(Context context) {
		super(context);
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
