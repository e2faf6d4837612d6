/*
 * Shrinks the °C and °F units in a TextView's text to half-size superscript. formatDegrees copies
 * the view's text into the shared builder, marks each unit match with spans and puts the builder
 * back as the view's text.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DegreeSpanFormatter {
    /**
     * In "25°C" the match covers only "°C", at offsets 2 to 4. The trailing \b needs the unit
     * letter to be followed by a non-word character or the end of the text.
     */
    private static final Pattern DEGREE_PATTERN =
            Pattern.compile("(?<=\\b\\d{0,10})(°C|°F)(?=\\b)");

    private final SpannableStringBuilder builder;

    public DegreeSpanFormatter(SpannableStringBuilder builder) {
        this.builder = builder;
    }

    private void applySuperscript(int start, int end) {
        SuperscriptSpan superscriptSpan = new SuperscriptSpan();
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.5f); // 缩小为原来的 50%

        builder.setSpan(superscriptSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(relativeSizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void formatDegrees(TextView textView) {
        CharSequence text = textView.getText();
        Matcher matcher = DEGREE_PATTERN.matcher(text);

        // The same builder serves every call, so it is cleared first. The matcher runs on the
        // original text, so its offsets stay valid for the identical copy appended here.
        builder.clear();
        builder.append(text);

        while (matcher.find()) {
            applySuperscript(matcher.start(), matcher.end());
        }

        textView.setText(builder);
    }
}
