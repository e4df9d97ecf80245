// LIB parts of DispatchRunnable (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.ui.listeners;

import android.content.IntentSender;
import androidx.activity.ComponentActivity$activityResultRegistry$1;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.profileinstaller.DeviceProfileWriter;

/**
 * Runs one deferred call chosen by kind, always passing the stored target and index, while the
 * value field is cast to a different type in each branch. Kinds 2 and 3 pass a SynchronousResult
 * or a SendIntentException to the activity result registry object, and all other kinds go to
 * DeviceProfileWriter.a with value left uncast.
 */
final class DispatchRunnable implements Runnable {
  @Override
  public final void run() {
    switch (kind) {
      case 2:
        {
          ComponentActivity$activityResultRegistry$1 launcher =
              (ComponentActivity$activityResultRegistry$1) target;
          // When kind is 2, value must hold a SynchronousResult, or this cast throws
          // ClassCastException.
          ActivityResultContract.SynchronousResult input =
              (ActivityResultContract.SynchronousResult) value;
          ComponentActivity$activityResultRegistry$1.d(launcher, index, input);
          return;
        }
      case 3:
        {
          ComponentActivity$activityResultRegistry$1 launcher =
              (ComponentActivity$activityResultRegistry$1) target;
          // When kind is 3, value must hold a SendIntentException, and target needs the same
          // registry type as in kind 2.
          IntentSender.SendIntentException exception =
              (IntentSender.SendIntentException) value;
          ComponentActivity$activityResultRegistry$1.c(launcher, index, exception);
          return;
        }
      // Every kind other than 0 to 3 ends up here, so an unknown kind is cast to
      // DeviceProfileWriter.
      default:
        {
          DeviceProfileWriter.a((DeviceProfileWriter) target, index, value);
          return;
        }
    }
  }
}
