package qsbk.app.remix.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

/**
 * Text of a comment for a TextView: emoji (characters outside the Basic Multilingual Plane) are
 * drawn at the view's text size, so they line up with the letters around them.
 */
public class TextFormatter {

    private TextFormatter() {
    }

    public static CharSequence getText(String content, float textSize) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        SpannableString text = null;
        int i = 0;
        while (i < content.length()) {
            int codePoint = content.codePointAt(i);
            int count = Character.charCount(codePoint);
            if (count > 1 && textSize > 0) {
                if (text == null) {
                    text = new SpannableString(content);
                }
                text.setSpan(new AbsoluteSizeSpan(Math.round(textSize)), i, i + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += count;
        }
        return text != null ? text : content;
    }
}
