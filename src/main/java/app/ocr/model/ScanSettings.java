package app.ocr.model;

/**
 * Value type for scan parameters. equals covers all six fields.
 */
public final class ScanSettings {
    public final int threshold;
    public final int blockSize;
    public final int deskewAngle;
    public final int dpi;
    public final float contrast;
    public final float brightness;

    public ScanSettings(int threshold, int blockSize, int deskewAngle, int dpi, float contrast, float brightness) {
        this.threshold = threshold;
        this.blockSize = blockSize;
        this.deskewAngle = deskewAngle;
        this.dpi = dpi;
        this.contrast = contrast;
        this.brightness = brightness;
    }

    // Override the equals method for value comparison
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ScanSettings)) return false;
        ScanSettings other = (ScanSettings) obj;
        // Any field added to equals must also be added to hashCode, or equal instances could hash
        // differently.
        return this.threshold == other.threshold &&
                this.blockSize == other.blockSize &&
                this.deskewAngle == other.deskewAngle &&
                this.dpi == other.dpi &&
                this.contrast == other.contrast &&
                this.brightness == other.brightness;
    }

    // Override the hashCode method
    @Override
    public final int hashCode() {
        int result = threshold;
        result = 31 * result + blockSize;
        result = 31 * result + deskewAngle;
        result = 31 * result + dpi;
        result = 29791 * result + Float.hashCode(contrast);
        result = 31 * result + Float.hashCode(brightness);
        return result;
    }

    // Override the toString method
    @Override
    public final String toString() {
        Object[] values = {threshold, blockSize, deskewAngle, dpi, contrast, brightness};
        String names = "a;b;c;d;e;f";
        // Labels the fields a to f in declaration order, for example "ScanSettings[a=128, b=15,
        // c=0, d=300, e=1.0, f=0.0]". A name without a matching value would throw.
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
