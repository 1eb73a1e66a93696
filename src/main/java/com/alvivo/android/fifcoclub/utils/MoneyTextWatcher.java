package com.alvivo.android.fifcoclub.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats an amount of colones while it is typed: "12500" shows as "₡ 12 500". The grouping is a
 * space, which a reader that keeps only digits, dots and commas drops, so the amount parses back
 * whole in any locale.
 */
public class MoneyTextWatcher implements TextWatcher {

	private final WeakReference<EditText> field;

	public MoneyTextWatcher(EditText editText) {
		field = new WeakReference<>(editText);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable editable) {
		EditText editText = field.get();
		if (editText == null) return;
		String digits = editable.toString().replaceAll("[^\\d]", "");
		String formatted = digits.isEmpty() ? "" : "₡ " + format(new BigInteger(digits));
		if (!formatted.equals(editable.toString())) {
			editText.removeTextChangedListener(this);
			editText.setText(formatted);
			editText.setSelection(formatted.length());
			editText.addTextChangedListener(this);
		}
	}

	private static String format(BigInteger amount) {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
		symbols.setGroupingSeparator(' ');
		return new DecimalFormat("#,##0", symbols).format(amount);
	}
}
