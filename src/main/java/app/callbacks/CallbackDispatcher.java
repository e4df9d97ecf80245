/*
 * Routes three kinds of Android callback through one class, and `target` is cast to whatever type
 * the called callback expects. For activity results, `kind` 1 saves a picked document URI as the
 * inbox location and refreshes the export options dialog. Every other kind takes persistable
 * access to the picked URI and starts a background export for the scan details fragment. The
 * insets callback moves the toolbar below the system bars, and the menu callback toggles minimap
 * overlays. An instance must be registered only for the callback whose target type it holds, or
 * the cast throws ClassCastException.
 */
package app.callbacks;

import app.ui.listeners.ExportTaskRunnable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;

import de.brirovex.makeacopy.MainActivity;
import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.export.ExportOptionsDialogFragment;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;
import de.brirovex.makeacopy.ui.ocr.review.view.MinimapView;

import app.core.MatchRangeFactory;
import util.FeatureFlags;

public final class CallbackDispatcher implements OnApplyWindowInsetsListener, ActivityResultCallback, PopupMenu.OnMenuItemClickListener
{
	// selects which of the callbacks this instance serves
	public final int kind;
	/**
	 * Its runtime type must match the branch that runs: ScanDetailsFragment or
	 * ExportOptionsDialogFragment for results, MainActivity for insets, MinimapView for menu
	 * clicks.
	 */
	public final Object target;

	public CallbackDispatcher(int kind, Object target)
	{
		this.kind = kind;
		this.target = target;
	}

	public void onActivityResult(Object result)
	{
		switch (this.kind) {
			// Every kind except 1 lands here, including 0.
			default: {
				ScanDetailsFragment scanDetailsFragment = (ScanDetailsFragment) this.target;
				Uri uri = (Uri) result;
				// A null result skips the export entirely, and the method simply returns.
				if (uri != null) {
					try {
						// Read plus write permission. Failure is ignored so the export still runs
						// without a persisted grant.
						scanDetailsFragment.requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (Throwable ignored) {
						// continue without a persisted permission
					}

					String streamUrisJson;
					try {
						streamUrisJson = "[\"" + uri.toString().replace("\"", "\\\"") + "\"]";
					} catch (Throwable t) {
						// The fallback embeds the URI's string form with no escaping.
						streamUrisJson = "[\"" + uri + "\"]";
					}

					// Stays null when no display name is found or the lookup throws. Otherwise the
					// last extension is stripped: "scan.pdf" gives "scan", "a.b.pdf" gives "a.b",
					// and ".hidden" is kept whole because its dot is at index 0.
					String outBaseName = null;
					try {
						String displayName = FeatureFlags.getDisplayName(scanDetailsFragment.requireContext(), uri);
						if (displayName != null && !displayName.trim().isEmpty()) {
							String trimmed = displayName.trim();
							int lastDot = trimmed.lastIndexOf('.');
							outBaseName = lastDot > 0 ? trimmed.substring(0, lastDot) : trimmed;
						}
					} catch (Throwable t) {
						outBaseName = null;
					}

					// The export runs on a new plain thread, so this callback returns without
					// waiting for it.
					new Thread(new ExportTaskRunnable(scanDetailsFragment, streamUrisJson, outBaseName, 3)).start();
				}

				return;
			}
			case 1: {
				ExportOptionsDialogFragment exportOptionsDialogFragment = (ExportOptionsDialogFragment) this.target;
				Uri uri = (Uri) result;
				if (uri != null && exportOptionsDialogFragment.getContext() != null) {
					exportOptionsDialogFragment.getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					
					Context context = exportOptionsDialogFragment.getContext();
                    String uriString = uri.toString();
                    // The URI string is saved first, then the enabled flag is set. Each change is
                    // written with its own asynchronous apply.
                    MatchRangeFactory.getPreferences(context).edit().putString("inbox_uri", uriString).apply();

					MatchRangeFactory.getPreferences(exportOptionsDialogFragment.getContext()).edit().putBoolean("inbox_enabled", true).apply();
					// The switch is updated only if the field is set. The inbox views are
					// refreshed either way.
					if (exportOptionsDialogFragment.inboxSwitch != null) {
						exportOptionsDialogFragment.inboxSwitch.setChecked(true);
					}
					exportOptionsDialogFragment.refreshInboxViews();
				}
				return;
			}
		}
	}

	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat)
	{
		MainActivity mainActivity = (MainActivity) this.target;

		Insets androidXInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
		MaterialToolbar toolbar = mainActivity.findViewById(R.id.toolbar);
		if (toolbar != null) {
			// Only the top padding is replaced, with the top system-bar inset. Left, right and
			// bottom keep their current values.
			toolbar.setPadding(toolbar.getPaddingLeft(), androidXInsets.top, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
		}
		// The insets are returned unchanged, so they still reach later listeners and child views.
		return windowInsetsCompat;
	}

	public boolean onMenuItemClick(MenuItem menuItem)
	{
		MinimapView minimapView = (MinimapView) this.target;

		// Item ids 1 and 2 flip the current flag. Any other id returns false, leaving the click
		// unhandled here.
		if (menuItem.getItemId() == 1) {
			minimapView.setShowOcrBoxes(!minimapView.showOcrBoxes);
			return true;
		}
		if (menuItem.getItemId() == 2) {
			minimapView.setShowHeatmap(!minimapView.showHeatmap);
			return true;
		}
		return false;
	}
}
