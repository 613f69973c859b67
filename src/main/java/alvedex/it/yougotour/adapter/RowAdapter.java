/*
 * Feeds the navigation drawer's RecyclerView with one header row built from name and email, then
 * one row per title with the icon at the same index. getItemViewType picks the row kind from the
 * position alone, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it.
 * All three calls must agree on the type, because each holder looks up only the views of its own
 * layout.
 */
package alvedex.it.yougotour.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import alvedex.it.yougotour.R;

/**
 * Drawer list: position 0 is the header showing the two strings, positions 1..n show titles[i-1]
 * with icons[i-1]. MainActivity handles a tap by adapter position.
 */
public class RowAdapter extends RecyclerView.Adapter<RowAdapter.ViewHolder> {

    /**
     * Any type other than TYPE_ITEM is treated as a header, both by the holder and by
     * onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private String[] titles;
    /**
     * Icon resource ids, read with the same index as titles, so this array must hold at least
     * titles.length entries.
     */
    private int[] icons;
    private String name;
    private String email;

    public RowAdapter(String[] titles, int[] icons, String name, String email) {
        this.titles = titles;
        this.icons = icons;
        this.name = name;
        this.email = email;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;
        TextView nameView;
        TextView emailView;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            // Only the views of this row's own layout are looked up; the other pair of fields
            // stays null.
            if (viewType == TYPE_ITEM) {
                textView = (TextView) itemView.findViewById(R.id.rowText);
                imageView = (ImageView) itemView.findViewById(R.id.rowIcon);
            } else {
                nameView = (TextView) itemView.findViewById(R.id.headerName);
                emailView = (TextView) itemView.findViewById(R.id.headerEmail);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_ITEM ? R.layout.drawer_row : R.layout.drawer_header;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            // Shifted by one for the header: position 3 shows titles[2] with icons[2].
            holder.textView.setText(titles[position - 1]);
            holder.imageView.setImageResource(icons[position - 1]);
        } else {
            holder.nameView.setText(name);
            holder.emailView.setText(email);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header: 8 titles give 9 rows, and an empty titles array still
        // shows the header.
        return titles.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }
}
