package com.seltetra.radios.de.elsalvador;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of every screen: it sets the screen's content view, its action bar (title, and the way up
 * to the parent screen that getParentClassNamesArray names) and its options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity runs under a theme variant, such as "material", by its theme's
     * name.
     */
    public static class ActivityChecker
    {
        public boolean isReachable(Activity activity, String variant)
        {
            try
            {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(variant);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }
    }

    // Called by onCreate to set the screen's layout
    protected abstract void setContentView();

    // Names of the screens this one goes up to, the first found is started
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(this.getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return this.getClass().getSimpleName();
    }

    // Called when the ad service has an ad ready after the screen was created
    public void onDelayedAdLoad()
    {
    }

    // Called with the toolbar's background and text colors; -1 means the theme's
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            if (!this.isToolbarEnabled())
            {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable() || this.isDetailActivity());
        }
    }

    public void setToolbarTitle(int titleId)
    {
        this.setTitle(titleId);
    }

    // The screens inflate their own menu; handled tells whether they added items
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
    {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            String[] parents = this.getParentClassNamesArray();
            for (String name : parents != null ? parents : new String[0])
            {
                try
                {
                    Intent intent = new Intent(this, Class.forName(name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    this.startActivity(intent);
                    this.finish();
                    return true;
                }
                catch (ClassNotFoundException e)
                {
                    // Try the next parent
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
