/*
 * Shows a list of alarms in a RecyclerView, followed by one extra trailing row with an add button.
 * The last position always maps to the add layout, and every earlier position binds the alarm at
 * the same index. Layout resource ids double as view types, so the holder is chosen from the type
 * alone. Row clicks, switch toggles and the add button all go to the single OnItemClickListener,
 * which gets the view and the holder and must tell them apart.
 */
package com.quatanix.ehr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quatanix.ehr.R;
import com.quatanix.ehr.database.Alarm;

import java.util.List;
import java.util.Locale;

public class AlarmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private List<Alarm> alarms;
    private final OnItemClickListener onItemClickListener;
    /**
     * Day labels from resources, indexed by each day's getValue(), so those values must fall
     * within this array's bounds.
     */
    private final String[] days;

    public AlarmAdapter(Context context, List<Alarm> alarms, OnItemClickListener onItemClickListener) {
        inflater = LayoutInflater.from(context);
        this.alarms = alarms;
        this.onItemClickListener = onItemClickListener;
        days = context.getResources().getStringArray(R.array.alarm_days);
    }

    /**
     * Only swaps the list reference; the caller must notify the adapter for visible rows to
     * refresh.
     */
    public void setAlarms(List<Alarm> alarms) {
        this.alarms = alarms;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the layout id returned by getItemViewType, so it is passed straight to
        // inflate.
        if (viewType == R.layout.row_alarm_add) {
            return new AlarmAddViewHolder(inflater.inflate(viewType, parent, false));
        } else {
            return new AlarmViewHolder(inflater.inflate(viewType, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof AlarmViewHolder) {
            final AlarmViewHolder holder = (AlarmViewHolder) viewHolder;
            final Alarm alarm = alarms.get(i);
            holder.itemView.setTag(alarm.getUuid());
            // The listener is cleared before setChecked so that binding a recycled row does not
            // fire a toggle callback for the newly bound alarm.
            holder.sw.setOnCheckedChangeListener(null);
            holder.sw.setChecked(alarm.isOn());
            // The alarm's UUID on the switch and the row lets the listener find which alarm a
            // click or toggle belongs to.
            holder.sw.setTag(alarm.getUuid());
            holder.sw.setOnCheckedChangeListener(holder);
            // Time is in milliseconds; for example 27,000,000 gives 7 hours and 30 minutes, shown
            // as "07:30".
            long hours = alarm.getTime() / (60 * 60 * 1000L);
            long minutes = (alarm.getTime() % (60 * 60 * 1000L)) / (60 * 1000L);
            holder.tvTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hours, minutes));
            // Disabled alarms are dimmed to half opacity, and the day labels and arrow copy this
            // alpha.
            holder.tvTime.setAlpha(alarm.isOn() ? 1f : 0.5f);
            // Each child slot shows one day in list order; slots past the alarm's day count become
            // INVISIBLE, keeping their space, and days beyond the slot count are not shown.
            for (int j=0; j < holder.llDaysContainer.getChildCount(); j++) {
                TextView textView = (TextView) holder.llDaysContainer.getChildAt(j);
                if (j < alarm.getDays().size()) {
                    textView.setText(days[alarm.getDays().get(j).getValue()]);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
                textView.setAlpha(holder.tvTime.getAlpha());
            }
            holder.ivArrow.setAlpha(holder.tvTime.getAlpha());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With three alarms the count is 4, so position 3 is the add row and 0 to 2 are alarms; an
        // empty list shows only the add row.
        if (getItemCount()-1 == position) {
            return R.layout.row_alarm_add;
        } else {
            return R.layout.row_alarm;
        }
    }

    @Override
    public int getItemCount() {
        // One more than the alarms for the trailing add row.
        return alarms.size()+1;
    }

    public interface OnItemClickListener {
        void onClick(View view, RecyclerView.ViewHolder viewHolder);
    }

    public class AlarmAddViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AlarmAddViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.findViewById(R.id.btnAdd).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener may be null, in which case clicks are ignored.
            if (onItemClickListener != null) {
                onItemClickListener.onClick(v, this);
            }
        }
    }

    public class AlarmViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        SwitchCompat sw;
        TextView tvTime;
        ViewGroup llDaysContainer;
        ImageView ivArrow;

        public AlarmViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            sw = itemView.findViewById(R.id.sw);
            tvTime = itemView.findViewById(R.id.tvTime);
            llDaysContainer = itemView.findViewById(R.id.llDaysContainer);
            ivArrow = itemView.findViewById(R.id.ivArrow);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(v, this);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Toggles report through the same onClick callback with the switch as the view, so the
            // listener distinguishes them from row clicks by the view passed.
            if (onItemClickListener != null) {
                onItemClickListener.onClick(compoundButton, this);
            }
        }
    }
}
