package com.alvivo.android.fifcoclub.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * A button whose image is loaded from a URL by UiUtils.loadImageUrl, which shows the button's
 * progress bar, if it has one, while the image loads.
 */
public class UrlImageButton extends ImageButton {

	public String url;
	private ProgressBar progressBar;

	public UrlImageButton(Context context) {
		super(context);
	}

	public UrlImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}
}
