package tv.gallelin.ott.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The PIN field. Its text is a pattern such as "_\u00A0_\u00A0_\u00A0_"; the spaces in it are
 * drawn wider. Only the drawing changes: getText().toString() is always the text last set.
 */
public class LetterSpacingTextView extends AppCompatTextView {

    // In tenths of a space's own width, added to every space: 15 draws spaces 2.5 times as wide
    private float spacing;

    /**
     * The super constructor already calls setText, while spacing is still 0, so the initial text
     * shows unwidened.
     */
    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setLetterSpacing(float letterSpacing) {
        // Stored before the text is rebuilt, so the rebuilt text uses the new width. The
        // framework's own letter spacing is not applied.
        spacing = letterSpacing;
        setText(getText());
    }

    /**
     * Shows a copy of the text with the same characters, its spaces widened by ScaleXSpan. The
     * copy is rebuilt from the plain characters, so setting the shown text again changes nothing.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // A null text shows as empty. toString drops any spans on the input, so earlier widening
        // is never stacked.
        SpannableString display = new SpannableString(text == null ? "" : text.toString());
        for (int i = 0; i < display.length(); i++) {
            // isSpaceChar counts no-break spaces as well as plain ones.
            if (Character.isSpaceChar(display.charAt(i))) {
                // A spacing of 0 keeps spaces at their own width; a negative one narrows them.
                display.setSpan(new ScaleXSpan(1 + spacing / 10), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(display, BufferType.SPANNABLE);
    }
}
