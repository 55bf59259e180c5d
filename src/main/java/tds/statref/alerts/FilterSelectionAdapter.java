/*
 * Shows a JSONArray of filter options as one checkbox per element. Each box's state comes from
 * that element's "selected" string. Check changes go to the host fragment, which finds the option
 * from the sr_index and sr_parentid tags. update swaps the host, items and parent id, then
 * refreshes the list.
 */
package tds.statref.alerts;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tds.statref.AlertFilterListFragment;
import tds.statref.R;

public final class FilterSelectionAdapter extends BaseAdapter
{
    private AlertFilterListFragment host;
    private JSONArray items;
    private int parentId;

    public FilterSelectionAdapter(AlertFilterListFragment host, JSONArray items, int parentId)
    {
        this.host = host;
        this.items = items;
        this.parentId = parentId;
    }

    public final void update(AlertFilterListFragment host, JSONArray items, int parentId)
    {
        this.host = host;
        this.items = items;
        this.parentId = parentId;

        notifyDataSetChanged();
    }

    public final int getCount()
    {
        return this.items.length();
    }

    public final Object getItem(int position)
    {
        try
        {
            return this.items.getJSONObject(position);
        }
        catch (JSONException ex)
        {
            // If the element is not a JSON object, the position itself is returned.
            return position;
        }
    }

    public final long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("InflateParams")
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        FragmentActivity activity = host.getActivity();

        // With the fragment detached there is no context for new views, so the given view, which
        // may be null, is returned unchanged.
        if (activity == null)
        {
            return view;
        }

        if (view == null || view.getClass() != CheckBox.class)
        {
            view = new CheckBox(activity);
        }

        CheckBox checkBox = (CheckBox) view;
        // The listener is cleared before rebinding, so setChecked on a recycled checkbox does not
        // report a false change to the host. It is reattached once the box shows its new state.
        checkBox.setOnCheckedChangeListener( null );

        try
        {
            JSONObject obj = this.items.getJSONObject(i);
            // The label key depends on the system: "name" for systemId 1, "displaytext" otherwise.
            checkBox.setText(obj.getString(this.host.systemId == 1 ? "name" : "displaytext"));
            checkBox.setTag( R.id.sr_index, i );
            checkBox.setTag( R.id.sr_parentid, this.parentId );
            String selected = obj.getString("selected");
            // Only the exact lowercase string "true" checks the box.
            checkBox.setChecked(selected != null && selected.equals("true"));
        }
        catch (JSONException e)
        {
            // On any JSON error the tags become -1, so the host can tell this row has no option
            // behind it.
            checkBox.setText("ERROR");
            checkBox.setTag(R.id.sr_index, -1);
            checkBox.setTag(R.id.sr_parentid, -1);
            checkBox.setChecked(false);
        }

        checkBox.setOnCheckedChangeListener( this.host );

        return view;
    }
}
