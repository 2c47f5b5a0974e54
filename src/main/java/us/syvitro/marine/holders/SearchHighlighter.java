package us.syvitro.marine.holders;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import us.syvitro.util.AppSettings;

public final class SearchHighlighter {

    private final int highlightColor;
    private ForegroundColorSpan highlightSpan;

    /**
     * No instant reference is kept to the textview or to keywords.
     * This is so to prevent memory leaks.
     *
     * @param context context used to read the highlight color.
     */
    public SearchHighlighter(Context context) {
        highlightColor = AppSettings.getInstance(context).getThemeColor(false);
    }

    /**
     * Colors the first word-start match of keywords in the title. Otherwise the title is set
     * unchanged.
     */
    public void highlightMatch(TextView view, String title, char[] keywords) {
        if (view == null) {
            return;
        }
        CharSequence newTitle = title;
        int index = getIndexOf(title, keywords);
        if (index != -1) {
            // One span is created lazily and reused for later titles.
            if (highlightSpan == null) {
                highlightSpan = new ForegroundColorSpan(highlightColor);
            }
            SpannableString str = new SpannableString(title);
            str.setSpan(highlightSpan, index, index + keywords.length, 0);
            newTitle = str;
        }
        view.setText(newTitle);
    }

    /**
     * Returns the index of the first word start where the title matches keywords, or -1. Only
     * title characters are uppercased, so keywords must already be uppercase. For "The Best Of"
     * and "BE" the result is 4; "ES" gives -1 because it matches only inside a word.
     */
    private int getIndexOf(String title, char[] keywords) {
        if (TextUtils.isEmpty(title) || keywords == null) {
            return -1;
        }
        int inputLength = title.length();
        int keywordsLength = keywords.length;
        if (keywordsLength == 0 || inputLength < keywordsLength) {
            return -1;
        }
        for (int i = 0; i < inputLength; i++) {
            // Skip to the start of the next word.
            // This is an actual word checker not a character one.
            while (i < inputLength && !Character.isLetterOrDigit(title.charAt(i))) {
                i++;
            }
            // Stop if the keywords can't even fit here
            if (i + keywordsLength > inputLength) {
                return -1;
            }
            // We enter word checking mode
            // And start checking character
            int j;
            for (j = 0; j < keywordsLength; j++) {
                if (Character.toUpperCase(title.charAt(i + j)) != keywords[j]) {
                    break;
                }
            }

            // The keywords match at the start of this word
            if (j == keywordsLength) {
                return i;
            }

            // Now we skip the word
            while (i < inputLength && Character.isLetterOrDigit(title.charAt(i))) {
                i++;
            }
        }
        return -1;
    }

}
