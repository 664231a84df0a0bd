/*
 * Turns a delta JSON object, whose "ops" array holds inserts with optional formatting attributes,
 * into one styled SpannableStringBuilder. Each op's text is either a plain string or a mention
 * resolved through AbbiExpressionParser; buildSpannableString applies its character styles, and
 * the result is buffered in a temporary builder. When an op's text contains a newline, the
 * buffered line is flushed into the result with an optional bullet or number prefix, and that op's
 * align attribute becomes an AlignmentSpan over the line, oriented by detectTextDirection. The
 * group counter, the lastEnd line start and the buffer carry state from op to op, and the last
 * character of the result is removed at the end.
 */
package abbi.io.abbisdk;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.json.JSONArray;
import org.json.JSONObject;

class DeltaTextBuilder {

    // Returns 1 when the first strongly directional character is right-to-left, otherwise 0.
    private static int detectTextDirection(SpannableStringBuilder text) {
        try {
            for (int i = 0; i < text.length(); i++) {
                // Neutral characters such as spaces and digits match neither branch, so the scan
                // moves on. Text with no strong character, including empty text, yields 0.
                final byte b = Character.getDirectionality(text.charAt(i));
                if (b == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    return 0;
                } else if (b == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                    return 1;
                }
            }
        } catch (Exception ex) {
            Logger.logError("Failed to check string direction " + ex.getMessage());
        }
        return 0;
    }


