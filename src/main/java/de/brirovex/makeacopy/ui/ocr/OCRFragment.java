/*
 * Drives OCR of one captured page. onCreate binds to the activity-scoped ExportSettingsViewModel
 * and CameraController and seeds up to two languages from the saved "+"-joined code; onViewCreated
 * wires the buttons and observers and lists the installed languages on a worker. startRecognition
 * hands the bitmap to UiTaskRunnable kind 10 on a thread named "ocr", and results come back to the
 * main thread through deliverResult or showError. showError and onDestroyView share the cancelled
 * flag. binding and languageField are null outside the view's life, so every UI path checks them
 * first.
 */
package de.brirovex.makeacopy.ui.ocr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import app.callbacks.UiTaskRunnable;
import app.camera.CameraController;
import app.ocr.model.ConsumableEvent;
import app.ocr.model.InjectedOcrFragment;
import app.ocr.model.OcrActionClickListener;
import app.ocr.model.OcrFragmentCallback;
import app.ocr.model.OcrMenuClickListener;
import app.ocr.model.OcrStateObserver;
import app.ocr.model.OcrUiState;
import app.ocr.model.StringMatchPredicate;
import app.ocr2.Dictionary;
import app.ocr2.LanguageSource;
import app.scan.ScanUtils;
import app.ui.listeners.CameraState;

import databinding.FragmentOcrBinding;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.utils.ocr.OcrModelManager;

import services.AppService;

import settings.ExportSettingsViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

/**
 * The OCR screen: shows the captured page, lets the user choose up to two languages and the
 * options, runs Tesseract on a worker thread (UiTaskRunnable kind 10) and shows the text; from
 * here the result goes to the review screen or the document goes on to export.
 */
public class OCRFragment extends InjectedOcrFragment {
    /** Set by InjectedOcrFragment.inject(): the application context and the app's services. */
    public Context appContext;
    public AppService injectedService;

    /** The screen's view model. */
    public ExportSettingsViewModel viewModel;
    /** The shared page image and its rotation. */
    public CameraController cameraController;
    /** The screen's views. Null while the screen has no view. */
    public FragmentOcrBinding binding;

    /** Chosen language codes, at most two. */
    public final ArrayList<String> selectedLanguages = new ArrayList<>();
    /** The page image recognition runs on. */
    public Bitmap bitmap;
    /**
     * Registered in onCreate because activity result launchers must be registered before the
     * fragment is started; its result goes to OcrFragmentCallback kind 0.
     */
    public ActivityResultLauncher<Intent> modelImportLauncher;
    /** Set to stop a running recognition. */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /** The engine of the current recognition run. */
    public final AtomicReference<LanguageSource> engineRef = new AtomicReference<>();
    /**
     * Built over the model directory; reloadLanguages clears it before listing the languages
     * again.
     */
    public Dictionary dictionary;
    /** The language field; results are delivered only while it exists. */
    public View languageField;

