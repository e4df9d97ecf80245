package app.ocr2;

/**
 * Statistics about OCR recognition quality.
 *
 */
public final class OcrQualityStats {
	/** Mean confidence across all recognized words (0-100) */
	public final float meanConf;
	/** Median confidence across all recognized words (0-100) */
	public final float medianConf;
	/** Number of words with confidence below the threshold (70) */
	public final int lowConfWords;
	/** Total number of words */
	public final int totalWords;
	/** List of low confidence words as "word (confidence%)" */
	public final java.util.ArrayList lowConfWordList;

	/**
	 * @param meanConf Mean confidence (0-100)
	 * @param medianConf Median confidence (0-100)
	 * @param lowConfWords Count of words below threshold
	 * @param totalWords Total word count
	 * @param lowConfWordList List of low confidence words
	 */
	public OcrQualityStats(float meanConf, float medianConf, int lowConfWords,
						   int totalWords, java.util.ArrayList lowConfWordList) {
		this.meanConf = meanConf;
		this.medianConf = medianConf;
		this.lowConfWords = lowConfWords;
		this.totalWords = totalWords;
		this.lowConfWordList = lowConfWordList;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OcrQualityStats)) return false;
		final OcrQualityStats other = (OcrQualityStats) o;
		return this.lowConfWords == other.lowConfWords &&
			   this.totalWords == other.totalWords &&
			   this.meanConf == other.meanConf &&
			   this.medianConf == other.medianConf &&
			   this.lowConfWordList.equals(other.lowConfWordList);
	}

	@Override
	public int hashCode() {
		int result = lowConfWords;
		result = 31 * result + totalWords;
		result = 31 * result + Float.hashCode(meanConf);
		result = 31 * result + Float.hashCode(medianConf);
		result = 31 * result + lowConfWordList.hashCode();
		return result;
	}

	@Override
	public String toString() {
		final float percentage = (totalWords > 0) ? (lowConfWords / (float) totalWords * 100f) : 0f;
		return "OcrQualityStats{" +
			"meanConf=" + String.format(java.util.Locale.ROOT, "", meanConf) +
			", medianConf=" + String.format(java.util.Locale.ROOT, "", medianConf) +
			", lowConfWords=" + lowConfWords + "/" + totalWords +
			" (" + String.format(java.util.Locale.ROOT, "", percentage) + "%)" +
		"}";
	}
}
