package settings;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.ocr.model.ConsumableEvent;
import app.ocr.model.OcrUiState;
import app.scan.ScanUtils;

import java.util.ArrayList;

/**
 * The OCR screen's activity-scoped state: the UI state (image present, loading, recognised text
 * and words, edited text), the OCR language ("+"-joined codes) and one-shot error messages. The
 * export screen reads the recognised or edited text from the same state.
 */
public final class ExportSettingsViewModel extends AndroidViewModel {
    /**
     * The screen starts with no image, nothing loading and empty text.
     */
    public final MutableLiveData<OcrUiState> state = new MutableLiveData<>(emptyState(false, null));
    /** Raw, like the other LiveData mapped through ConstantFunction (a Function1 of Object); holds a String. */
    public final MutableLiveData language = new MutableLiveData();
    /**
     * Each message is wrapped as a ConsumableEvent, so an observer can take it once, even after a
     * configuration change.
     */
    public final MutableLiveData<ConsumableEvent> error = new MutableLiveData<>();

    public ExportSettingsViewModel(@NonNull Application application) {
        super(application);
        // The saved choice, else the language of the device.
        String saved = application.getSharedPreferences("export_options", Context.MODE_PRIVATE).getString("ocr_language", null);
        // The saved value is only read here. setLanguage does not write it back to the
        // preferences.
        language.setValue(ScanUtils.INSTANCE.resolveOcrLanguage(saved));
    }

    public void setLanguage(String value) {
        language.setValue(value);
    }

    /** A new page image: the previous result no longer applies. */
    public void refresh() {
        // Keeps the file name and sets hasImage. Text, words, edits and timing all go back to
        // empty.
        OcrUiState current = state.getValue();
        state.setValue(emptyState(true, current != null ? current.fileName : null));
    }

    /** The current state with loading set or cleared. */
    public void setLoading(boolean loading) {
        OcrUiState current = state.getValue();
        // Without a state yet, the flag is applied to an empty state that has no image.
        if (current == null) current = emptyState(false, null);
        // A new object copies all eleven fields and changes only loading, so observers see a
        // distinct value.
        state.setValue(new OcrUiState(loading, current.hasImage, current.fileName, current.recognizedText, current.blocks,
                current.durationMs, current.rotation, current.settings, current.editedText, current.words, current.useEdited));
    }

    private static OcrUiState emptyState(boolean hasImage, String fileName) {
        // Text starts as "" and blocks as an empty list rather than null, so readers need no null
        // checks for them. The other optional parts stay null.
        return new OcrUiState(false, hasImage, fileName, "", new ArrayList<>(), null, null, null, null, null, false);
    }
}
