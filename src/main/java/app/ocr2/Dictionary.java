/*
 * Loads word lists per language code from a directory and caches each list, so a file is read at
 * most once until clear(). wordsFor() splits a "+"-joined code, loads each part through load() and
 * merges the parts into a new set. Both public methods lock the instance, since the cache is a
 * plain HashMap.
 */
package app.ocr2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Word lists for the dictionary step of TextCorrector: the &lt;lang&gt;.wordlist files (one word a
 * line) that the language packs put beside their models. Without such a file a language has no
 * words, and the dictionary step is skipped.
 */
public final class Dictionary {
    public static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /** Words too common to make a dictionary lookup worth it. */
    public static final Set<String> STOP_WORDS = Collections.unmodifiableSet(new HashSet<>(java.util.Arrays.asList(
            "a", "an", "and", "are", "as", "at", "be", "by", "for", "in", "is", "it", "of", "on", "or", "the", "to")));

    private final File dir;
    private final Map<String, Set<String>> cache = new HashMap<>();

    public Dictionary(File dir) {
        this.dir = dir;
    }

    /** The lower-case words of the languages of a "+"-joined code such as "eng+deu"; empty when none. */
    public synchronized Set<String> wordsFor(String languages) {
        if (languages == null || languages.trim().isEmpty()) return Collections.emptySet();
        Set<String> words = new HashSet<>();
        // Each call returns a new set, so a caller may change it without touching the cached
        // lists; "eng+deu" unites the words of eng.wordlist and deu.wordlist.
        for (String code : languages.trim().split("\\+")) {
            words.addAll(load(code));
        }
        return words;
    }

    private Set<String> load(String code) {
        Set<String> words = cache.get(code);
        if (words != null) return words;
        words = new HashSet<>();
        File file = new File(dir, code + ".wordlist");
        if (file.isFile()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String word = line.trim();
                    // Lines are trimmed and lower-cased with the root locale, so "The " and "the"
                    // become one entry and the result does not depend on the device language.
                    if (!word.isEmpty()) words.add(word.toLowerCase(Locale.ROOT));
                }
            } catch (IOException ignored) {
                // an unreadable list counts as empty
            }
        }
        // A missing or unreadable file is cached as an empty set too, so it is not looked for
        // again until clear().
        cache.put(code, words);
        return words;
    }

    /** Forgets the loaded lists, so packs installed or deleted since are read again. */
    public synchronized void clear() {
        cache.clear();
    }
}
