package app.callbacks;

import app.ui.listeners.ExportTaskRunnable;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.PopupMenu;
import androidx.arch.core.util.Function;
import androidx.camera.lifecycle.LifecycleCameraProvider;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.internal.audio.AudioSource;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.graphics.Insets;
import androidx.core.os.CancellationSignal;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.fragment.app.FragmentKt;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.SpecialEffectsController;
import androidx.navigation.NavController;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.canvas.CanvasCompat;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;

import de.brirovex.makeacopy.MainActivity;
import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.export.ExportOptionsDialogFragment;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;
import de.brirovex.makeacopy.ui.ocr.review.view.MinimapView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import app.instances.InstanceAllocator;
import app.instances.InstanceFactory;

import app.functions.DialogShowHandler;
import app.core.MatchRangeFactory;
import app.lifecycle.ConstantFunction;
import app.lifecycle.UnaryFunction;
import app.storage.FeatureFlags;
import app.reflect.ReflectionUtils;

/**
 * Each interface method reads target as the type that belongs to kind, so a dispatcher answers
 * only the callbacks its kind was built for.
 */
public final class CallbackDispatcher implements OnApplyWindowInsetsListener, ActivityResultCallback, PopupMenu.OnMenuItemClickListener, Function, CallbackToFutureAdapter.Resolver, FragmentResultListener, CancellationSignal.OnCancelListener, NavigationBarView.OnItemSelectedListener, AccessibilityViewCommand, MaterialShapeDrawable.OnCornerSizeChangeListener, CanvasCompat.CanvasOperation, InstanceFactory
{
	// selects which of the callbacks this instance serves
	public final int kind;
	public final Object target;

	public CallbackDispatcher(int i, Object obj)
	{
		this.kind = i;
		this.target = obj;
	}

