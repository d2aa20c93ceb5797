/*
 * Hides the soft keyboard when the enter key is pressed in an EditText or when it loses focus, and
 * puts the cursor at the end when it gains focus. The two-argument use lets a subclass that
 * overrides onEnterPressed be attached.
 */
package au.com.bravarel.cellar.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class KeyboardClearer implements TextView.OnEditorActionListener, View.OnFocusChangeListener {
	protected final EditText tv;

	public static KeyboardClearer use(EditText tv) {
		return use(new KeyboardClearer(tv), tv);
	}

	public static KeyboardClearer use(KeyboardClearer clearer, EditText tv) {
		tv.setOnEditorActionListener(clearer);
		tv.setOnFocusChangeListener(clearer);
		return clearer;
	}

	public KeyboardClearer(EditText tv) {
		this.tv = tv;
	}

	public void hideKeyboard() {
		((InputMethodManager) tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(tv.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Editor actions that arrive without a KeyEvent do not call onEnterPressed.
		if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { // The enter key was pressed
			onEnterPressed();
		}
		// Returning false leaves the editor action to the default handling as well.
		return false;
	}

	public void onEnterPressed() {
		hideKeyboard();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			tv.setSelection(tv.getText().length());
		} else { // We've lost focus
			hideKeyboard();
		}
	}
}
