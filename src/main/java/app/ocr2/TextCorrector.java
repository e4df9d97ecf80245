package app.ocr2;

import android.graphics.RectF;

import java.util.List;

/**
 * OCR text correction utilities.
 */
public abstract class TextCorrector {
	//region OCR Corrections
	/** Common OCR substitution mappings */
	public static final java.util.HashMap lettersToDigits = new java.util.HashMap();
	public static final java.util.HashMap digitsToLetters = new java.util.HashMap();
	public static final java.util.HashMap multiCharFixes = new java.util.HashMap();

	static {
		// Replacements applied between digits
		lettersToDigits.put("", "0");
		lettersToDigits.put("", "0");
		lettersToDigits.put("", "1");
		lettersToDigits.put("", "1");
		lettersToDigits.put("", "1");
		lettersToDigits.put("", "5");
		lettersToDigits.put("", "5");
		lettersToDigits.put("", "8");
		lettersToDigits.put("", "2");
		lettersToDigits.put("", "2");
		lettersToDigits.put("", "6");
		lettersToDigits.put("", "9");

		// Replacements applied between letters
		digitsToLetters.put("0", "");
		digitsToLetters.put("1", "");
		digitsToLetters.put("5", "");
		digitsToLetters.put("8", "");

		// Multi-character replacements
		multiCharFixes.put("", "");
		multiCharFixes.put("", "");
		multiCharFixes.put("vv", "");
		multiCharFixes.put("", "");
		multiCharFixes.put("", "");
		multiCharFixes.put("", "");
	}

	/** Whether a string looks numeric (digits, decimal points, etc.) */
	public static final java.util.regex.Pattern numericPattern = java.util.regex.Pattern.compile("^[0-9.,:\\-/]+$");
	
	/** Patterns that enable multi-character fixes for a word */
	public static final java.util.regex.Pattern multiCharPattern = java.util.regex.Pattern.compile("");
	
	public static final java.util.regex.Pattern multiCharAltPattern = java.util.regex.Pattern.compile("");

	/**
	 * Corrects a single word using OCR-aware heuristics.
	 *
	 * Rules include:
	 * - Multi-character confusion fixes
	 * - Context-aware digit/letter replacement
	 *
	 * @param word The word to correct
	 * @param confidence OCR confidence 0-100; corrections applied whenever word may be misread
	 * @return Corrected word
	 */
	public static String correctWord(String word, float confidence) {
		if (word == null || word.isEmpty()) return word;
		
		// Skip correction for very high confidence words
		if (confidence >= 85) return word;
		
		String corrected = word;
		
		// 1. Apply multi-character fixes
		if (corrected.length() >= 3 && 
			(multiCharPattern.matcher(corrected).matches() || 
			 (multiCharAltPattern.matcher(corrected).matches() && !numericPattern.matcher(corrected).matches()))) {
			
			for (java.util.Iterator it = multiCharFixes.entrySet().iterator(); it.hasNext();) {
				final java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
				final String pattern = (String) entry.getKey();
				final String replacement = (String) entry.getValue();
				if (corrected.contains(pattern)) {
					final String result = corrected.replace(pattern, replacement);
					if (result.length() <= corrected.length()) {  // Prefer shorter words
						corrected = result;
					}
				}
			}
		}
		
		// 2. Apply context-aware digit/letter corrections for low-confidence words
		if (confidence < 70 && corrected.length() >= 2) {
			final StringBuilder sb = new StringBuilder();
			final char[] chars = corrected.toCharArray();
			
			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				final boolean prevIsDigit = (i > 0) && Character.isDigit(chars[i - 1]);
				final boolean nextIsDigit = (i < chars.length - 1) && Character.isDigit(chars[i + 1]);
				final boolean prevIsLetter = (i > 0) && Character.isLetter(chars[i - 1]);
				final boolean nextIsLetter = (i < chars.length - 1) && Character.isLetter(chars[i + 1]);
				
				// Context-based corrections
				if (prevIsDigit && nextIsDigit) {
					// In a number context: convert letters to digits
					final String replacement = (String) lettersToDigits.get(String.valueOf(c));
					char digit = c;
					if (replacement != null) {
						digit = replacement.charAt(0);
					}
					c = digit;
				} else if (prevIsLetter && nextIsLetter) {
					// In a word context: convert digits to letters
					final String replacement = (String) digitsToLetters.get(String.valueOf(c));
					char letter = c;
					if (replacement != null) 
						letter = replacement.charAt(0);
					
					c = letter;
				} else if (i == 0 && nextIsDigit && !Character.isDigit(c)) {
					// Start of number sequence
					final String replacement = (String) lettersToDigits.get(String.valueOf(c));
					if (replacement != null && isMostlyDigits(corrected)) {
						c = replacement.charAt(0);
					}
				} else if (i == chars.length - 1 && prevIsDigit && !Character.isDigit(c)) {
					// End of number sequence
					final String replacement = (String) lettersToDigits.get(String.valueOf(c));
					if (replacement != null && isMostlyDigits(corrected)) {
						c = replacement.charAt(0);
					}
				}
				
				sb.append(c);
			}
			
			corrected = sb.toString();
		}
		
