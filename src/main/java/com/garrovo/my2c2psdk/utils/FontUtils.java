/*
 * Gives the SDK's views the platform sans-serif typeface in regular or bold. The two typefaces are
 * created on first use and cached in a static array. overrideFonts walks a view tree recursively
 * and resets each TextView's typeface, choosing bold for text that is already bold.
 */
package com.garrovo.my2c2psdk.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//Fonts of the SDK's screens; the platform's sans-serif family, no font file is bundled

public class FontUtils {

	private static Typeface[] typefaces;

	//Load the typefaces once: index 0 regular, 1 bold
	public static void init(Context context) {
		if (typefaces == null) {
			typefaces = new Typeface[] {
					Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL),
					Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
			};
		}
	}

	public static Typeface getTypeFace(Context context, int index) {
		init(context);
		// Only 0 and 1 are valid indexes. Any other index throws ArrayIndexOutOfBoundsException.
		// The context takes no part in creating the typefaces.
		return typefaces[index];
	}

	//Apply the typeface to every TextView under the given view, keeping a bold style bold
	public static void overrideFonts(Context context, View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				overrideFonts(context, group.getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// A TextView with a null typeface counts as regular.
			boolean bold = textView.getTypeface() != null && textView.getTypeface().isBold();
			textView.setTypeface(getTypeFace(context, bold ? 1 : 0));
		}
	}
}
