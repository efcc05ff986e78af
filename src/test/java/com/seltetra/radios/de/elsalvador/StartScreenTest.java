/*
 * Launches MainActivity with the launcher intent and checks the action bar title against app_name.
 * It also checks that the station list has one row per entry of the stations array, the text of
 * the 83064 row, and that each row shows the string resource named Radio plus the id plus
 * _activity_title.
 */
package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest
{
    @Test
    public void startScreenListsTheStationsItIsGiven()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        String[] ids = activity.getResources().getStringArray(R.array.stations);
        ListAdapter list = ((ListView)activity.findViewById(android.R.id.list)).getAdapter();
        assertEquals(ids.length, list.getCount());
        assertEquals("Station 83064", list.getItem(java.util.Arrays.asList(ids).indexOf("83064")));
        for (int i = 0; i < ids.length; i++)
        {
            // The title is looked up by a name built from the id; for id 83064 it is
            // Radio83064_activity_title.
            int title = activity.getResources().getIdentifier("Radio" + ids[i] + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(title), list.getItem(i));
        }
    }
}
