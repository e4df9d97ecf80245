// LIB parts of CallbackDispatcher (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.callbacks;

import android.graphics.Canvas;
import android.os.Bundle;
import androidx.arch.core.util.Function;
import androidx.camera.lifecycle.LifecycleCameraProvider;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.internal.audio.AudioSource;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.os.CancellationSignal;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.fragment.app.FragmentKt;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.SpecialEffectsController;
import androidx.navigation.NavController;
import androidx.navigation.ui.NavigationUI;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.canvas.CanvasCompat;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import app.instances.InstanceAllocator;
import app.instances.InstanceFactory;
import app.functions.DialogShowHandler;
import app.lifecycle.ConstantFunction;
import app.lifecycle.UnaryFunction;
import app.reflect.ReflectionUtils;

/**
 * One object stands in for many single-method callbacks: each method casts target to the type its
 * helper needs and forwards to it, and kind picks between helpers where one interface serves
 * several uses. A target of the wrong type for the method called fails with ClassCastException at
 * the cast.
 */
final class CallbackDispatcher implements Function, CallbackToFutureAdapter.Resolver, FragmentResultListener, CancellationSignal.OnCancelListener, NavigationBarView.OnItemSelectedListener, AccessibilityViewCommand, MaterialShapeDrawable.OnCornerSizeChangeListener, CanvasCompat.CanvasOperation, InstanceFactory
{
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
					// Any exception from the allocator, checked or not, is wrapped with the type
					// named in the message and kept as the cause.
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
					// Constructor.newInstance throws this when the declaring class is abstract.
					throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(constructor) + "' with no args", e);
				} catch (InvocationTargetException e) {
					// The cause is passed on, so the constructor's own exception is reported
					// rather than the reflective wrapper.
					throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(constructor) + "' with no args", e.getCause());
				} catch (IllegalAccessException e) {
					// Constructor.newInstance throws this when the constructor is not accessible
					// to the caller; the exception is kept as the cause.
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
			// Kind 4 casts target to UnaryFunction and hands it with the input to the
			// LifecycleCameraProvider helper, returning its result.
			case 4: {
				return LifecycleCameraProvider.Companion.b((UnaryFunction) obj2, obj);
			}
		}
	}

	public Object attachCompleter(CallbackToFutureAdapter.Completer completer)
	{
		// The helper's return value goes back to CallbackToFutureAdapter, which uses it to
		// describe the future.
		return AudioSource.a((AudioSource) this.target, completer);
	}

	public void onCancel()
	{
		// Cancellation carries no arguments, so only the target operation is passed on.
		SpecialEffectsController.Operation.a((SpecialEffectsController.Operation) this.target);
	}

	public void onCornerSizeChange(float f)
	{
		// The new corner size f is forwarded together with the button it is reported for.
		MaterialButton.b((MaterialButton) this.target, f);
	}

	public void onFragmentResult(String str, Bundle bundle)
	{
		// Request key and result bundle are passed through unchanged.
		FragmentKt.a((DialogShowHandler) this.target, str, bundle);
	}

	public boolean onNavigationItemSelected(MenuItem menuItem)
	{
		// The helper's boolean is returned as is; NavigationBarView shows the item as selected
		// only when it is true.
		return NavigationUI.e((NavController) this.target, menuItem);
	}

	public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments)
	{
		// Returns whether the helper handled the accessibility command; view and arguments are
		// passed unchanged.
		return BottomSheetDragHandleView.a((BottomSheetDragHandleView) this.target, view, arguments);
	}

	public void run(Canvas canvas)
	{
		int i = this.kind;
		Object obj = this.target;

		// Kind 12 draws through MaskableFrameLayout, and every other kind through NavigationView.
		switch (i) {
			default: {
				// Any kind other than 12 must hold a NavigationView here.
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
