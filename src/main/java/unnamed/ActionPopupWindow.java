/*
 * Shows a list in a focusable drop-down popup. The constructor inflates a layout holding a
 * ListView, attaches the given adapter and sizes the window, and callers then register a click
 * listener for the rows. MenuAdapter is one such adapter: it has two fixed entries, each a string
 * label and an icon, drawn through a recycled row view and its ViewHolder.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class ActionPopupWindow extends PopupWindow {

    private BaseAdapter adapter;
    private ListView listView;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * The adapter is stored before initView runs, because initView attaches it to the list; a null
     * adapter leaves the list empty.
     */
    public ActionPopupWindow(Context context, BaseAdapter adapter) {
        super(context);
        this.adapter = adapter;
        initView(context);
    }

    /**
     * A null listener is ignored, and any listener set earlier stays attached.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        if (listView != null && itemClickListener != null) {
            this.itemClickListener = itemClickListener;
            listView.setOnItemClickListener(this.itemClickListener);
        }
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_window_list_view, null);
        listView = (ListView) view.findViewById(R.id.listView);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        setContentView(view);
        // Width comes from a dimension resource and the cast truncates it to whole pixels; height
        // wraps the list's content.
        setWidth((int) context.getResources().getDimension(R.dimen.pop_down_window_width));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside-touchable, with a background drawable set, lets a touch outside the popup close
        // it; focusable gives the popup key focus, so the back key reaches it.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        setFocusable(true);
    }

    public static class MenuAdapter extends BaseAdapter {
        /**
         * labels and icons are parallel arrays, so entry i of one pairs with entry i of the other
         * and both must keep the same length; getCount reads labels alone.
         */
        private int[] labels = {R.string.download, R.string.delete};
        private int[] icons = {R.drawable.icon_camera_download, R.drawable.icon_camera_delete};

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            // Both the item and its id are the label's string resource id, not the text shown.
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return labels[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // when a new row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_pop_window_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(labels[position]);
            holder.icon.setImageResource(icons[position]);
            return convertView;
        }


        public static class ViewHolder {
            final View rootView;
            final ImageView icon;
            final TextView label;

            public ViewHolder(View rootView) {
                this.rootView = rootView;
                this.icon = (ImageView) rootView.findViewById(R.id.func_icon);
                this.label = (TextView) rootView.findViewById(R.id.func_name);
            }

        }


    }
}