		return corrected;
	}
	
	/**
	 * Checks if a string is mostly digits (for context detection).
	 */
	public static boolean isMostlyDigits(String str) {
		if (str.isEmpty()) return false;
		int digitCount = 0;
		int letterCount = 0;
		for (int i = 0; i < str.length(); i++) {
			final char c = str.charAt(i);
			if (Character.isDigit(c)) digitCount++;
			else if (Character.isLetter(c)) letterCount++;
		}
		return digitCount > letterCount * 2 && digitCount >= 2;
	}

	/** Trims leading and trailing non-alphanumeric characters (Unicode-aware). */
	public static String trimNonAlphanumeric(String s) {
		if (s == null || s.isEmpty()) return "";
		int start = 0;
		int end = s.length();
		while (start < end && !Character.isLetterOrDigit(s.charAt(start))) start++;
		while (end > start && !Character.isLetterOrDigit(s.charAt(end - 1))) end--;
		return start >= end ? "" : s.substring(start, end);
	}

	/** Replaces the token inside the text with the replacement, matching the token's case. */
	public static String replaceWordPreservingCase(String text, String from, String to) {
		// If identical, apply simple replacement preserving case
		if (from.equals(text)) return matchCase(from, to);
		final int idx = Math.max(0, text.indexOf(from.charAt(0)));
		final StringBuilder sb = new StringBuilder();
		sb.append(text.substring(0, idx));
		sb.append(matchCase(from, to));
		final int end = idx + from.length();
		if (end < text.length()) sb.append(text.substring(end));
		return sb.toString();
	}

	/** Matches the case pattern of the original word */
	public static String matchCase(String original, String replacement) {
		if (original.length() == 0 || replacement.length() == 0) 
			return replacement;
	
		// All uppercase
		if (original.equals(original.toUpperCase(java.util.Locale.ROOT))) 
			return replacement.toUpperCase(java.util.Locale.ROOT);
		
		// All lowercase
		if (original.equals(original.toLowerCase(java.util.Locale.ROOT))) 
			return replacement.toLowerCase(java.util.Locale.ROOT);
		
		// Title case (first letter uppercase)
		if (Character.isUpperCase(original.charAt(0))) 
			return Character.toUpperCase(replacement.charAt(0)) + 
				   (replacement.length() > 1 ? replacement.substring(1).toLowerCase(java.util.Locale.ROOT) : "");
		
		// Default: lowercase
		return replacement.toLowerCase(java.util.Locale.ROOT);
	}

	// Common lookalike character substitutions to try during dictionary-guided correction
	public static final java.util.HashMap lookalikeChars = new java.util.HashMap();

	static {
		// Digits vs letters
		lookalikeChars.put('0', new char[]{});
		lookalikeChars.put('O', new char[]{});
		lookalikeChars.put('o', new char[]{});
		lookalikeChars.put('1', new char[]{});
		lookalikeChars.put('l', new char[]{});
		lookalikeChars.put('I', new char[]{});
		lookalikeChars.put('i', new char[]{});
		lookalikeChars.put('5', new char[]{});
		lookalikeChars.put('S', new char[]{});
		lookalikeChars.put('s', new char[]{});
		lookalikeChars.put('8', new char[]{});
		lookalikeChars.put('B', new char[]{});
		lookalikeChars.put('2', new char[]{});
		lookalikeChars.put('Z', new char[]{});
		lookalikeChars.put('z', new char[]{});
		lookalikeChars.put('6', new char[]{});
		lookalikeChars.put('G', new char[]{});
		lookalikeChars.put('9', new char[]{});
		lookalikeChars.put('g', new char[]{});

		// Simple shape-based confusions
		lookalikeChars.put('m', new char[]{});
		lookalikeChars.put('n', new char[]{});
		lookalikeChars.put('r', new char[]{});
		lookalikeChars.put('d', new char[]{});
		lookalikeChars.put('c', new char[]{});
		lookalikeChars.put('e', new char[]{});
		lookalikeChars.put('w', new char[]{});
		lookalikeChars.put('v', new char[]{});
		lookalikeChars.put('u', new char[]{});
		lookalikeChars.put('h', new char[]{});
		lookalikeChars.put('b', new char[]{});
		lookalikeChars.put('a', new char[]{});

		// German and Turkish letters
		lookalikeChars.put('ä', new char[]{});
		lookalikeChars.put('ö', new char[]{});
		lookalikeChars.put('ü', new char[]{});
		lookalikeChars.put('ß', new char[]{});
		lookalikeChars.put('İ', new char[]{});
		lookalikeChars.put('ı', new char[]{});
		lookalikeChars.put('ğ', new char[]{});
		lookalikeChars.put('ş', new char[]{});
	}

	/**
	 * Computes OCR quality statistics from a list of recognized words.
	 *
	 * @param words List of recognized words with confidence scores
	 * @return Statistics including mean/median confidence and low-confidence words
	 */
	public static OcrQualityStats computeStats(java.util.List<RecognizedWord> words) {
		if (words == null || words.isEmpty()) {
			return new OcrQualityStats(0, 0, 0, 0, new java.util.ArrayList());
		}

		final int lowConfThreshold = 70; // Flag words below 70% confidence
		float sum = 0;
		int lowConfCount = 0;
		final java.util.ArrayList<String> lowConfList = new java.util.ArrayList();

			for (RecognizedWord word : words) {
			final float conf = word.confidence;
			sum += conf;

			if (conf < lowConfThreshold) {
				lowConfCount++;
				if (lowConfList.size() < 20) { // Limit to 20 entries
					lowConfList.add(word.text + " (" + (int) conf + "%)");
				}
			}
		}

		final float mean = sum / words.size();

		// Compute median
		final java.util.ArrayList<Float> confs = new java.util.ArrayList();
		for (RecognizedWord w : words) confs.add(w.confidence);
		confs.sort(new app.data.repo.SortComparator(9));
		final float median = confs.get(confs.size() / 2);

			return new OcrQualityStats(mean, median, lowConfCount, words.size(), lowConfList);
	}

	/**
	 * Applies OCR corrections to a list of words, preserving position data.
	 *
	 * @param words List of recognized words
	 * @return Corrected list (same objects, modified text)
	 */
	public static java.util.List correctAll(java.util.List words) {
		if (words == null || words.isEmpty()) return words;

		final java.util.ArrayList corrected = new java.util.ArrayList(words.size());
		for (Object item : words) {
			final RecognizedWord word = (RecognizedWord) item;
			final String correctedText = correctWord(word.text, word.confidence);
			if (!word.text.equals(correctedText)) {
				word.text = correctedText; // mutate in place to preserve identity/bounding box
			}
			corrected.add(word);
		}
		return corrected;
	}

	/**
	 * Applies corrections using dictionary-guided lookalike substitution for low-confidence words.
	 * Mutates RecognizedWord.text in place and returns a new list holding the same word objects.
	 *
	 * @param words List of recognized words
	 * @param languages The "+"-joined OCR language code, e.g. "eng+deu" (used for the stop word check and the dictionary lookup)
	 * @param dict Dictionary helper
	 * @return A list with the corrected words
	 */
	public static java.util.List correctWithDictionary(java.util.List words, String languages, Dictionary dict) {
		if (words == null || words.isEmpty() || dict == null) return correctAll(words);

		// Use the dictionary only when the languages value holds a token that is not a stop word
		final String[] wsTokens = Dictionary.WHITESPACE.split(languages, -1);
		boolean hasContentWord = false;
		for (String tok : wsTokens) {
			final String t = tok.trim();
			if (!t.isEmpty() && !Dictionary.STOP_WORDS.contains(t)) {
				hasContentWord = true;
				break;
			}
		}
		if (!hasContentWord) {
			// Still do base corrections but no dictionary-based guesswork
			return correctAll(words);
		}

		final java.util.Set dictWords = dict.wordsFor(languages);
		if (dictWords.isEmpty()) {
			return correctAll(words);
		}

		final java.util.ArrayList corrected = new java.util.ArrayList(words.size());
		for (Object o : words) {
			final RecognizedWord w = (RecognizedWord) o;
			String src = w.text;
			final float confidence = w.confidence;
			
			// Only apply dictionary corrections for low-confidence words
			if (confidence >= 85) {
				corrected.add(w);
				continue;
			}
			
			// First apply basic OCR corrections
			String basicCorrected = correctWord(src, confidence);
			final String token = trimNonAlphanumeric(basicCorrected);
			// Only apply dictionary correction if basic correction didn't result in a dictionary word
			if (!token.isEmpty() && token.length() >= 2 && 
				!dictWords.contains(token.toLowerCase(java.util.Locale.ROOT))) {
				// Try dictionary-based corrections
				String dictCorrected = null;
				if (basicCorrected != null && basicCorrected.length() >= 2 && !dictWords.isEmpty()) {
					final String trimmedToken = trimNonAlphanumeric(basicCorrected);
					if (!trimmedToken.isEmpty()) {
						// 1) Try substituting one lookalike character at a time
						final char[] chars = trimmedToken.toCharArray();
						search:
						for (int i = 0; i < chars.length; i++) {
							final char c = chars[i];
							final char[] cand = (char[]) lookalikeChars.get(c);
							if (cand == null) continue;
							for (char r : cand) {
								chars[i] = r;
								final String candStr = new String(chars);
								if (dictWords.contains(candStr.toLowerCase(java.util.Locale.ROOT))) {
									dictCorrected = replaceWordPreservingCase(basicCorrected, trimmedToken, candStr);
									break search;
								}
							}
							chars[i] = c; // restore
						}
						// 2) Handle some multi-char patterns
						if (dictCorrected == null) {
							final String[][] pairs = new String[][]{
								{"", ""}, {"", "vv"}, {"", ""}
							};
							for (String[] p : pairs) {
								final String rep = p[0];
								final String pat = p[1];
								if (trimmedToken.contains(pat)) {
									final String test = trimmedToken.replace(pat, rep);
									if (dictWords.contains(test.toLowerCase(java.util.Locale.ROOT))) {
										dictCorrected = replaceWordPreservingCase(basicCorrected, trimmedToken, test);
										break;
									}
								}
								if (trimmedToken.contains(rep)) {
									final String test = trimmedToken.replace(rep, pat);
									if (dictWords.contains(test.toLowerCase(java.util.Locale.ROOT))) {
										dictCorrected = replaceWordPreservingCase(basicCorrected, trimmedToken, test);
										break;
									}
								}
							}
						}
					}
				}

				if (dictCorrected != null && !dictCorrected.equals(basicCorrected)) {
					basicCorrected = dictCorrected;
				}
			}
			
			if (!w.text.equals(basicCorrected)) {
				w.text = basicCorrected;
			}
			corrected.add(w);
		}
		return corrected;
	}
	//endregion

	//region Text Reconstruction
	/**
	 * Reconstructs text from recognized words, preserving reading order
	 * and inserting line breaks based on vertical gaps.
	 *
	 * @param words List of recognized words with bounding boxes
	 * @return Reconstructed text
	 */
	public static String toText(java.util.List words) {
		if (words == null || words.isEmpty()) return "";
		
		final java.util.ArrayList sorted = new java.util.ArrayList(words);
		sorted.sort(new app.data.repo.SortComparator(6));

		// Group words into lines
		final java.util.ArrayList<java.util.ArrayList> lines = new java.util.ArrayList();
		java.util.ArrayList currentLine = new java.util.ArrayList();
		float currentLineTop = Float.MIN_VALUE;
		float currentLineHeight = 0f;
		
		for (Object o : sorted) {
			final RecognizedWord w = (RecognizedWord) o;
			final RectF r = w.boundingBox;
			final float centerY = (r.top + r.bottom) * .5f;
			final float height = r.height();
			
			if (currentLine.isEmpty()) {
				currentLine.add(w);
				currentLineTop = centerY;
				currentLineHeight = height * 0.6f;
			} else {
				// Check if word is on the same line (within line height)
				final float verticalDist = Math.abs(centerY - currentLineTop);
				if (verticalDist <= currentLineHeight) {
					currentLine.add(w);
					currentLineHeight = Math.max(currentLineHeight, height * 0.6f);
				} else {
					// New line
					lines.add(currentLine);
					currentLine = new java.util.ArrayList();
					currentLine.add(w);
					currentLineTop = centerY;
					currentLineHeight = height * 0.6f;
				}
			}
		}
		if (!currentLine.isEmpty()) lines.add(currentLine);

		// Calculate average line height for gap detection
		float totalHeight = 0f;
		int wordCount = 0;
		for (List<RecognizedWord> line : lines) {
			for (RecognizedWord w : line) {
				totalHeight += w.boundingBox.height();
				wordCount++;
			}
		}
		final float avgLineHeight = (wordCount > 0) ? (totalHeight / wordCount) : 20f;
		final float paragraphGapThreshold = avgLineHeight * 1.5f; // Gap indicating paragraph break

		final StringBuilder sb = new StringBuilder();
		float prevLineBottom = Float.MIN_VALUE;

		for (int lineIdx = 0; lineIdx < lines.size(); lineIdx++) {
			final List<RecognizedWord> line = lines.get(lineIdx);

			// Detect if this line is RTL and sort accordingly
			if (line != null && !line.isEmpty()) {
				// Count RTL vs LTR characters
				int rtlCount = 0;
				int ltrCount = 0;
				for (RecognizedWord w : line) {
					final String t = w.text;
					if (t == null) continue;
					for (int i = 0; i < t.length(); i++) {
						final byte dir = Character.getDirectionality(t.charAt(i));
						if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
							dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
							dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
							dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
							rtlCount++;
						} else if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT ||
								   dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING ||
								   dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE) {
							ltrCount++;
						}
					}
				}
				// Choose word order by the line's dominant direction
				if (rtlCount > ltrCount) {
					line.sort(new app.data.repo.SortComparator(7));
				} else {
					line.sort(new app.data.repo.SortComparator(8));
				}
			}

			// Get line's top position for gap detection
			float lineTop = Float.MAX_VALUE;
			for (RecognizedWord w : line) {
				lineTop = Math.min(lineTop, w.getBoundingBox().top);
			}

			// Check for paragraph break before this line
			if (lineIdx > 0 && prevLineBottom != Float.MIN_VALUE) {
				final float gap = lineTop - prevLineBottom;
				if (gap > paragraphGapThreshold) {
					sb.append("\n"); // Extra newline for paragraph
				}
			}

			// Build line text
			for (int i = 0; i < line.size(); i++) {
				if (i > 0) sb.append(" ");
				String word = line.get(i).text;
				
				// Decode character references
				if (word != null && !word.isEmpty()) {
					// Replace each match with the character of its decimal code
					java.util.regex.Pattern decimalCodePattern = java.util.regex.Pattern.compile("");
					java.util.regex.Matcher matcher = decimalCodePattern.matcher(word);
					StringBuffer sbDecode = new StringBuffer();
					while (matcher.find()) {
						try {
							int code = Integer.parseInt(matcher.group(1));
							matcher.appendReplacement(sbDecode, 
								java.util.regex.Matcher.quoteReplacement(String.valueOf((char) code)));
						} catch (NumberFormatException e) {
							// Ignore invalid numeric references
						}
					}
					matcher.appendTail(sbDecode);
					word = sbDecode.toString();
					
					// Replace each match with the character of its hexadecimal code
					java.util.regex.Pattern hexCodePattern = java.util.regex.Pattern.compile("");
					java.util.regex.Matcher hexMatcher = hexCodePattern.matcher(word);
					StringBuffer sbHexDecode = new StringBuffer();
					while (hexMatcher.find()) {
						try {
							int code = Integer.parseInt(hexMatcher.group(1), 16);
							hexMatcher.appendReplacement(sbHexDecode, 
								java.util.regex.Matcher.quoteReplacement(String.valueOf((char) code)));
						} catch (NumberFormatException e) {
							// Ignore invalid hexadecimal references
						}
					}
					hexMatcher.appendTail(sbHexDecode);
					word = sbHexDecode.toString();
					
					// Named references
					word = word.replace("", "&")
							   .replace("", "<")
							   .replace("", ">")
							   .replace("&quot;", "\"")
							   .replace("&apos;", "'")
							   .replace("", " ");
				}
				
				sb.append(word);
			}
			
			if (lineIdx < lines.size() - 1) {
				sb.append("\n");
			}

			// Track this line's bottom for gap detection
			prevLineBottom = Float.MIN_VALUE;
			for (RecognizedWord w : line) {
				prevLineBottom = Math.max(prevLineBottom, w.getBoundingBox().bottom);
			}
		}

		return sb.toString();
	}
	//endregion
}
