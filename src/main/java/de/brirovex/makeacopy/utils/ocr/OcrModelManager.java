/*
 * Manages the OCR model files in one directory: listing them, importing one from a picked
 * document, copying bundled or add-on assets, comparing a model with its bundled copy, and
 * deleting. Every file name passes through codeOf, which accepts only a code of letters, digits
 * and '_' before the suffix. Every write goes through copy, which fills a '.part' file and renames
 * it only when bytes arrived. Each method calls getModelDir afresh, so the directory is created
 * again if it was removed.
 */
package de.brirovex.makeacopy.utils.ocr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import util.FeatureFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The OCR language packs on the device. Models (&lt;lang&gt;.traineddata) and their word lists
 * (&lt;lang&gt;.wordlist) live in getNoBackupFilesDir()/tessdata. They come from the app's assets
 * (tessdata/), from a file the user imports, or from an add-on pack: an installed app whose
 * package name starts with this app's package + ".addon." and whose assets hold tessdata/ files.
 */
public final class OcrModelManager {
    private static final String TAG = "OcrModelManager";
    public static final String MODEL_SUFFIX = ".traineddata";
    public static final String WORDLIST_SUFFIX = ".wordlist";

    private OcrModelManager() {}

    /** The directory the engine reads its models from; created when missing. */
    public static File getModelDir(Context context) {
        File dir = new File(ContextCompat.getNoBackupFilesDir(context), "tessdata");
        // A failed mkdirs is only logged. The directory is still returned, and later writes into
        // it fail there.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
        return dir;
    }

    /** A document picker for a model file (the type of .traineddata files is not known to Android). */
    public static Intent createOpenTraineddataIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is offered; importFromUri then judges the pick only by its display name.
        intent.setType("*/*");
        return intent;
    }

    /** Copies a picked &lt;lang&gt;.traineddata into the model directory; false if it is no model file. */
    public static boolean importFromUri(Context context, Uri uri) {
        String name = FeatureFlags.getDisplayName(context, uri);
        // The display name from FeatureFlags.getDisplayName decides the code. 'deu.traineddata'
        // installs as deu, while 'notes.pdf' or a null name is refused before any stream is
        // opened.
        String code = codeOf(name, MODEL_SUFFIX);
        if (code == null) return false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream counts as a failed import. The target name is rebuilt from the code
            // with a lower-case suffix.
            return in != null && copy(in, new File(getModelDir(context), code + MODEL_SUFFIX));
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "import failed", e);
            return false;
        }
    }

    /** The language codes with a model in the model directory, sorted (osd, the orientation data, is none). */
    public static String[] installedLanguages(Context context) {
        ArrayList<String> codes = new ArrayList<>();
        String[] names = getModelDir(context).list();
        if (names != null) {
            for (String name : names) {
                String code = codeOf(name, MODEL_SUFFIX);
                // osd is skipped because it is not a language. Codes keep the case of the file
                // name.
                if (code != null && !"osd".equals(code)) codes.add(code);
            }
        }
        String[] result = codes.toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }

    /** Copies the bundled asset model of the language into the model directory if none is there yet. */
    public static boolean ensureInstalled(Context context, String code) {
        File target = new File(getModelDir(context), code + MODEL_SUFFIX);
        // An existing non-empty file is kept, even an imported one, so this never overwrites a
        // custom model.
        if (target.isFile() && target.length() > 0) return true;
        try (InputStream in = context.getAssets().open("tessdata/" + code + MODEL_SUFFIX)) {
            return copy(in, target);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the installed model of the language is not the bundled one: larger than the asset
     * by more than 1 KiB, or without an asset (the larger "best" models are imported).
     */
    public static boolean isCustomModel(Context context, String code) {
        File file = new File(getModelDir(context), code + MODEL_SUFFIX);
        if (!file.isFile()) return false;
        // -1 stays only when the asset cannot be opened. Once it opens, its bytes are counted by
        // reading it through.
        long assetLength = -1L;
        try (InputStream in = context.getAssets().open("tessdata/" + code + MODEL_SUFFIX)) {
            assetLength = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) assetLength += n;
        } catch (IOException ignored) {
            // no bundled model
        }
        // Example: with an asset of 4,000,000 bytes, an installed file of 4,000,900 is the bundled
        // model, while 4,002,000 bytes counts as custom. So does any file that has no asset.
        return assetLength < 0 || file.length() > assetLength + 1024;
    }

    /** Deletes the model and word list of each language of a "+"-joined code; true if any file went. */
    public static boolean deletePack(Context context, String languages) {
        boolean deleted = false;
        // 'deu+eng' removes deu and eng. An empty part, as in 'deu++eng', fails codeOf and is
        // skipped, as is any part containing '/' or '.'.
        for (String code : languages.split("\\+")) {
            if (codeOf(code + MODEL_SUFFIX, MODEL_SUFFIX) == null) continue;
            // The non-short-circuit |= runs both deletes, so the word list goes even when the
            // model was already gone.
            deleted |= new File(getModelDir(context), code + MODEL_SUFFIX).delete();
            deleted |= new File(getModelDir(context), code + WORDLIST_SUFFIX).delete();
        }
        return deleted;
    }

    /** The package names of the installed add-on packs. */
    public static List<String> discoverAddonPackages(Context context) {
        ArrayList<String> packages = new ArrayList<>();
        String prefix = context.getPackageName() + ".addon.";
        // Flags 0 ask for no extra package details. The platform may list only packages that are
        // visible to this app.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.packageName != null && info.packageName.startsWith(prefix)) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }

    /** Copies the models and word lists of an add-on pack into the model directory; true if any came. */
    public static boolean installAddon(Context context, String packageName) {
        boolean copied = false;
        try {
            // A context for the other package reads that package's own assets. A missing package
            // throws and ends in the catch.
            AssetManager assets = context.createPackageContext(packageName, 0).getAssets();
            String[] names = assets.list("tessdata");
            if (names == null) return false;
            for (String name : names) {
                String code = codeOf(name, MODEL_SUFFIX);
                // Only models and word lists are copied, under the file name the add-on gives
                // them.
                if (code == null) code = codeOf(name, WORDLIST_SUFFIX);
                if (code == null) continue;
                try (InputStream in = assets.open("tessdata/" + name)) {
                    copied |= copy(in, new File(getModelDir(context), name));
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop. Files copied before it stay in place and still make the
            // result true.
            Log.w(TAG, "add-on " + packageName + " not installed", e);
        }
        return copied;
    }

    /** The language code of a file name with the suffix (letters, digits and '_'), or null. */
    private static String codeOf(String name, String suffix) {
        // The suffix test ignores case, but the cut keeps the original letters: 'DEU.TRAINEDDATA'
        // gives DEU, while 'a.b.traineddata' gives null.
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(suffix)) return null;
        String code = name.substring(0, name.length() - suffix.length());
        return code.matches("[A-Za-z0-9_]+") ? code : null;
    }

    /** Writes the stream to a temporary file beside the target, then renames it; false on an empty stream. */
    private static boolean copy(InputStream in, File target) throws IOException {
        // The part file sits in the target's directory, so the rename stays within one directory.
        File tmp = new File(target.getParentFile(), target.getName() + ".part");
        long total = 0;
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
            }
        }
        // An empty stream leaves the target untouched and deletes the part file; a failed rename
        // is handled the same way.
        if (total == 0 || !tmp.renameTo(target)) {
            tmp.delete();
            return false;
        }
        return true;
    }
}
