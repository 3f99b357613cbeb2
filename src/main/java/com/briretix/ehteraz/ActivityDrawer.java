/*
 * Base activity for screens with a navigation drawer. A subclass calls initNavigationDrawer with
 * its root view and toolbar; after that, drawer taps go through onNavigationItemSelected, either
 * to a HomeActivity feature or to the about, settings, FAQ or privacy screen. The drawer layout,
 * navigation view and toggle are fields that the lifecycle overrides share once setup has run.
 * selectNavigationItem marks the current entry, and onPostCreate and onConfigurationChanged keep
 * the toggle in step with the drawer.
 */
package com.briretix.ehteraz;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.briretix.ehteraz.Logging.OrbisLogging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ActivityDrawer extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    String TAG = ActivityDrawer.class.getSimpleName();

    /**
     * ITEM_NONE is -1, which no resource id can equal, and means "clear every check"; the other
     * constants reuse menu ids so they can go straight to findItem.
     */
    public static final int  ITEM_NONE      = -1;
    public static final int  ITEM_STATUS  = R.id.nav_broadcast;
    public static final int  ITEM_NOT  = R.id.nav_not;
    public static final int  ITEM_INFO= R.id.nav_info;
    public static final int  ITEM_CALL= R.id.nav_call;
    public static final int  ITEM_VAC= R.id.nav_vac;

    /**
     * Limits NavItem-annotated ints to these constants for lint checks; with source retention,
     * nothing of this is kept at runtime.
     */
    @IntDef({ITEM_NONE, ITEM_STATUS, ITEM_NOT, ITEM_INFO,ITEM_CALL,ITEM_VAC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NavItem{}

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public void onResume() {
        super.onResume();
        // Closes the drawer without animation, so a screen the user comes back to does not show
        // the drawer still open.
        mDrawerLayout.closeDrawer(GravityCompat.START, false);
    }

    @Override
    public void onBackPressed() {
        // Before initNavigationDrawer has run, back is consumed and the activity stays open.
        if (mDrawerLayout == null) return;
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Tapping the entry that is already checked does nothing and returns true, so the current
        // screen is not opened again.
        if(menuItem.isChecked())
            return true;

        int id = menuItem.getItemId();

        switch (id)
        {

            case R.id.nav_broadcast:
                HomeActivity.displayActivityFeature(this, HomeActivity.Feature.status);
                break;
            case R.id.nav_call:
                HomeActivity.displayActivityFeature(this, HomeActivity.Feature.call);
                break;
            case R.id.nav_info:
                HomeActivity.displayActivityFeature(this, HomeActivity.Feature.info);
                break;
            case R.id.nav_not:
                HomeActivity.displayActivityFeature(this, HomeActivity.Feature.notify);
                break;
            case R.id.nav_vac:
                HomeActivity.displayActivityFeature(this, HomeActivity.Feature.vaccination);
                break;
            case R.id.nav_about:
                AboutActivity.launchActivity(this);
                break;
            case R.id.nav_settings:
                ActivitySettings.launchActivity(this);
                break;
            case R.id.nav_faq:
                FAQAppActivity.launchActivity(this);
                break;
            case R.id.nav_priv:
                PrivacyActivity.launchActivity(this);
                break;

            default:
                // Returning false for an unknown id tells NavigationView not to show that item as
                // selected.
                return false;
        }

        return true;
    }

    protected void initNavigationDrawer(View view, Toolbar toolbar)
    {
        // The drawer layout is looked up in the given view, but the navigation view is looked up
        // in the activity's own content, so both must be in the view set as content.
        mDrawerLayout = view.findViewById(R.id.drawer_drawerlayout);
        mNavigationView = findViewById(R.id.drawer_navigationview);

        mNavigationView.setNavigationItemSelectedListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's navigation button opens the drawer directly instead of acting as up.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // Passes zero for both accessibility strings; the toggle only tracks the drawer and asks
        // for the options menu to be rebuilt on each open and close.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            @SuppressLint("RestrictedApi")
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Status is checked as the default entry every time the drawer is set up.
        selectNavigationItem(ITEM_STATUS);

    }

    protected void selectNavigationItem(@NavItem int id)
    {
        if(mNavigationView == null)
        {
            OrbisLogging.Logd(TAG,"Navigation View is null");
            return;
        }

        final Menu menu = mNavigationView.getMenu();
        if(id == ITEM_NONE)
        {
            // Clears the check on every item, so no entry looks current.
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setChecked(false);
        }
        else
        {
            final MenuItem item = menu.findItem(id);
            // An id that is not in this menu leaves the current check unchanged.
            if(item == null)
            {
                //MENU not found
                return;
            }
            item.setChecked(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Null until initNavigationDrawer runs, so activities that never set up a drawer skip the
        // sync.
        if(mDrawerToggle!= null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(mDrawerToggle!= null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }
}
