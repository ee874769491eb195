/*
 * Feeds a list view with device menu rows, one per DeviceMenuItem in the list given at
 * construction. getView inflates the row layout once and stores its three child views in a holder
 * kept as the view's tag. On recycled views it reads that holder back, then fills the title and
 * value and shows the icon only for enabled items.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceMenuItem> items;

    public DeviceListAdapter(Context context, List<DeviceMenuItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the boxed position, not the DeviceMenuItem, so callers that want the item must
        // index the list themselves.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceMenuItem item = items.get(position);
        DeviceViewHolder holder;
        if (convertView == null) {
            // The layout is inflated without a parent, so the list view supplies the row's layout
            // parameters.
            convertView = LayoutInflater.from(context).inflate(R.layout.base_device_listview_item, null);

            holder = new DeviceViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.listview_item_name);
            holder.valueText = (TextView) convertView.findViewById(R.id.listview_item_value);
            holder.icon = (ImageView) convertView.findViewById(R.id.listview_item_icon);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        holder.nameText.setText(item.getTitle());
        holder.valueText.setText(item.getValue());

        int iconVisibility = item.isEnabled() ? View.VISIBLE : View.GONE;
        holder.icon.setVisibility(iconVisibility);

        return convertView;
    }

    class DeviceViewHolder {
        private TextView nameText;
        private TextView valueText;
        private ImageView icon;

        private DeviceViewHolder() {
        }
    }
}
