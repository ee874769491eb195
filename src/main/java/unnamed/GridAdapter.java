/*
 * Feeds a three-column grid with icon-and-label cells built from a list of GridItem. Each cell's
 * height is set so that all rows together fill half the screen below the status bar. In a French
 * locale the labels use the Abel font, which is loaded from assets at construction. Views are
 * recycled through a holder stored as each cell's tag.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.util.List;

public class GridAdapter extends BaseAdapter {

    private List<GridItem> items;

    private Context context;

    private Typeface typeface;
    private boolean frenchFont;

    public GridAdapter(List<GridItem> items, Context context) {
        this.items = items;
        this.context = context;
        // createFromAsset throws if the font file is missing, so the asset must ship with the app.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Abel-Regular.ttf");
        this.frenchFont = isFrenchLocale();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GridViewHolder holder;
        if (convertView == null){
            holder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.tv_item);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_item);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        // Example: a 1920 px screen with a 60 px status bar gives (1920 - 60) / 2 = 930; 7 items
        // make ceil(7/3) = 3 rows, so each cell is 310 px tall.
        float layoutHeight = (float) (SystemUtils.getScreenHeight(context)
                - SystemUtils.getStatusBarHeight(context)) / 2;
        // Three columns: every row gets an equal share of half the usable screen height
        double itemHeight = layoutHeight / Math.ceil((double) items.size() / 3);
        params.height = (int) itemHeight;
        convertView.setLayoutParams(params);

        // The locale is checked again for every cell, so the font follows whatever locale is
        // current when the cell is bound.
        if (typeface != null && isFrenchLocale()) {
            holder.label.setTypeface(typeface);
        }
        holder.label.setText(items.get(position).getLabel());
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, items.get(position).getIconResId()));

        return convertView;
    }

    private boolean isFrenchLocale() {
        // Matches any language code that starts with "fr".
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        return (lang != null && lang.startsWith("fr"));
    }

    static class GridViewHolder {
        private TextView label;
        private ImageView icon;
    }
}
