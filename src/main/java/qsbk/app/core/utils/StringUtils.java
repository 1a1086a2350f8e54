/*
 * getLength gives the weighted length that filter uses. The CJK test covers only U+4E00 to U+9FA5,
 * so other characters, full-width punctuation included, weigh 1.
 */
package qsbk.app.core.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Text length where a Chinese character counts twice. As an InputFilter it caps a field at that
 * length, cutting what is typed or pasted to fit and toasting the given message.
 */
public class StringUtils implements InputFilter {
    private final int mMaxLength;
    private final int mMessageResId;

    public StringUtils(int maxLength, int messageResId) {
        mMaxLength = maxLength;
        mMessageResId = messageResId;
    }

    private static boolean isChinese(char c) {
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    public static int getChineseCount(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (isChinese(text.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    private static int getLength(CharSequence text) {
        if (text == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += isChinese(text.charAt(i)) ? 2 : 1;
        }
        return length;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text being replaced, from dstart to dend, goes away, so its weight is given back;
        // for example, with max 10 and field "ab中" (weight 4), replacing "b" leaves 3 and room 7.
        int kept = getLength(dest) - getLength(dest.subSequence(dstart, dend));
        int room = mMaxLength - kept;
        CharSequence input = source.subSequence(start, end);
        if (getLength(input) <= room) {
            // Returning null tells the framework to accept the input unchanged.
            return null;
        }
        ToastUtils.Short(mMessageResId);
        if (room <= 0) {
            return "";
        }
        int used = 0;
        int cut = 0;
        while (cut < input.length()) {
            // A surrogate pair is kept or dropped whole so an emoji is never split; it weighs 2,
            // as two non-CJK chars.
            int step = Character.isHighSurrogate(input.charAt(cut)) && cut + 1 < input.length() ? 2 : 1;
            int width = getLength(input.subSequence(cut, cut + step));
            if (used + width > room) {
                break;
            }
            used += width;
            cut += step;
        }
        // For example, with room 3 and input "中文a", only "中" (weight 2) is kept, since "文" would
        // bring the total to 4.
        return input.subSequence(0, cut);
    }
}
