/*
 * Static text helpers: one builds a SpannableString styled by a single text appearance over its
 * whole length, from a string resource or a given string. Another checks for blank text, treating
 * null and whitespace-only strings alike.
 */
package com.norlanex.link.common;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

public class TextHelper {
    public static SpannableString createSpannableFromResource(Context context, int resourceId, int textStyleId) {
        String message = context.getString(resourceId);
        return createAppearanceSpan(context, message, textStyleId);
    }

    public static SpannableString createAppearanceSpan(Context context, String message, int textStyleId) {
        SpannableString spannableString = new SpannableString(message);
        spannableString.setSpan(new TextAppearanceSpan(context, textStyleId), 0, message.length(), 0);

        return spannableString;
    }

    public static boolean isBlank(String text) {
        // For example "  " counts as blank but " a " does not.
        return text == null || text.trim().isEmpty();
    }
}