    /**
     * Styles the text of one op. Each attribute present adds a span covering the whole string, and
     * any failure outside the font step replaces the result with an empty string.
     */
    private static SpannableString buildSpannableString(String text, JSONObject jsonObject, long promotionId, CtaButtonView.CtaListener listener) {
        SpannableString sequence = new SpannableString("");

        try {
            sequence = new SpannableString(text);
            JSONObject attributes = jsonObject.optJSONObject("attributes");
            if (attributes != null) {
                if (!attributes.optString("link").isEmpty()) {
                    // The clickable span is built over this sequence and given the link as its
                    // CTA, an id of -1 and the promotion id. The listener is set only when one is
                    // supplied.
                    ClickableSpanCta clickableSpanCta = new ClickableSpanCta(sequence);
                    clickableSpanCta.setCtaId(-1L);
                    clickableSpanCta.setCta(attributes.optString("link"));
                    clickableSpanCta.setPromotionId(promotionId);
                    if (listener != null) {
                        clickableSpanCta.setCtaListener(listener);
                    }
                }
                if (attributes.optBoolean("bold")) {
                    sequence.setSpan(new StyleSpan(Typeface.BOLD), 0, sequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributes.optBoolean("italic")) {
                    sequence.setSpan(new StyleSpan(Typeface.ITALIC), 0, sequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributes.optBoolean("underline")) {
                    sequence.setSpan(new UnderlineSpan(), 0, sequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!attributes.optString("font").isEmpty()) {

                    // Has its own try, so a font that cannot be applied is only logged while size
                    // and color are still applied.
                    try {
                        sequence.setSpan(new StyledTypefaceSpan(attributes.optString("font")), 0, sequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception ex) {
                        Logger.logError("failed to set font typeface " + ex.getMessage());
                    }
                }
                if (!attributes.optString("size").isEmpty()) {
                    // The parsed value goes straight into AbsoluteSizeSpan, whose default unit is
                    // pixels.
                    int fontSize = ViewUtils.parseDimension("fontSize", attributes.optString("size"), 1);
                    sequence.setSpan(new AbsoluteSizeSpan(fontSize), 0, sequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!attributes.optString("color").isEmpty()) {
                    // A color that ViewUtils cannot parse comes back as null and leaves the text
                    // uncoloured.
                    Integer finalColor = ViewUtils.parseColor(attributes.optString("color"), 1.0f);
                    if (finalColor != null) {
                        sequence.setSpan(new ForegroundColorSpan(finalColor), 0, sequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("Failed to buildSpannableString " + ex.getMessage());
            sequence = new SpannableString("");
        }
        return sequence;
    }

    /**
     * Returns an empty builder when "ops" is missing, and whatever has been built so far if any op
     * throws.
     */
    static SpannableStringBuilder buildSpannableFromDelta(JSONObject deltaJson, long promotionId, CtaButtonView.CtaListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableStringBuilder tempBuilder = new SpannableStringBuilder();
        try {
            JSONArray ops = deltaJson.optJSONArray("ops");
            if (ops != null) {
                // group numbers consecutive ordered list items, and lastEnd marks where the
                // current line starts in builder. tempBuilder holds the styled text of the line
                // not yet flushed.
                int group = 0;
                int lastEnd = 0;
                for (int i = 0; i < ops.length(); i++) {
                    JSONObject op = ops.getJSONObject(i);
                    JSONObject jsonObject = op.optJSONObject("insert");
                    String text = "";
                    if (jsonObject != null) {
                        JSONObject mention = jsonObject.optJSONObject("mention");
                        // An object insert without a mention contributes empty text.
                        if (mention != null) {
                            text = formatMentionText(mention.optString("id"));
                        }
                    } else {
                        text = op.optString("insert");
                    }

                    // A leading newline followed by at least two more characters closes the
                    // pending line and starts a new one with the rest, resetting numbering. For
                    // "\nabc" the buffer is flushed, "\n" is appended and "abc" is processed as
                    // the new text; a bare "\n", or "\n" plus one character, is not split here.
                    if (text.startsWith("\n") && text.length() > 2) {
                        builder.append(tempBuilder);
                        tempBuilder.clear();
                        builder.append("\n");
                        lastEnd = builder.length();
                        text = text.substring(1);
                        group = 0;
                    }

                    tempBuilder.append(buildSpannableString(text, op, promotionId, listener));
                    // Line formatting arrives on the op that carries the newline, so only such ops
                    // flush the buffer and apply list and align attributes to the line just
                    // finished.
                    if (text.contains("\n")) {
                        JSONObject attributes = op.optJSONObject("attributes");
                        if (attributes != null) {
                            if (!attributes.optString("list").isEmpty()) {
                                String bullet = "";
                                if (attributes.optString("list").equals("bullet")) {
                                    bullet = "\u2022 ";
                                    group = 0;
                                } else if (attributes.optString("list").equals("ordered")) {
                                    // Consecutive ordered items count up, so three in a row become
                                    // "1.  ", "2.  " and "3.  ". A bullet, a plain line or a
                                    // newline without attributes resets group to 0, so the next
                                    // ordered item restarts at 1.
                                    group++;
                                    bullet = group + ".  ";
                                }
                                builder.append(bullet);
                                builder.append(tempBuilder);
                            } else {
                                group = 0;
                                builder.append(tempBuilder);
                            }

                            if (!attributes.optString("align").isEmpty()) {
                                // The direction comes from the first strong character of
                                // everything built so far, not just from this line.
                                final int direction = detectTextDirection(builder);
                                switch (attributes.optString("align")) {
                                    case "center":
                                        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), lastEnd, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    // Layout alignments are relative to text direction, so for
                                    // right-to-left text "left" maps to ALIGN_OPPOSITE and "right"
                                    // maps to ALIGN_NORMAL.
                                    case "left":
                                        if (direction == 1)
                                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), lastEnd, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        else
                                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), lastEnd, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case "right":
                                        if (direction == 1)
                                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), lastEnd, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        else
                                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), lastEnd, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                }

                            }
                            // Moves the line start past the flushed line, so the next alignment
                            // span covers only the next line.
                            lastEnd = builder.length();
                            tempBuilder.clear();
                        } else {
                            builder.append(tempBuilder);
                            lastEnd = builder.length();
                            tempBuilder.clear();
                            group = 0;
                        }
                    }
                }
                // Drops the final character whatever it is; for a delta that ends with a newline
                // op, that character is the trailing newline.
                if (builder.length() > 0) {
                    builder.delete((builder.length() - 1), builder.length());
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
        return builder;
    }

    /**
     * Resolves a mention id to display text. A null or empty result becomes a single space, and a
     * value wrapped in single quotes is unwrapped, so "'abc'" becomes "abc".
     */
    private static String formatMentionText(String id) {

        String text = AbbiExpressionParser.resolveExpression(id);
        if (TextUtils.isEmpty(text)) {
            text = " ";
        } else {
            if (text.startsWith("'") && text.endsWith("'")) {
                text = text.substring(1, text.length() - 1);
            }
        }
        return text;
    }

}
