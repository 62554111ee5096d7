/*
 * Caches the four TextViews of one list row, each null until a caller assigns it.
 */
package jp.co.velralio.advop.serverinstallui;

import android.widget.TextView;

class ViewHolder {

    TextView textview_appname = null;
    TextView textview_moduleid = null;
    TextView textView_id = null;
    TextView textview_version = null;
}
