/*
 * Sets up the app's one window. onCreate inflates activity_main and makes the toolbar the action
 * bar. It then ties both the toolbar (title, up arrow) and the bottom navigation bar to the
 * NavController of nav_host_fragment. onSupportNavigateUp asks that same controller first, so the
 * up arrow and the navigation bar always act on one back stack.
 */
package de.brirovex.makeacopy;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.callbacks.CallbackDispatcher;

/**
 * The single activity: a toolbar above the navigation host that shows the app's screens, and a
 * navigation bar below it whose items (camera, library) are top-level destinations.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar takes the top system-bar inset as its top padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_root), new CallbackDispatcher(2, this));
        // The cast assumes setContentView already created nav_host_fragment as a NavHostFragment.
        // If the id is missing, findFragmentById returns null and getNavController throws.
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = host.getNavController();
        NavigationUI.setupActionBarWithNavController(
                this,
                navController,
                new AppBarConfiguration.Builder(R.id.cameraFragment, R.id.collectionsFragment).build());
        NavigationUI.setupWithNavController((BottomNavigationView) findViewById(R.id.bottom_nav), navController);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The default handling runs only when the controller has nothing to pop, for example on a
        // top-level destination.
        return host.getNavController().navigateUp() || super.onSupportNavigateUp();
    }
}
