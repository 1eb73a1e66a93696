package com.alvivo.android.fifcoclub.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.ui.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders server content into a ScrollView. Content is a JSON array of blocks
 * {"TIPO": "TITULO" | "TEXTO" | "IMAGEN", "CONTENIDO": text or image URL}, as in a contest's
 * POLITICA and TIPS; attachments are objects with a "URL".
 */
public class JsonContentScrollView {

	private final Activity activity;
	private final ScrollView scrollView;
	private final ImageCache imageCache;

	public JsonContentScrollView(Activity activity, ScrollView scrollView, ImageCache imageCache) {
		this.activity = activity;
		this.scrollView = scrollView;
		this.imageCache = imageCache;
	}

	public void loadContent(JSONArray content) throws JSONException {
		LinearLayout layout = newLayout();
		for (int i = 0; i < content.length(); i++) {
			JSONObject block = content.getJSONObject(i);
			String tipo = block.optString("TIPO");
			if (tipo.equals("IMAGEN")) {
				layout.addView(image(block.getString("CONTENIDO")));
			} else {
				TextView text = new TextView(activity);
				text.setText(block.getString("CONTENIDO"));
				text.setPadding(0, 8, 0, 8);
				if (tipo.equals("TITULO")) {
					text.setTypeface(Typeface.DEFAULT_BOLD);
					text.setTextSize(20);
				}
				layout.addView(text);
			}
		}
	}

	/** Each attachment's image; an attachment without a URL is left out. */
	public void loadImages(JSONArray attachments) {
		LinearLayout layout = newLayout();
		for (int i = 0; i < attachments.length(); i++) {
			JSONObject attachment = attachments.optJSONObject(i);
			if (attachment != null && attachment.has("URL")) {
				layout.addView(image(attachment.optString("URL")));
			}
		}
	}

	private LinearLayout newLayout() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 16, 24, 16);
		scrollView.removeAllViews();
		scrollView.addView(layout);
		return layout;
	}

	private View image(String url) {
		UrlImageView image = new UrlImageView(activity);
		image.setAdjustViewBounds(true);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.url = url;
		UiUtils.loadImageUrl(imageCache, image, url);
		return image;
	}
}
