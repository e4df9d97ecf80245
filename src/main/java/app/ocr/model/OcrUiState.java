/*
 * Holds an immutable snapshot of the OCR screen: loading and image flags, file name, recognized
 * text and its lines, run duration, detected rotation, scan settings, and optional edited text and
 * words with a flag choosing them. Each change builds a new instance from the previous one's
 * fields, and value equality lets two snapshots with the same contents compare equal.
 */
package app.ocr.model;

import java.util.List;
import java.util.Objects;

public final class OcrUiState {
    public final boolean loading;
    public final boolean hasImage;
    public final String fileName;
    /**
     * recognizedText and blocks are dereferenced directly in equals and hashCode, so both must be
     * non-null; the other object fields may be null.
     */
    public final String recognizedText;
    public final List blocks;
    public final Long durationMs;
    /**
     * rotation may be null when a run detected none.
     */
    public final Integer rotation;
    public final ScanSettings settings;
    public final String editedText;
    public final List words;
    /**
     * Selects editedText and words over recognizedText and blocks wherever both are available.
     */
    public final boolean useEdited;

    public OcrUiState(boolean loading, boolean hasImage, String fileName, String recognizedText, List blocks,
                      Long durationMs, Integer rotation, ScanSettings settings, String editedText,
                      List words, boolean useEdited) {
        this.loading = loading;
        this.hasImage = hasImage;
        this.fileName = fileName;
        this.recognizedText = recognizedText;
        this.blocks = blocks;
        this.durationMs = durationMs;
        this.rotation = rotation;
        this.settings = settings;
        this.editedText = editedText;
        this.words = words;
        this.useEdited = useEdited;
    }

    // Override the equals method for value comparison
    @Override
    public final boolean equals(Object obj) {
        // A null argument fails the instanceof test and returns false.
        if (!(obj instanceof OcrUiState)) return false;
        OcrUiState other = (OcrUiState) obj;
        return this.loading == other.loading &&
                this.hasImage == other.hasImage &&
                this.useEdited == other.useEdited &&
                Objects.equals(this.fileName, other.fileName) &&
                this.recognizedText.equals(other.recognizedText) &&
                this.blocks.equals(other.blocks) &&
                Objects.equals(this.durationMs, other.durationMs) &&
                Objects.equals(this.rotation, other.rotation) &&
                Objects.equals(this.settings, other.settings) &&
                Objects.equals(this.editedText, other.editedText) &&
                Objects.equals(this.words, other.words);
    }

    // Override the hashCode method
    @Override
    public final int hashCode() {
        // Combines the same eleven fields as equals, so equal snapshots hash equally.
        int result = Boolean.hashCode(loading);
        result = 31 * result + Boolean.hashCode(hasImage);
        result = 31 * result + Boolean.hashCode(useEdited);
        result = 31 * result + Objects.hashCode(fileName);
        result = 31 * result + recognizedText.hashCode();
        result = 31 * result + blocks.hashCode();
        result = 31 * result + Objects.hashCode(durationMs);
        result = 31 * result + Objects.hashCode(rotation);
        result = 31 * result + Objects.hashCode(settings);
        result = 31 * result + Objects.hashCode(editedText);
        result = 31 * result + Objects.hashCode(words);
        return result;
    }

    // Override the toString method
    @Override
    public final String toString() {
        Object[] values = {loading, hasImage, fileName, recognizedText, blocks, durationMs, rotation, settings,
                editedText, words, useEdited};
        // The labels a to k are matched to values by position, so both arrays must list the fields
        // in the same order.
        String names = "a;b;c;d;e;f;g;h;i;j;k";
        String[] fieldNames = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(OcrUiState.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < fieldNames.length; i++) {
            builder.append(fieldNames[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != fieldNames.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