    /**
     * Posts to the main looper, so work finished on worker threads can touch views and set
     * LiveData values.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These start as empty arrays, so they are never null before applyLanguages runs; each name
     * sits at the same index as its code.
     */
    private String[] languageCodes = new String[0];
    private String[] languageNames = new String[0];
    /**
     * Shared by all instances and built once, on first use, by displayName under the class lock;
     * it maps three-letter language codes to locales.
     */
    private static Map<String, Locale> localesByIso3;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modelImportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new OcrFragmentCallback(this, 0));
        // The provider is scoped to the activity, so this view model and CameraController are the
        // same instances that other screens of the activity get.
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        viewModel = provider.get(ExportSettingsViewModel.class);
        cameraController = provider.get(CameraController.class);
        dictionary = new Dictionary(OcrModelManager.getModelDir(requireContext()));
        // Seeds the choice only when nothing is chosen yet. A saved "eng+deu+fra" yields eng and
        // deu, because at most two codes are kept. Empty parts, as in "eng++deu", are skipped.
        String language = (String) viewModel.language.getValue();
        if (language != null && selectedLanguages.isEmpty()) {
            for (String code : language.split("\\+")) {
                if (!code.isEmpty() && selectedLanguages.size() < 2) selectedLanguages.add(code);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentOcrBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The top bar and the content get separate insets callbacks, kinds 1 and 2.
        ViewCompat.setOnApplyWindowInsetsListener(binding.topBar, new OcrFragmentCallback(this, 1));
        ViewCompat.setOnApplyWindowInsetsListener(binding.contentView, new OcrFragmentCallback(this, 2));
        languageField = binding.languageField;
        binding.backButton.setOnClickListener(new OcrActionClickListener(this, 4));
        binding.modelButton.setOnClickListener(new OcrActionClickListener(this, 5));
        binding.continueButton.setOnClickListener(new OcrActionClickListener(this, 0));
        binding.actionButton.setOnClickListener(new OcrActionClickListener(this, 1));
        binding.editButton.setOnClickListener(new OcrActionClickListener(this, 6));
        binding.rotateButton.setOnClickListener(v -> rotatePage());

        // The observers use the view's lifecycle owner, so they stop with onDestroyView and are
        // registered afresh when the view is rebuilt.
        LifecycleOwner owner = getViewLifecycleOwner();
        viewModel.state.observe(owner, new OcrStateObserver(this, 0));
        viewModel.error.observe(owner, new OcrStateObserver(this, 1));
        // previewBitmap has two observers, OcrStateObserver kind 2 and the preview redraw, and
        // both are called for each new image.
        cameraController.previewBitmap.observe(owner, new OcrStateObserver(this, 2));
        cameraController.previewBitmap.observe(owner, b -> showPreview());
        cameraController.rotation.observe(owner, r -> showPreview());
        viewModel.language.observe(owner, l -> updateModelStatus());
        new ViewModelProvider(requireActivity()).get(CameraState.class).lastPath.observe(owner, path -> loadCapture((String) path));
        // Languages are listed after the observers are in place, and applyLanguages returns early
        // if the view is gone by the time the list arrives.
        reloadLanguages();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks any running recognition as cancelled, so showError stays silent for it. binding
        // and languageField are cleared so that late callbacks find no view.
        cancelled.set(true);
        languageField = null;
        binding = null;
    }

    /** Starts recognition of the current page on a worker thread. */
    public void startRecognition() {
        // The bitmap is read once into a local, so the worker runs on the page as it was at the
        // start even if bitmap is replaced later.
        Bitmap source = bitmap;
        if (source == null || !isAdded()) return;
        OcrUiState current = viewModel.state.getValue();
        // Only one run at a time: a second tap while loading does nothing.
        if (current != null && current.loading) return;
        viewModel.setLoading(true);
        // Each run clears the flag left by an earlier cancellation and puts its own engine into
        // engineRef before the worker starts.
        cancelled.set(false);
        engineRef.set(new LanguageSource(appContext));
        new Thread(new UiTaskRunnable(10, this, source), "ocr").start();
    }

    /** Runs the task on the main thread while the screen is shown. */
    public void deliverResult(Runnable task) {
        // The task is wrapped in UiTaskRunnable kind 11 rather than posted directly.
        mainHandler.post(new UiTaskRunnable(11, this, task));
    }

    /** Ends a recognition run with an error message (any thread); a run cancelled with the screen shows none. */
    public void showError(String message) {
        // LiveData setValue must run on the main thread, hence the post. Loading is cleared even
        // when the message itself is suppressed.
        mainHandler.post(() -> {
            viewModel.setLoading(false);
            if (!cancelled.get()) viewModel.error.setValue(new ConsumableEvent(message));
        });
    }

    /** The image preparation before recognition, as saved by the OCR settings: 0 none, 1 contrast (default), 2 black and white. */
    public int getPrepMode() {
        return requireContext().getSharedPreferences("export_options", Context.MODE_PRIVATE).getInt("ocr_prep_mode", 1);
    }

    /** Whether every language of the "+"-joined code uses an imported (best) model instead of the bundled one. */
    public boolean detectBestModel(String language) {
        Context context = requireContext();
        // One code without an imported model is enough for false: "eng+deu" with only eng imported
        // gives false.
        for (String code : language.split("\\+")) {
            if (!OcrModelManager.isCustomModel(context, code)) return false;
        }
        return true;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        return ScanUtils.INSTANCE.rotateBitmap(bitmap, degrees);
    }

    /** The names of the languages of a "+"-joined code, e.g. "English + German". */
    public String getLanguageDisplayName(String languages) {
        // A null code gives an empty string. Each part goes through displayName, so "eng+chi_sim"
        // becomes "English + Chinese (Simplified)" in an English default locale.
        if (languages == null) return "";
        ArrayList<String> names = new ArrayList<>();
        for (String code : languages.split("\\+")) {
            names.add(displayName(code));
        }
        return String.join(" + ", names);
    }

    /** Lists the installed languages off the main thread, then offers them in the language field. */
    public void reloadLanguages() {
        // The dictionary is cleared on the main thread before the worker starts. The list comes
        // from a fresh LanguageSource off the main thread and goes back through deliverResult.
        dictionary.clear();
        new Thread(() -> {
            String[] installed = new LanguageSource(appContext).getLanguages();
            deliverResult(() -> applyLanguages(installed));
        }).start();
    }

    /** Shows whether models for the chosen languages are installed. */
    public void updateModelStatus() {
        // binding is read once; with no view or no chosen language, no status is shown.
        FragmentOcrBinding b = binding;
        String language = (String) viewModel.language.getValue();
        if (b == null || language == null) return;
        File dir = OcrModelManager.getModelDir(requireContext());
        boolean installed = true;
        for (String code : language.split("\\+")) {
            // &= keeps checking every code, and the status reads installed only if each code has
            // its model file. For "eng+deu" with only eng's file, the status shows missing.
            installed &= new File(dir, code + OcrModelManager.MODEL_SUFFIX).isFile();
        }
        b.modelStatus.setText(getString(installed ? R.string.ocr_model_status_installed : R.string.ocr_model_status_missing,
                getLanguageDisplayName(language)));
    }

    /** Redraws the screen after the options changed. */
    public void refreshStatus() {
        // Setting the same value again makes LiveData notify its observers, so the state observer
        // redraws without a new state object.
        viewModel.state.setValue(viewModel.state.getValue());
        updateModelStatus();
    }

    /** Shows the chosen languages' names in the field. */
    public void updateLanguageField(AutoCompleteTextView field, String[] codes, String[] names) {
        ArrayList<String> shown = new ArrayList<>();
        for (String code : selectedLanguages) {
            // This is the first index the StringMatchPredicate accepts for the code, or -1.
            int i = IntStream.range(0, codes.length).filter(new StringMatchPredicate(codes, code, 0)).findFirst().orElse(-1);
            // A code that is not in the list, or whose index is past the end of names, falls back
            // to displayName.
            shown.add(i >= 0 && i < names.length ? names[i] : displayName(code));
        }
        // Passing false stops AutoCompleteTextView from filtering and opening its suggestions for
        // the new text; the chosen names are shown comma-separated.
        field.setText(String.join(", ", shown), false);
    }

    private void applyLanguages(String[] installed) {
        FragmentOcrBinding b = binding;
        if (b == null) return;
        // Without installed languages the field still offers the full list from
        // ScanUtils.tesseractLanguages(), and the current choice is left as it is.
        languageCodes = installed.length > 0 ? installed : ScanUtils.tesseractLanguages();
        languageNames = new String[languageCodes.length];
        for (int i = 0; i < languageCodes.length; i++) {
            languageNames[i] = displayName(languageCodes[i]);
        }
        if (installed.length > 0) {
            // Only installed languages can be used.
            selectedLanguages.retainAll(Arrays.asList(installed));
            // If none of the chosen codes is installed, the first installed one becomes the
            // choice, so at least one language is chosen after this step.
            if (selectedLanguages.isEmpty()) selectedLanguages.add(installed[0]);
            String language = String.join("+", selectedLanguages);
            // UiTaskRunnable kind 12 gets the joined code only when it differs from the view
            // model's value, so an unchanged choice causes no update.
            if (!language.equals(viewModel.language.getValue())) {
                new UiTaskRunnable(12, this, language).run();
            }
        }
        // The menu listener gets the same code and name arrays as the field, so an index means the
        // same language in both.
        b.languageField.setOnClickListener(new OcrMenuClickListener(this, languageCodes, languageNames, b.languageField, 0));
        updateLanguageField(b.languageField, languageCodes, languageNames);
        updateModelStatus();
    }

    /** Loads a new capture of the camera screen (off the main thread) as the page image. */
    private void loadCapture(String path) {
        new Thread(() -> cameraController.loadCapture(path)).start();
    }

    private void rotatePage() {
        Integer current = cameraController.rotation.getValue();
        // Turns by a quarter and wraps around: null counts as 0 and gives 90, and 270 gives 0.
        cameraController.setRotation(((current != null ? current : 0) + 90) % 360);
        viewModel.refresh();
    }

    private void showPreview() {
        FragmentOcrBinding b = binding;
        // The image is read before the binding check; with no view, nothing is drawn.
        Bitmap image = cameraController.previewBitmap.getValue();
        if (b == null) return;
        Integer rotation = cameraController.rotation.getValue();
        int degrees = rotation != null ? rotation : 0;
        // With no image, or a rotation that is a multiple of 360, the image is shown as is.
        // Otherwise a rotated copy from ScanUtils is shown, for example at 90 degrees.
        b.imageView.setImageBitmap(image == null || degrees % 360 == 0 ? image : rotateBitmap(image, degrees));
    }

    private static String displayName(String code) {
        // The two Chinese codes are named directly, before the locale lookup.
        if ("chi_sim".equals(code)) return "Chinese (Simplified)";
        if ("chi_tra".equals(code)) return "Chinese (Traditional)";
        Locale locale;
        synchronized (OCRFragment.class) {
            // The map is built once under the class lock, so any caller sees it either not built
            // at all or complete.
            if (localesByIso3 == null) {
                localesByIso3 = new HashMap<>();
                for (String iso : Locale.getISOLanguages()) {
                    Locale candidate = new Locale(iso);
                    try {
                        // getISO3Language throws MissingResourceException for a language without a
                        // three-letter code, and such languages are left out. For "de" the key is
                        // "deu".
                        localesByIso3.put(candidate.getISO3Language(), candidate);
                    } catch (java.util.MissingResourceException ignored) {
                        // no three-letter code
                    }
                }
            }
            locale = localesByIso3.get(code);
        }
        // Names are given in the device's default locale. A code with no locale, or with an empty
        // name, is returned as it stands.
        String name = locale != null ? locale.getDisplayLanguage(Locale.getDefault()) : null;
        return name == null || name.isEmpty() ? code : name;
    }
}
