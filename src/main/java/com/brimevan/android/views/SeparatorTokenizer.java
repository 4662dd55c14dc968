/*
 * Tokenizer for MultiAutoCompleteTextView that splits text at any configured separator character.
 * The default is a comma. findTokenEnd scans forward to the next separator. findTokenStart scans
 * back to the previous one and skips leading spaces. terminateToken appends a separator and a
 * space unless the token already ends with a separator.
 */
package com.brimevan.android.views;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

public class SeparatorTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    ArrayList<Character> separators;

	SeparatorTokenizer() {
		separators = new ArrayList<Character>(1);
        separators.add(',');
	}

    /**
     * terminateToken reads separators.get(0), so at least one separator is needed.
     */
    SeparatorTokenizer(char[] separators) {
		this.separators = new ArrayList<Character>( separators.length );
		for ( char ch : separators ) {
			this.separators.add( ch );
		}
	}

	@Override
    public int findTokenEnd(CharSequence charSequence, int cursor) {
        int i = cursor;
        int len = charSequence.length();
        while (i < len) {
            if (separators.contains(charSequence.charAt(i))) {
                return i;
            } else {
                i++;
            }
        }
        return len;
	}

	@Override
    public int findTokenStart(CharSequence charSequence, int cursor) {
        int end_r = 0;
        int i = cursor;
        while (i > 0 && !separators.contains(charSequence.charAt(i - 1))) {
            i--;
        }
        while (i < cursor && charSequence.charAt(i) == ' ') {
            i++;
        }
        end_r = i;
        return end_r;
	}

	@Override
	public CharSequence terminateToken(CharSequence charSequence) {
        // Trailing spaces are ignored when checking whether the token already ends with a
        // separator.
        int i = charSequence.length();
        while (i > 0 && charSequence.charAt(i - 1) == ' ') {
            i--;
        }
        if (i > 0 && separators.contains(charSequence.charAt(i - 1))) {
            return charSequence;
        } else {
            // a leading space separator is skipped in favour of the next one
            final String separator = separators.size() <= 1
                    ? separators.get(0) + " "
                    : (separators.get(0) == ' ' ? separators.get(1) + " " : separators.get(0) + " ");
            // For example, with separators {' ', ';'} the appended text is "; ". For Spanned input
            // the spans are copied onto the new string so styling is kept.
            if (charSequence instanceof Spanned) {
                SpannableString sp = new SpannableString(charSequence + separator);
                TextUtils.copySpansFrom((Spanned) charSequence, 0, charSequence.length(), Object.class, sp, 0);
                return sp;
            } else {
                return charSequence + separator;
            }

        }
	}
}
