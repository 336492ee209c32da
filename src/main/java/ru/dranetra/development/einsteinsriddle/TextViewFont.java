/*
 * A text view that takes its typeface asset name and its text size from Settings when constructed.
 * updateFont and updateFontSize can be called again later to re-read the current settings.
 */
package ru.dranetra.development.einsteinsriddle;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewFont extends AppCompatTextView {

	public TextViewFont(Context context) {
		super(context);
		updateFont(context);
		updateFontSize(context);
	}

	public TextViewFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateFont(context);
		updateFontSize(context);
	}

	public TextViewFont(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		updateFont(context);
		updateFontSize(context);
	}

	public void updateFontSize(Context context) {
		float size = Settings.getFontSize(context);
		// setTextSize(float) treats the value as scaled pixels (sp).
		setTextSize(size);
	}

	public void updateFont(Context context) {
		String font = Settings.getFont(context);
		setFont(context, font);
	}

	public void setFont(Context context, String fontAssetName) {
		// Loads a new Typeface from the app's assets each time it is called.
		Typeface typeFace = Typeface.createFromAsset(context.getAssets(),
				fontAssetName);
		setTypeface(typeFace);
	}
}
