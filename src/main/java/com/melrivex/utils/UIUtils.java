/*
 * Static helpers that show or hide the soft keyboard through the system InputMethodManager.
 */
package com.melrivex.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UIUtils {

	public static void showKeyboard(Context ctx){
		InputMethodManager imm = (InputMethodManager)ctx.getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		// This toggles the keyboard, so a keyboard already shown may be hidden.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	public static void hideKeyboard(Context ctx, EditText input){
		InputMethodManager imm = (InputMethodManager)ctx.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// The EditText supplies the window token, so it must be attached to a window.
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
	
}
