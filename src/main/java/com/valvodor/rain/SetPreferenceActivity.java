/*
 * Shows the app's settings as a list of preference headers loaded from an XML resource, with an
 * action-bar Up arrow that acts like the Back key.
 */
package com.valvodor.rain;

import android.preference.PreferenceActivity;
import android.view.MenuItem;

import java.util.List;

public class SetPreferenceActivity extends PreferenceActivity {

    //================================================
    // onBuildHeaders
    //================================================
    @Override
    public void onBuildHeaders(List<Header> target) {
        // The superclass builds its headers first; the resource entries loaded below are added to
        // the same target list.
        super.onBuildHeaders(target);

        // Enable "Up" navigation at the left of action-bar
        getActionBar().setDisplayHomeAsUpEnabled(true);

        loadHeadersFromResource(R.xml.preferenceheaders, target);
    }

    //================================================
    // onOptionsItemSelected for action bar item
    //================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home: // back to previous screen

                // Up is handled as Back, so it returns to whichever screen opened this one rather
                // than to a fixed parent activity.
                onBackPressed();
                break;

            default:

                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    //================================================
    // isValidFragment
    //================================================
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        Boolean knownFrag = true;
        return knownFrag;
    }

}
