package com.syrevio.karaoke.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.model.Option;
import com.syrevio.karaoke.remote.phone.R;
import com.syrevio.karaoke.remote.phone.SyrevioRemoteActivity;

import java.util.ArrayList;

/**
 * The box's update list: name, value and a tick box per row, shown 50 rows at a time. A ticked
 * row is an option with isVisible, a row being downloaded one with isShow; its box is disabled.
 */
public class UpdateAdapter extends BaseAdapter implements MainTabs {
    public static final String TAG = UpdateAdapter.class.getSimpleName();
    private static final int PAGE_SIZE = 50;

    private SyrevioRemoteActivity activity;
    private ArrayList<Option> options;
    private int shownCount;
    /**
     * The option the box set last through setItemSelected.
     */
    private Option currentOption;
    private UpdateItemListener listener;

    public UpdateAdapter(SyrevioRemoteActivity activity, ArrayList<Option> options) {
        this.activity = activity;
        this.options = options;
        this.shownCount = Math.min(PAGE_SIZE, options.size());
    }

    public void setListener(UpdateItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return shownCount;
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UpdateHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_update, null);
            holder = new UpdateHolder();
            holder.name = convertView.findViewById(R.id.tv_update_name);
            holder.name.setTypeface(activity.typefaceHeavy);
            holder.value = convertView.findViewById(R.id.tv_update_value);
            holder.value.setTypeface(activity.typefaceLight);
            holder.select = convertView.findViewById(R.id.cb_update_select);
            convertView.setTag(holder);
        } else {
            holder = (UpdateHolder) convertView.getTag();
        }

        final Option option = options.get(position);
        holder.name.setText(option.getName());
        holder.value.setText(option.getValue());
        // Rows being downloaded show their value in orange and cannot be unticked.
        holder.value.setTextColor(activity.getResources().getColor(option.isShow() ? R.color.orange : R.color.grey_text));
        holder.select.setChecked(option.isVisible());
        holder.select.setEnabled(!option.isShow());

        // A click listener only hears the user, not the setChecked calls above.
        final CheckBox select = holder.select;
        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = select.isChecked();
                option.setVisible(checked);
                if (listener != null) {
                    listener.onSelectionChanged(option, checked);
                }
            }
        });

        // alternative item layout
        if ((position % 2) == 1) {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_2));
        } else {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_1));
        }

        return convertView;
    }

    /**
     * Shows the next 50 rows. Returns false once every row is shown.
     */
    public boolean loadMore(boolean notify) {
        shownCount = Math.min(shownCount + PAGE_SIZE, options.size());
        if (notify) {
            notifyDataSetChanged();
        }
        return shownCount < options.size();
    }

    public int getShownCount() {
        return shownCount;
    }

    public void setShownCount(int count) {
        shownCount = Math.min(count, options.size());
        notifyDataSetChanged();
    }

    /**
     * Ticks or unticks the option with this id. The option is remembered for getCurrentPosition
     * even when it already had that state. Returns false when the id is unknown or nothing
     * changed.
     */
    public boolean setItemSelected(int id, boolean selected) {
        for (Option option : options) {
            if (option.getId() == id) {
                currentOption = option;
                if (option.isVisible() == selected) {
                    return false;
                }
                option.setVisible(selected);
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    public void selectAll(boolean selected) {
        for (Option option : options) {
            option.setVisible(selected);
        }
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        for (Option option : options) {
            if (!option.isVisible()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSelection() {
        for (Option option : options) {
            if (option.isVisible()) {
                return true;
            }
        }
        return false;
    }

    public boolean isDownloading() {
        for (Option option : options) {
            if (option.isShow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row of the option the box set last, else of the first one being downloaded, else -1.
     */
    public int getCurrentPosition() {
        if (currentOption != null) {
            return options.indexOf(currentOption);
        }
        int size = options.size();
        for (int i = 0; i < size; i++) {
            if (options.get(i).isShow()) {
                return i;
            }
        }
        return -1;
    }

    public interface UpdateItemListener {
        void onSelectionChanged(Option option, boolean selected);
    }

    private static class UpdateHolder {
        public TextView name;
        public TextView value;
        public CheckBox select;
    }
}
