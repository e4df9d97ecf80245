/*
 * Starts MainActivity under Robolectric with no camera registered and no permission granted, then
 * checks the nav host. The first test requires the camera destination to be current, with its
 * fragment showing the permission message. The second clicks the navigation items, whose view ids
 * are the destination ids, to move to the collections destination and back. The main looper is
 * idled after each action so that pending fragment transactions have run before the assertions.
 */
package de.brirovex.makeacopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import de.brirovex.makeacopy.ui.camera.CameraFragment;
import de.brirovex.makeacopy.ui.library.CollectionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity starts with its toolbar and the camera screen as the start destination. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {
  @Test
  public void startsWithToolbarAndCameraScreen() {
    // setup() takes the activity through create, start, resume and becoming visible.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Idling runs posted work, such as the navigation's fragment transaction and the camera
    // screen's permission handling.
    ShadowLooper.idleMainLooper();

    assertTrue(activity.findViewById(R.id.toolbar).isShown());
    NavHostFragment host =
        (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    assertEquals(R.id.cameraFragment, host.getNavController().getCurrentDestination().getId());
    // The child manager's primary navigation fragment is the fragment the current destination
    // shows.
    Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
    assertTrue(shown instanceof CameraFragment);
    CameraFragment camera = (CameraFragment) shown;
    // Without the camera permission the screen asks for it and says so.
    assertTrue(camera.binding.statusText.isShown());
    assertEquals(
        activity.getString(R.string.camera_permission_required),
        camera.binding.statusText.getText().toString());
  }

  @Test
  public void navigationBarSwitchesBetweenCameraAndLibrary() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavHostFragment host =
        (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

    // The navigation item is found by the destination id itself, so clicking it navigates to that
    // destination.
    activity.findViewById(R.id.collectionsFragment).performClick();
    // The click's fragment change is queued on the main looper; idling commits it before the
    // checks.
    ShadowLooper.idleMainLooper();
    assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof CollectionsFragment);
    // A top-level destination: no Up arrow.
    assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

    activity.findViewById(R.id.cameraFragment).performClick();
    ShadowLooper.idleMainLooper();
    // Both the controller's destination and the shown fragment are checked, so a destination
    // change that left the old fragment in place would still fail.
    assertEquals(R.id.cameraFragment, host.getNavController().getCurrentDestination().getId());
    assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof CameraFragment);
  }
}
