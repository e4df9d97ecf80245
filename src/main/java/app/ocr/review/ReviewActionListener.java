/*
 * Handles taps in the OCR review dialogs: the per-block action list and the case submenu it opens.
 * Block actions (edit, merge with next, split, delete, change case, pick language) mostly take an
 * undo checkpoint on the fragment's state, then change the current OcrResult in place, push it
 * back with setResult and refresh the fragment. The case and language actions build further
 * dialogs, which are wired back to this class, to DialogShowListener and to BlockLanguageListener.
 * Blocks are located in the result list by id, so each action works on the block's current
 * position rather than on a stored index.
 */
package app.ocr.review;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.scan.ScanUtils;
import de.brirovex.makeacopy.ui.ocr.review.OcrReviewFragment;
import listeners.ChoiceListener;
import app.ocr.result.OcrResult;
import app.ocr.result.TextBlock;
import app.ocr.StringPrefixKt;

import java.util.Locale;

import de.brirovex.makeacopy.R;

public final class ReviewActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final OcrReviewFragment fragment;
    public final TextBlock block;

    public ReviewActionListener(OcrReviewFragment fragment, TextBlock block, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.block = block;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 reads which as an index into the block action list, and any other mode reads it
        // as an index into the upper, lower, title case list.
        switch (this.mode) {
            case 0: applyBlockAction(this.fragment, this.block, dialog, which);
                break;
            default: applyCase(this.block, this.fragment, dialog, which);
                break;
        }
    }

    /**
     * which picks the action: 0 edit, 1 merge with the following block, 2 split in two, 3 delete,
     * 4 open the case dialog, 5 open the language dialog.
     */
    private static final void applyBlockAction(final OcrReviewFragment fragment, final TextBlock block, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                fragment.editBlock(block);
                break;
            case 1: {
                // The checkpoint comes before every guard below, so a merge that bails out still
                // leaves an undo step.
                fragment.state.checkpoint();
                OcrResult res = fragment.state.result.getValue();
                if (res == null || res.blocks == null) break;
                int i = OcrReviewFragment.indexOfBlock(res, block.id);
                // The last block has no following block to merge with, so nothing changes.
                if (i < 0 || i + 1 >= res.blocks.size()) break;
                TextBlock next = res.blocks.get(i + 1);
                if (next == null) break;
                String firstText = block.text == null ? "" : block.text.trim();
                String nextText = next.text == null ? "" : next.text.trim();
                // A single space joins the two texts only when both are non-empty after trimming;
                // otherwise the StringPrefixKt.concat helper combines them.
                block.text = !firstText.isEmpty() && !nextText.isEmpty() ? firstText + " " + nextText : StringPrefixKt.concat(firstText, nextText);
                // Boxes are x, y, width, height, and the merged box is their union; for example
                // 0,0,10,5 and 20,2,10,5 give 0,0,30,7.
                int sx = Math.min(block.box[0], next.box[0]);
                int sy = Math.min(block.box[1], next.box[1]);
                int rx = Math.max(block.box[0] + block.box[2], next.box[0] + next.box[2]);
                int by = Math.max(block.box[1] + block.box[3], next.box[1] + next.box[3]);
                // Each block is weighted by its own area, read before the box is enlarged.
                float blockArea = Math.max(0.0F, (float) block.box[2]) * Math.max(0.0F, (float) block.box[3]);
                block.box[0] = sx;
                block.box[1] = sy;
                block.box[2] = Math.max(0, rx - sx);
                block.box[3] = Math.max(0, by - sy);
                try {
                    // The divisor is at least 1, so two zero areas give confidence 0 instead of
                    // NaN.
                    float nextArea = Math.max(0.0F, (float) next.box[2]) * Math.max(0.0F, (float) next.box[3]);
                    float areaSum = Math.max(1.0F, blockArea + nextArea);
                    // Area-weighted mean; for example confidences 0.9 over area 100 and 0.5 over
                    // area 300 give 0.6.
                    block.confidence = (block.confidence * blockArea + next.confidence * nextArea) / areaSum;
                } catch (Throwable ignored) {
                    block.confidence = (block.confidence + next.confidence) * 0.5F;
                }
                // The following block is dropped only after its box and text have been folded into
                // this one.
                res.blocks.remove(i + 1);
                fragment.state.setResult(res);
                fragment.refresh();
                break;
            }
            case 2:
                fragment.state.checkpoint();
                OcrResult sRes = fragment.state.result.getValue();
                if (sRes == null || sRes.blocks == null) break;
                int sIdx = OcrReviewFragment.indexOfBlock(sRes, block.id);
                if (sIdx < 0) break;
                String text = block.text == null ? "" : block.text;
                // Text shorter than two characters cannot form two parts, so the block is left as
                // it is.
                if (text.length() >= 2) {
                    int mid = text.length() / 2;
                    int left = text.lastIndexOf(' ', mid), right = text.indexOf(' ', mid);
                    // Splits at the last space at or before the middle, else the first space after
                    // it, else the middle itself; "hello world" has length 11 and middle 5, which
                    // is a space, so it gives "hello" and "world". A space at index 0 does not
                    // count as a left split point.
                    int split = left >= 1 ? left : right > 0 ? right : mid;
                    String firstPart = text.substring(0, split).trim(), secondPart = text.substring(split).trim();
                    // If trimming empties either part, for example text made only of spaces, the
                    // result is not changed, though the checkpoint has already been taken.
                    if (!firstPart.isEmpty() && !secondPart.isEmpty()) {
                        int[] orig = block.box;
                        int x = orig[0], y = orig[1], w = orig[2], h = orig[3];
                        int firstLength = firstPart.codePointCount(0, firstPart.length()), secondLength = secondPart.codePointCount(0, secondPart.length());
                        float frac = (float) firstLength / Math.max(1, firstLength + secondLength);
                        // Width is shared in proportion to code points; widths 100 with parts of 3
                        // and 7 code points give 30 and 70. Each part gets at least 1, so a box 1
                        // wide gives two parts 1 wide.
                        int w1 = Math.max(1, Math.round(w * frac)), w2 = Math.max(1, w - w1);
                        // Only strong directional code points count. Text that is all neutral, or
                        // a tie, keeps the left-to-right layout.
                        boolean rtlMajority = ScanUtils.INSTANCE.isRtlDominant(text);
                        TextBlock newBlock;
                        // In right-to-left text the first part is read first, so it keeps the
                        // right share of the box and the new block takes the left share at the
                        // original x.
                        if (rtlMajority) {
                            String rightPart = firstPart, leftPart = secondPart;
                            block.text = rightPart;
                            block.box[0] = x + w2; block.box[2] = w1;
                            newBlock = new TextBlock();
                            newBlock.id = OcrReviewFragment.nextBlockId(sRes);
                            newBlock.text = leftPart;
                            newBlock.box = new int[]{x, y, w2, h};
                            newBlock.confidence = block.confidence;
                            newBlock.lang = block.lang;
                            // The new block goes straight after the original in the list, so
                            // reading order stays the same in both directions.
                            sRes.blocks.add(sIdx + 1, newBlock);
                        } else {
                            block.text = firstPart;
                            block.box[2] = w1;
                            newBlock = new TextBlock();
                            newBlock.id = OcrReviewFragment.nextBlockId(sRes);
                            newBlock.text = secondPart;
                            newBlock.box = new int[]{x + w1, y, w2, h};
                            newBlock.confidence = block.confidence;
                            newBlock.lang = block.lang;
                            sRes.blocks.add(sIdx + 1, newBlock);
                        }
                        fragment.state.setResult(sRes);
                        fragment.refresh();
                    }
                }
                break;
            // Deletion also takes a checkpoint, even when the block is no longer in the result.
            case 3:
                fragment.state.checkpoint();
                OcrResult dRes = fragment.state.result.getValue();
                if (dRes == null || dRes.blocks == null) break;
                int dIdx = OcrReviewFragment.indexOfBlock(dRes, block.id);
                if (dIdx >= 0) {
                    dRes.blocks.remove(dIdx);
                    fragment.state.setResult(dRes);
                    fragment.refresh();
                }
                break;
            case 4:
                String[] caseLabels = {
                        fragment.getString(R.string.case_upper),
                        fragment.getString(R.string.case_lower),
                        fragment.getString(R.string.case_title)
                };
                // The submenu listener uses mode 1, so its item index is read as a case choice,
                // and its show listener only tints the buttons.
                AlertDialog caseDialog = new AlertDialog.Builder(fragment.requireContext())
                        .setTitle(R.string.case_dialog_title)
                        .setItems(caseLabels, new ReviewActionListener(fragment, block, 1))
                        .create();
                caseDialog.setOnShowListener(new DialogShowListener(fragment, caseDialog, 2));
                caseDialog.show();
                break;
            case 5:
                if (fragment.getContext() == null) break;
                String[] langCodes = null;
                try {
                    // The language source may fail or give an empty list; in either case the
                    // ScanUtils Tesseract list is used.
                    String[] sourceLanguages = fragment.languageSource.get().getLanguages();
                    if (sourceLanguages != null && sourceLanguages.length > 0) langCodes = sourceLanguages;
                } catch (Throwable ignored) {
                }
                if (langCodes == null) langCodes = ScanUtils.tesseractLanguages();
                String[] langLabels = new String[langCodes.length];
                for (int i = 0; i < langCodes.length; i++) {
                    String tag = "";
                    // Maps Tesseract's three-letter codes to two-letter tags for display names.
                    // The two Chinese codes get fixed English labels and skip the lookup.
                    switch (langCodes[i]) {
                        case "ara": tag = "ar"; break;
                        case "ces": tag = "cs"; break;
                        case "dan": tag = "da"; break;
                        case "deu": tag = "de"; break;
                        case "eng": tag = "en"; break;
                        case "fra": tag = "fr"; break;
                        case "hin": tag = "hi"; break;
                        case "hun": tag = "hu"; break;
                        case "ita": tag = "it"; break;
                        case "nld": tag = "nl"; break;
                        case "nor": tag = "no"; break;
                        case "pol": tag = "pl"; break;
                        case "por": tag = "pt"; break;
                        case "ron": tag = "ro"; break;
                        case "rus": tag = "ru"; break;
                        case "slk": tag = "sk"; break;
                        case "spa": tag = "es"; break;
                        case "swe": tag = "sv"; break;
                        case "tha": tag = "th"; break;
                        case "tur": tag = "tr"; break;
                        case "fas": tag = "fa"; break;
                        case "chi_sim": langLabels[i] = "Chinese (Simplified)"; continue;
                        case "chi_tra": langLabels[i] = "Chinese (Traditional)"; continue;
                    }
                    try {
                        String code = langCodes[i];
                        // An unmapped code falls back to its first two letters, and a code shorter
                        // than two letters falls back to "en".
                        tag = (tag != null && !tag.isEmpty()) ? tag : (code != null && code.length() >= 2 ? code.substring(0, 2) : "en");
                        langLabels[i] = java.util.Locale.forLanguageTag(tag).getDisplayLanguage(java.util.Locale.getDefault());
                    } catch (Throwable ignored) {
                        // If the lookup fails, the raw code is shown as the label.
                        langLabels[i] = langCodes[i];
                    }
                }
                // Marks the block's current language as checked; -1 leaves nothing checked when
                // the block has no language or it is not in the list.
                int checkedIdx = -1;
                if (block.lang != null && !block.lang.isEmpty()) {
                    for (int i = 0; i < langCodes.length; i++) {
                        if (langCodes[i].equals(block.lang)) {
                            checkedIdx = i;
                            break;
                        }
                    }
                }
                // The same one-element array goes to the choice listener and to both button
                // listeners.
                final int[] selected = {checkedIdx};
                AlertDialog dlg = new AlertDialog.Builder(fragment.requireContext())
                        .setTitle(R.string.block_language_title)
                        .setSingleChoiceItems(langLabels, checkedIdx, new ChoiceListener(4, selected))
                        .setNegativeButton(R.string.block_language_cancel, null)
                        .setNeutralButton(R.string.block_language_default, new BlockLanguageListener(fragment, selected, langCodes, block, 0))
                        .setPositiveButton(R.string.block_language_apply, new BlockLanguageListener(fragment, selected, langCodes, block, 1))
                        .create();
                // Mode 3 gives this dialog the compact button style.
                dlg.setOnShowListener(new DialogShowListener(fragment, dlg, 3));
                dlg.show();
                break;
        }
    }

    /**
     * Changes the block's text in place after a checkpoint and then refreshes, without passing the
     * result back through setResult. which is 0 upper, 1 lower, 2 title case; all of them use the
     * default locale.
     */
    private static final void applyCase(TextBlock block, OcrReviewFragment fragment, DialogInterface dialog, int which) {
        String src = block.text == null ? "" : block.text;
        fragment.state.checkpoint();
        switch (which) {
            case 0:
                block.text = src.toUpperCase(Locale.getDefault());
                break;
            case 1:
                block.text = src.toLowerCase(Locale.getDefault());
                break;
            case 2:
                String titleCase = "";
                if (!src.isEmpty()) {
                    // Words are rejoined with single spaces, so runs of whitespace and line breaks
                    // collapse; "hELLO   wORLD" becomes "Hello World". Empty pieces, such as the
                    // one left by leading whitespace, are skipped.
                    String[] words = src.toLowerCase(Locale.getDefault()).split("\\s+", -1);
                    StringBuilder sb = new StringBuilder();
                    for (String w : words) {
                        if (w.isEmpty()) continue;
                        sb.append(Character.toUpperCase(w.charAt(0)));
                        sb.append(w.length() > 1 ? w.substring(1) : "");
                        sb.append(' ');
                    }
                    titleCase = sb.toString().trim();
                }
                block.text = titleCase;
                break;
        }
        fragment.refresh();
    }
}
