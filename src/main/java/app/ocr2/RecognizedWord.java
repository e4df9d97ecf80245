package app.ocr2;

import android.graphics.RectF;

import app.ocr.StringPrefixKt;

/**
 * Represents a word recognized from OCR with position and confidence information.
 *
 */
public final class RecognizedWord {
	/** The recognized text */
	public String text;
	/** Bounding box in pixel coordinates (normalized to be width/height >= 0) */
	public final RectF boundingBox;
	/** Confidence score from OCR (0-100, where higher is more confident) */
	public final float confidence;
	/** Language code detected for this word (may be null) **/
	public final String language;

	/**
	 * Creates a RecognizedWord and normalizes the bounding box so
	 * that left <= right and top <= bottom.
	 *
	 * @param text      the recognized word text
	 * @param boundingBox bounding box in image pixel coordinates (will be normalized)
	 * @param confidence OCR confidence (0-100)
	 */
	public RecognizedWord(String text, RectF boundingBox, float confidence) {
		this.text = text;
		this.boundingBox = normalize(boundingBox);
		this.confidence = confidence;
		this.language = null;
	}

	/**
	 * Creates a RecognizedWord with an associated language code.
	 */
	public RecognizedWord(String text, RectF boundingBox, float confidence, String language) {
		this.text = text;
		this.boundingBox = normalize(boundingBox);
		this.confidence = confidence;
		this.language = language;
	}

	/**
	 * Normalizes a RectF so that the returned rectangle has left <= right and
	 * top <= bottom.
	 */
	public static RectF normalize(RectF r) {
		final float left   = Math.min(r.left, r.right);
		final float right  = Math.max(r.left, r.right);
		final float top    = Math.min(r.top, r.bottom);
		final float bottom = Math.max(r.top, r.bottom);
		return new RectF(left, top, right, bottom);
	}

	/**
	 * Clones this word's text, language and bounding box, clamping x coordinates to [0, maxX]
	 * and y coordinates to [0, maxY].
	 *
	 * @param maxX upper limit for x coordinates
	 * @param maxY upper limit for y coordinates
	 * @return new RecognizedWord with clamped coordinates
	 */
	public RecognizedWord clampToBounds(float maxX, float maxY) {
		final float newLeft = Math.max(0, Math.min(maxX, boundingBox.left));
		final float newTop = Math.max(0, Math.min(maxY, boundingBox.top));
		final float newRight = Math.max(0, Math.min(maxX, boundingBox.right));
		final float newBottom = Math.max(0, Math.min(maxY, boundingBox.bottom));
		final RectF clampedBox = new RectF(newLeft, newTop, newRight, newBottom);
		return new RecognizedWord(this.text, clampedBox, this.confidence, this.language);
	}

	/**
	 * Returns a copy of the bounding box to avoid external mutation.
	 */
	public RectF getBoundingBox() {
		return new RectF(boundingBox);
	}

	/**
	 * Scales the bounding box by a factor and returns a new RecognizedWord.
	 *
	 * @param factorX horizontal scale factor
	 * @param factorY vertical scale factor
	 * @return new RecognizedWord with scaled coordinates
	 */
	public RecognizedWord scaleBy(float factorX, float factorY) {
		final RectF scaled = new RectF(
			0 + boundingBox.left * factorX,
			0 + boundingBox.top * factorY,
			0 + boundingBox.right * factorX,
			0 + boundingBox.bottom * factorY
		);
		return new RecognizedWord(this.text, scaled, this.confidence, this.language);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("RecognizedWord(text=").append(text)
		  .append(", boundingBox=").append(getBoundingBox())
		  .append(", confidence=");
		return StringPrefixKt.appendAndBuild(sb, ")", confidence);
	}
}
