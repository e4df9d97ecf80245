package app.ocr.model;

/**
 * The sizes of one recognition run: the page bitmap, the prepared bitmap that the engine read
 * (whose pixels the word boxes are in), and the scale from the first to the second. equals covers
 * all six fields.
 */
public final class ScanSettings {
    public final int sourceWidth;
    public final int sourceHeight;
    public final int preparedWidth;
    public final int preparedHeight;
    public final float scaleX;
    public final float scaleY;

    public ScanSettings(int sourceWidth, int sourceHeight, int preparedWidth, int preparedHeight, float scaleX, float scaleY) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.preparedWidth = preparedWidth;
        this.preparedHeight = preparedHeight;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    // Override the equals method for value comparison
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ScanSettings)) return false;
        ScanSettings other = (ScanSettings) obj;
        // Any field added to equals must also be added to hashCode, or equal instances could hash
        // differently.
        return this.sourceWidth == other.sourceWidth &&
                this.sourceHeight == other.sourceHeight &&
                this.preparedWidth == other.preparedWidth &&
                this.preparedHeight == other.preparedHeight &&
                this.scaleX == other.scaleX &&
                this.scaleY == other.scaleY;
    }

    // Override the hashCode method
    @Override
    public final int hashCode() {
        int result = sourceWidth;
        result = 31 * result + sourceHeight;
        result = 31 * result + preparedWidth;
        result = 31 * result + preparedHeight;
        result = 29791 * result + Float.hashCode(scaleX);
        result = 31 * result + Float.hashCode(scaleY);
        return result;
    }

    // Override the toString method
    @Override
    public final String toString() {
        Object[] values = {sourceWidth, sourceHeight, preparedWidth, preparedHeight, scaleX, scaleY};
        String names = "a;b;c;d;e;f";
        // Labels the fields a to f in declaration order, for example "ScanSettings[a=2480, b=3508,
        // c=1240, d=1754, e=0.5, f=0.5]". A name without a matching value would throw.
        String[] fieldNames = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(ScanSettings.class.getSimpleName());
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
