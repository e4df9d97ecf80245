// LIB parts of UiTaskRunnable (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.callbacks;

import android.graphics.Typeface;
import androidx.camera.core.SessionConfig;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.featuregroup.impl.ResolvedFeatureGroup;
import androidx.camera.core.impl.utils.MappingRedirectableLiveData;
import androidx.camera.core.impl.utils.Threads;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.video.internal.BufferProvider;
import androidx.camera.video.internal.audio.AudioSource;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.constraintlayout.motion.widget.ViewTransition;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.LiveData;
import androidx.room.TransactionExecutor;
import androidx.window.embedding.ExtensionEmbeddingBackend;
import androidx.window.layout.SidecarWindowBackend;
import androidx.window.layout.WindowLayoutInfo;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one of several deferred calls: taskId picks the case, and obj and payload are cast to the
 * two types that case needs and handed to a static helper. A mismatch between taskId and the
 * stored objects fails with ClassCastException when run is called.
 */
final class UiTaskRunnable {
    public final void run() {
        // Each case returns right after its call, so none falls through into the next.
        switch (taskId) {
            // Every taskId not listed, including values below 16, is treated as a window layout
            // change carrying a WindowLayoutInfo.
            default: {
                SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a((SidecarWindowBackend.WindowLayoutChangeCallbackWrapper)obj, (WindowLayoutInfo)payload);
                return;
            }
            case 28: {
                ExtensionEmbeddingBackend.SplitListenerWrapper.a((ExtensionEmbeddingBackend.SplitListenerWrapper)obj, (ArrayList)payload);
                return;
            }
            case 27: {
                // Here obj holds the Runnable and payload the TransactionExecutor.
                TransactionExecutor.a((Runnable)obj, (TransactionExecutor)payload);
                return;
            }
            case 26: {
                ResourcesCompat.FontCallback.a((ResourcesCompat.FontCallback)obj, (Typeface)payload);
                return;
            }
            case 25: {
                ViewTransition.a((ViewTransition)obj, (View[])payload);
                return;
            }
            case 24: {
                AudioSource.i((AudioSource)obj, (AudioSource.AudioSourceCallback)payload);
                return;
            }
            case 23: {
                AudioSource.f((AudioSource)obj, (CallbackToFutureAdapter.Completer)payload);
                return;
            }
            case 22: {
                // Unlike cases 21, 23 and 24, obj here is the callback rather than the
                // AudioSource, and payload is the Throwable.
                AudioSource.c((AudioSource.AudioSourceCallback)obj, (Throwable)payload);
                return;
            }
            case 21: {
                AudioSource.d((AudioSource)obj, (BufferProvider)payload);
                return;
            }
            case 20: {
                // obj is the ResolvedFeatureGroup, not a LifecycleCamera; the SessionConfig comes
                // in payload.
                LifecycleCamera.a((ResolvedFeatureGroup)obj, (SessionConfig)payload);
                return;
            }
            case 19: {
                DualSurfaceProcessor.f((DualSurfaceProcessor)obj, (SurfaceOutput)payload);
                return;
            }
            case 18: {
                DualSurfaceProcessor.g((DualSurfaceProcessor)obj, (SurfaceRequest)payload);
                return;
            }
            case 17: {
                // The Runnable and the latch are passed together to the Threads helper.
                Threads.a((Runnable)obj, (CountDownLatch)payload);
                return;
            }
            case 16: {
                MappingRedirectableLiveData.a((MappingRedirectableLiveData)obj, (LiveData)payload);
                return;
            }
        }
    }
}
