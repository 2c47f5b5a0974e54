/*
 * Feeds rows of labelled icons to a list, drawing one row in the accent color and tinting the rest
 * for the light or dark theme. labels sets the row count and icons is read at the same positions,
 * so icons must be at least as long. Accent and theme come from static BaseActivity state each
 * time a row is bound.
 */
package us.syvitro.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import us.syvitro.R;
import us.syvitro.activities.BaseActivity;

public final class ColorOptionAdapter extends BaseAdapter {
    private Context context;
    private String[] labels;
    private int[] icons;
    /**
     * Starts at 0, so the first row is drawn as selected until setSelectedPosition changes it.
     */
    private int selectedPosition = 0;
    /**
     * When true, unselected rows get a transparent background instead of the grey one.
     */
    private boolean hideHighlight;

    public ColorOptionAdapter(Context context, String[] labels, int[] icons, boolean hideHighlight) {
        this.context = context;
        this.labels = labels;
        this.icons = icons;
        this.hideHighlight = hideHighlight;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    public void setSelectedPosition(int position) {
        // Only 1 and 3 change the selection, mapping to rows 0 and 2; any other value keeps the
        // previous row but still redraws. For example, 3 selects row 2, while 2 leaves the
        // selection unchanged.
        if (position == 1 || position == 3) {
            selectedPosition = position - 1;
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row already has its holder in the tag, so the label and icon lookups run only
        // once per inflated view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.icon_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String label = labels[position];
        int icon = icons[position];



        // The selected row gets the selected background and the accent on text and icon; MULTIPLY
        // scales each icon pixel by the accent, so white areas take the accent exactly.
        if (position == selectedPosition) {
            convertView.findViewById(R.id.item_container).setBackgroundColor(ContextCompat.getColor(context, R.color.selected_background));
            holder.labelView.setTextColor(BaseActivity.getAccentColor());
            holder.iconView.setColorFilter(new PorterDuffColorFilter(BaseActivity.getAccentColor(), PorterDuff.Mode.MULTIPLY));
        } else {
            // Every branch sets text, icon filter and background, so a recycled row never keeps
            // the previous row's highlight. The dark theme swaps the roles of the two greys used
            // for the light theme.
            if (BaseActivity.isLightTheme()) {
                int middleGrey = ContextCompat.getColor(context, R.color.middle_grey);
                holder.labelView.setTextColor(middleGrey);
                if (!hideHighlight) {
                    convertView.findViewById(R.id.item_container).setBackgroundColor(ContextCompat.getColor(context, R.color.extra_light_grey));
                } else {
                    convertView.findViewById(R.id.item_container).setBackgroundColor(Color.TRANSPARENT);
                }
                holder.iconView.setColorFilter(new PorterDuffColorFilter(middleGrey, PorterDuff.Mode.MULTIPLY));
            } else {
                int extraLightGrey = ContextCompat.getColor(context, R.color.extra_light_grey);
                holder.labelView.setTextColor(extraLightGrey);
                holder.iconView.setColorFilter(new PorterDuffColorFilter(extraLightGrey, PorterDuff.Mode.MULTIPLY));
                if (!hideHighlight) {
                    convertView.findViewById(R.id.item_container).setBackgroundColor(ContextCompat.getColor(context, R.color.middle_grey));
                } else {
                    convertView.findViewById(R.id.item_container).setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        holder.labelView.setText(label);
        holder.iconView.setImageResource(icon);
        return convertView;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list; selectedPosition is
     * kept and may point past a shorter new list.
     */
    public void updateItems(String[] labels, int[] icons) {
        this.labels = labels;
        this.icons = icons;
    }

    private final class ViewHolder {
        TextView labelView;
        ImageView iconView;

        public ViewHolder(View v) {
            labelView = (TextView) v.findViewById(R.id.item_label);
            iconView = (ImageView) v.findViewById(R.id.item_icon);
        }
    }
}
