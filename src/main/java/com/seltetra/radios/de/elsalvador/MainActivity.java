/*
 * Fills stationIds when the content view is built and reads it again on each tap, so a list
 * position maps to the same station id in both places; this screen reports no parent and keeps its
 * toolbar.
 */
package com.seltetra.radios.de.elsalvador;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the stations of R.array.stations by their titles and opens the tapped
 * station's screen, Radio<id>.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
    private String[] stationIds;

    @Override
    protected void setContentView()
    {
        this.stationIds = this.getResources().getStringArray(R.array.stations);
        String[] titles = new String[this.stationIds.length];
        for (int i = 0; i < titles.length; i++)
        {
            // Looks the title up by name at run time; an id without a matching
            // Radio<id>_activity_title string gets identifier 0, which getString rejects with an
            // exception.
            titles[i] = this.getString(this.getResources().getIdentifier("Radio" + this.stationIds[i] + "_activity_title", "string", this.getPackageName()));
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        this.setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position indexes stationIds directly because titles was built in the same order, so the
        // adapter's rows line up with the ids.
        this.startActivity(new Intent().setClassName(this, this.getPackageName() + ".Radio" + this.stationIds[position]));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