	@Override
	public Object create()
	{
		int i = this.kind;
		Object obj = this.target;

		// Kind 14 holds a no-argument Constructor. Every other kind holds a Class, which is
		// instantiated without calling any of its constructors.
		switch (i) {
			default: {
				Class rawType = (Class) obj;
				try {
					// No constructor runs here, so field initialisers and constructor logic are
					// skipped for the new instance.
					return InstanceAllocator.INSTANCE.newInstance(rawType);
				} catch (Exception e) {
					throw new RuntimeException("Unable to create instance of " + rawType + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e);
				}
			}
			case 14: {
				Constructor constructor = (Constructor) obj;
				try {
					// A null argument array is accepted as an empty argument list for a
					// no-argument constructor.
					return constructor.newInstance(null);
				} catch (InstantiationException e) {
					throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(constructor) + "' with no args", e);
				} catch (InvocationTargetException e) {
					// The cause is passed on, so the constructor's own exception is reported
					// rather than the reflective wrapper.
					throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(constructor) + "' with no args", e.getCause());
				} catch (IllegalAccessException e) {
					throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
				}
			}
		}
	}

	public Object apply(Object obj)
	{
		int i = this.kind;
		Object obj2 = this.target;

		switch (i) {
			default: {
				return ((ProcessCameraProvider.Companion) null).a((ConstantFunction) obj2, obj);
			}
			case 4: {
				return LifecycleCameraProvider.Companion.b((UnaryFunction) obj2, obj);
			}
		}
	}

	public Object attachCompleter(CallbackToFutureAdapter.Completer completer)
	{
		return AudioSource.a((AudioSource) this.target, completer);
	}

	public void onActivityResult(Object obj)
	{
		int i = this.kind;
		Object obj2 = this.target;

		switch (i) {
			default: {
				ScanDetailsFragment this_scanDetailsFragment = (ScanDetailsFragment) obj2;
				Uri uri = (Uri) obj;
				// A null uri means no document was chosen, and nothing happens.
				if (uri != null) {
					try {
						// Flag 3 is read plus write permission (1 | 2). Failure is ignored so the
						// export still runs without a persisted grant.
						this_scanDetailsFragment.requireContext().getContentResolver().takePersistableUriPermission(uri, 3);
					} catch (Throwable ignor) {
						// continue without a persisted permission
					}

					String streamUrisJson;
					try {
						streamUrisJson = "[\"" + uri.toString().replace("\"", "\\\"") + "\"]";
					} catch (Throwable t) {
						streamUrisJson = "[\"" + uri + "\"]";
					}

					String outBaseName = null;
					try {
						String displayName = FeatureFlags.getDisplayName(this_scanDetailsFragment.requireContext(), uri);
						if (displayName != null && !displayName.trim().isEmpty()) {
							String trimmed = displayName.trim();
							int lastDot = trimmed.lastIndexOf('.');
							// Only the last extension is stripped, and only when the dot is not
							// the first character. For example, "scan.v2.pdf" becomes "scan.v2"
							// and ".pdf" stays ".pdf".
							outBaseName = lastDot > 0 ? trimmed.substring(0, lastDot) : trimmed;
						}
					} catch (Throwable t) {
						outBaseName = null;
					}

					// The export runs on a new thread, off the thread that delivered the result.
					new Thread(new ExportTaskRunnable(this_scanDetailsFragment, streamUrisJson, outBaseName, 3)).start();
				}

				return;
			}
			case 1: {
				ExportOptionsDialogFragment this_exportOptionsDialogFragment = (ExportOptionsDialogFragment) obj2;
				Uri uri = (Uri) obj;
				// Skips the result when no uri was chosen or the fragment has no context.
				if (uri != null && this_exportOptionsDialogFragment.getContext() != null) {
					this_exportOptionsDialogFragment.getContext().getContentResolver().takePersistableUriPermission(uri, 3);
					
					Context context = this_exportOptionsDialogFragment.getContext();
                    String uriString = uri.toString();
                    // The uri is stored before the inbox flag is set, so an enabled inbox always
                    // has a stored uri.
                    MatchRangeFactory.getPreferences(context).edit().putString("inbox_uri", uriString).apply();

					MatchRangeFactory.getPreferences(this_exportOptionsDialogFragment.getContext()).edit().putBoolean("inbox_enabled", true).apply();
					// The switch can be null when the dialog's views are not created.
					if (this_exportOptionsDialogFragment.inboxSwitch != null) {
						this_exportOptionsDialogFragment.inboxSwitch.setChecked(true);
					}
					this_exportOptionsDialogFragment.refreshInboxViews();
				}
				return;
			}
		}
	}

	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat)
	{
		MainActivity this_mainActivity = (MainActivity) this.target;

		Insets androidXInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
		MaterialToolbar toolbar = this_mainActivity.findViewById(R.id.toolbar);
		if (toolbar != null) {
			// Only the top system-bar inset is applied. The left, right and bottom padding are
			// kept as they are.
			toolbar.setPadding(toolbar.getPaddingLeft(), androidXInsets.top, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
		}
		// The insets are returned unconsumed, so child views still receive them.
		return windowInsetsCompat;
	}

	public void onCancel()
	{
		SpecialEffectsController.Operation.a((SpecialEffectsController.Operation) this.target);
	}

	public void onCornerSizeChange(float f)
	{
		MaterialButton.b((MaterialButton) this.target, f);
	}

	public void onFragmentResult(String str, Bundle bundle)
	{
		FragmentKt.a((DialogShowHandler) this.target, str, bundle);
	}

	public boolean onMenuItemClick(MenuItem menuItem)
	{
		MinimapView this_minimapView = (MinimapView) this.target;

		// Item ids 1 and 2 toggle the OCR boxes and the heatmap on the minimap.
		if (menuItem.getItemId() == 1) {
			this_minimapView.setShowOcrBoxes(!this_minimapView.showOcrBoxes);
			return true;
		}
		if (menuItem.getItemId() == 2) {
			this_minimapView.setShowHeatmap(!this_minimapView.showHeatmap);
			return true;
		}
		// Returning false leaves other menu items to other handlers.
		return false;
	}

	public boolean onNavigationItemSelected(MenuItem menuItem)
	{
		return NavigationUI.e((NavController) this.target, menuItem);
	}

	public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments)
	{
		return BottomSheetDragHandleView.a((BottomSheetDragHandleView) this.target, view, arguments);
	}

	public void run(Canvas canvas)
	{
		int i = this.kind;
		Object obj = this.target;

		// Kind 12 draws through MaskableFrameLayout, and every other kind through NavigationView.
		switch (i) {
			default: {
				NavigationView.a((NavigationView) obj, canvas);
				return;
			}
			case 12: {
				MaskableFrameLayout.b((MaskableFrameLayout) obj, canvas);
				return;
			}
		}
	}
}
