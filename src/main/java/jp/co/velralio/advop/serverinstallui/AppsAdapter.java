/*
 * Binds a list of string maps to list rows: getCount and getItem read straight from the list given
 * to the constructor, getItemId is the position, and getView inflates or reuses a row and fills
 * its four text views from one map.
 */
package jp.co.velralio.advop.serverinstallui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.installer.R;

/**
 * List adapter of the version list: one R.layout.tableitem row per app, showing the map values
 * APP_NAME, MODULE_ID, ID and APP_VER.
 */
public class AppsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Map<String, String>> apps;

    public AppsAdapter(Context context, List<Map<String, String>> apps) {
        this.inflater = LayoutInflater.from(context);
        // Kept by reference, so later changes to the list are seen on the next getCount and
        // getView calls.
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder, so the views are looked up only once per row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tableitem, parent, false);
            holder = new ViewHolder();
            holder.textview_appname = (TextView) convertView.findViewById(R.id.tv_appname);
            holder.textview_moduleid = (TextView) convertView.findViewById(R.id.tv_moduleid);
            holder.textView_id = (TextView) convertView.findViewById(R.id.tv_id);
            holder.textview_version = (TextView) convertView.findViewById(R.id.tv_version);
            // The holder is stored as the row's tag so that the else branch can cast it back on
            // reuse.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, String> app = apps.get(position);
        holder.textview_appname.setText(app.get("APP_NAME"));
        // The module id key comes from FileOperation.TAG_MODULE_ID while the other three keys are
        // literals; all four must match the keys of the maps in the list.
        holder.textview_moduleid.setText(app.get(FileOperation.TAG_MODULE_ID));
        holder.textView_id.setText(app.get("ID"));
        holder.textview_version.setText(app.get("APP_VER"));

        return convertView;
    }
}
