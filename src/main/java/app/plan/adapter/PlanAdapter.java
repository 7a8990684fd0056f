/*
 * Backs a list with a flat sequence of PlanItem rows of three kinds: label or scope headers, state
 * headers nested under a scope, and plan rows. setItems replaces the whole list and the scope-tag
 * flag, then asks for a redraw, and getView dispatches by kind to a binder that reuses the row's
 * view holder when the recycled view carries the matching tag. Rows never change data themselves;
 * taps, toggles and long presses are reported to the PlanListener. A checkbox flips at once for
 * feedback, and the listener is called from a later post. Habit rows differ from plain plans by
 * carrying non-null HabitStats.
 */
package app.plan.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.model.TaskRecord;
import app.plan.data.HabitLogDataHelper.HabitStats;
import app.plan.data.ScopeHelper;
import app.store.DateUtils;

import com.brivotra.plan.R;

import java.util.ArrayList;
import java.util.List;

public class PlanAdapter extends BaseAdapter {

    /**
     * Adapter-owned copy of the rows: setItems copies into it, so later edits to the caller's list
     * show up only after setItems is called again.
     */
    private final List<PlanItem> items = new ArrayList<>();
    private final Context context;
    private final PlanListener listener;
    private final int indentSmall;
    private final int indentLarge;
    /**
     * 4dp in pixels, not rounded, used for the scope tag backgrounds.
     */
    private final float cornerRadius;
    /**
     * Set only by setItems; when false, every plan row hides its scope tag.
     */
    private boolean showScopeTag;

    public PlanAdapter(Context context, PlanListener listener) {
        this.context = context;
        this.listener = listener;
        this.cornerRadius = context.getResources().getDisplayMetrics().density * 4.0f;
        // Header left paddings: 14dp for top-level headers and 30dp for state headers, so state
        // headers read as nested.
        this.indentSmall = dpToPx(14f);
        this.indentLarge = dpToPx(30f);
    }

    private int dpToPx(float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 14dp at density 2.75
        // gives 38.5 + 0.5, truncated to 39.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setItems(List<PlanItem> itemList, boolean showScopeTag) {
        // A null list just leaves the adapter empty.
        items.clear();
        if (itemList != null) {
            items.addAll(itemList);
        }
        this.showScopeTag = showScopeTag;
        notifyDataSetChanged();
    }

    private GradientDrawable createBackground(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(cornerRadius);
        bg.setColor(color);
        return bg;
    }

    @Override
    public int getViewTypeCount() {
        // Plan rows form one view type and both header kinds share the other, because they inflate
        // the same layout and can recycle each other's views.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        PlanItem item = items.get(position);
        // Both header kinds map to type 0, which matches the count of 2 above.
        return (item.kind != PlanItem.KIND_PLAN ? 0 : 1);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not follow its row across setItems calls.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PlanItem item = items.get(position);
        // KIND_HEADER covers both label and scope headers; bindHeaderView tells them apart by
        // whether label is null.
        if (item.kind == PlanItem.KIND_HEADER) {
            return bindHeaderView(item, convertView, parent);
        }
        if (item.kind == PlanItem.KIND_STATE_HEADER) {
            return bindStateHeaderView(item, convertView, parent);
        }
        return bindPlanView(item, convertView, parent);
    }

    private View bindHeaderView(final PlanItem item, View convertView, ViewGroup parent) {
        HeaderViewHolder holder = getHeaderHolder(convertView, parent);
        View view = holder.root;
        // The left padding is reset on every bind because a recycled header view may last have
        // been a state header with the larger indent.
        view.setPadding(indentSmall, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

        holder.labelView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        holder.countView.setTextColor(context.getResources().getColor(R.color.text_secondary));
        holder.countView.setText(context.getString(R.string.label_count_items, item.count));

        // A non-null label marks a label header: the arrow is hidden and the click listener is
        // cleared, so a recycled scope-header view stops reporting clicks.
        if (item.label != null) {
            // 标签头
            holder.labelView.setText(item.label);
            holder.arrowView.setVisibility(View.GONE);
            view.setOnClickListener(null);
            view.setClickable(false);
        } else {
            // 作用域头 (日/周/月/季/半年/年)
            holder.labelView.setText(ScopeHelper.getScopeName(context, item.scope));
            holder.arrowView.setVisibility(View.VISIBLE);
            // A collapsed header shows ▸ and an expanded one shows ▾; state headers use the same
            // mapping.
            holder.arrowView.setText(item.collapsed ? "▸" : "▾");
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the scope is reported; toggling expansion and rebuilding the rows is
                    // left to the listener.
                    listener.onScopeHeaderClick(item.scope);
                }
            });
        }
        return view;
    }

    private HeaderViewHolder getHeaderHolder(View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // The instanceof check also rejects a plan-row view, whose tag is a PlanViewHolder, and a
        // mismatch forces a fresh inflate.
        if (convertView != null && convertView.getTag() instanceof HeaderViewHolder) {
            holder = (HeaderViewHolder) convertView.getTag();
        } else {
            // attachToRoot is false because the list attaches the returned view itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_plan_header, parent, false);
            holder = new HeaderViewHolder();
            holder.root = convertView;
            holder.labelView = convertView.findViewById(R.id.tv_scope_header_label);
            holder.countView = convertView.findViewById(R.id.tv_scope_header_count);
            holder.arrowView = convertView.findViewById(R.id.tv_scope_header_arrow);
            convertView.setTag(holder);
        }
        return holder;
    }

    private View bindStateHeaderView(PlanItem item, View convertView, ViewGroup parent) {
        HeaderViewHolder holder = getHeaderHolder(convertView, parent);
        View view = holder.root;
        view.setPadding(indentLarge, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

        // Any state other than completed or cancelled, including the -1 default, shows as pending
        // with the pending color.
        holder.labelView.setText(stateLabel(item.state));
        holder.labelView.setTextColor(context.getResources().getColor(stateColor(item.state)));
        holder.countView.setText(context.getString(R.string.label_count_items, item.count));
        holder.countView.setTextColor(context.getResources().getColor(R.color.text_secondary));
        holder.arrowView.setVisibility(View.VISIBLE);
        holder.arrowView.setText(item.collapsed ? "▸" : "▾");

        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStateHeaderClick(item.scope, item.state);
            }
        });
        return view;
    }

    private String stateLabel(int state) {
        int resId;
        if (state == PlanItem.STATE_COMPLETED) {
            resId = R.string.plan_state_completed;
        } else if (state == PlanItem.STATE_CANCELLED) {
            resId = R.string.plan_state_cancelled;
        } else {
            resId = R.string.plan_state_pending;
        }
        return context.getString(resId);
    }

    /**
     * Returns a color resource id, not a color value, so callers pass it through getColor, unlike
     * scopeColor.
     */
    private int stateColor(int state) {
        if (state == PlanItem.STATE_COMPLETED) {
            return R.color.state_completed;
        }
        if (state == PlanItem.STATE_CANCELLED) {
            return R.color.state_cancelled;
        }
        return R.color.state_pending;
    }

    private View bindPlanView(final PlanItem item, View convertView, ViewGroup parent) {
        PlanViewHolder holder;
        if (convertView != null && convertView.getTag() instanceof PlanViewHolder) {
            holder = (PlanViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_plan, parent, false);
            holder = new PlanViewHolder();
            holder.checkZone = convertView.findViewById(R.id.fl_check_zone);
            holder.checkBox = convertView.findViewById(R.id.cb_plan_completed);
            holder.titleView = convertView.findViewById(R.id.tv_plan_title);
            holder.scopeTagView = convertView.findViewById(R.id.tv_plan_scope_tag);
            holder.metaView = convertView.findViewById(R.id.tv_plan_meta);
            holder.noteView = convertView.findViewById(R.id.tv_plan_note);
            holder.recordView = convertView.findViewById(R.id.tv_habit_record);
            convertView.setTag(holder);
        }

        // Reached for KIND_PLAN and for any unknown kind; real plan rows always have a plan,
        // because createPlanItem reads plan.scopeType.
        final TaskRecord task = item.plan;
        holder.titleView.setText(task.title);
        styleTitle(holder.titleView, task);

        if (showScopeTag) {
            holder.scopeTagView.setVisibility(View.VISIBLE);
            holder.scopeTagView.setText(ScopeHelper.getScopeName(context, task.scopeType));
            // Each bind builds a new rounded background in the scope's color.
            holder.scopeTagView.setBackgroundDrawable(createBackground(scopeColor(task.scopeType)));
        } else {
            holder.scopeTagView.setVisibility(View.GONE);
        }

        holder.metaView.setText(buildMetaText(task, item.goalName, item.habitStats));

        // A null note and an empty note both hide the note view.
        if (task.note == null || task.note.length() == 0) {
            holder.noteView.setVisibility(View.GONE);
        } else {
            holder.noteView.setVisibility(View.VISIBLE);
            holder.noteView.setText(task.note);
        }

        final CheckBox checkBox = holder.checkBox;
        final HabitStats habitStats = item.habitStats;

        // Habit rows show whether today is checked; plain plans show completedFlag.
        if (habitStats != null) {
            checkBox.setChecked(habitStats.checkedToday);
            // Listeners are set again on every bind so a recycled row never calls back with a
            // previous row's task.
            holder.checkZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The box flips immediately, and the listener call is posted to the view's
                    // queue, so it runs after this click handler returns.
                    boolean newState = !checkBox.isChecked();
                    checkBox.setChecked(newState);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHabitToggle(task, newState);
                        }
                    });
                }
            });
        } else {
            checkBox.setChecked(task.completedFlag);
            holder.checkZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    boolean newState = !checkBox.isChecked();
                    checkBox.setChecked(newState);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPlanToggle(task, newState);
                        }
                    });
                }
            });
        }

        // The record button appears only on habit rows.
        if (habitStats != null) {
            holder.recordView.setVisibility(View.VISIBLE);
            holder.recordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onHabitRecord(task);
                }
            });
        } else {
            holder.recordView.setVisibility(View.GONE);
            // Cleared so a view last bound to a habit row does not keep a record action on a plain
            // plan.
            holder.recordView.setOnClickListener(null);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlanClick(task);
            }
        });

        // Returning true consumes the long press, so it is reported only to onPlanLongClick.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onPlanLongClick(task);
                return true;
            }
        });

        return convertView;
    }

    private void styleTitle(TextView titleView, TaskRecord task) {
        // The state level goes through stateColor, so level 1 uses the completed color, level
        // 2 the cancelled color and any other level the pending color; every level except 0 is
        // struck through.
        int level = task.getStateLevel();
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(context.getResources().getColor(stateColor(level)));

        if (level == 0) {
            titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    private int scopeColor(int scopeType) {
        // Scope types 0 to 5 map to the day, week, month, quarter, half-year and year colors, and
        // other values fall back to the primary color; this returns a resolved color value.
        switch (scopeType) {
            case 0:
                return context.getResources().getColor(R.color.scope_day);
            case 1:
                return context.getResources().getColor(R.color.scope_week);
            case 2:
                return context.getResources().getColor(R.color.scope_month);
            case 3:
                return context.getResources().getColor(R.color.scope_quarter);
            case 4:
                return context.getResources().getColor(R.color.scope_half_year);
            case 5:
                return context.getResources().getColor(R.color.scope_year);
            default:
                return context.getResources().getColor(R.color.colorPrimary);
        }
    }

    /**
     * Parts are joined with " · " in a fixed order: the habit stats or due date first, then
     * repeat, reminder time, goal, completed time and cancelled time, each only when it applies.
     */
    private String buildMetaText(TaskRecord task, String goalName, HabitStats habitStats) {
        StringBuilder meta = new StringBuilder();
        String dueLabel;
        if (habitStats != null) {
            // The habit format gets current streak, longest streak, check-ins this month, day of
            // month and total check-ins in that order, and this order must match the string resource.
            dueLabel = context.getString(R.string.plan_habit_meta,
                    habitStats.currentStreak, habitStats.longestStreak,
                    habitStats.monthCheckIns, habitStats.dayOfMonth,
                    habitStats.totalCheckIns);
        } else {
            dueLabel = context.getString(R.string.label_due_prefix,
                    ScopeHelper.getScopeDisplayDate(context, task.scopeType, task.dueDate));
        }
        meta.append(dueLabel);

        if (task.isRepeating()) {
            meta.append(" · ").append(context.getString(R.string.label_repeat));
        }

        if (task.hasReminder()) {
            meta.append(" · ").append(context.getString(R.string.label_reminder_value,
                    extractTime(task.reminderTime)));
        }

        if (goalName != null && goalName.length() > 0) {
            meta.append(" · ").append(context.getString(R.string.plan_meta_goal, goalName));
        }

        // The completion time appears only when completedFlag is set and the timestamp is positive;
        // the cancel time likewise needs cancelledFlag.
        if (task.completedFlag && task.completedTime > 0) {
            meta.append(" · ").append(context.getString(R.string.plan_completed_at,
                    DateUtils.formatMillis(task.completedTime)));
        }
        if (task.cancelledFlag && task.cancelledTime > 0) {
            meta.append(" · ").append(context.getString(R.string.plan_cancelled_at,
                    DateUtils.formatMillis(task.cancelledTime)));
        }

        return meta.toString();
    }

    private String extractTime(String reminderTime) {
        // Strings of 16 or more characters give characters 11 to 15, which is the HH:mm part of a
        // "yyyy-MM-dd HH:mm" layout; shorter strings are returned whole and null becomes empty.
        if (reminderTime != null && reminderTime.length() >= 16) {
            return reminderTime.substring(11, 16);
        }
        return reminderTime == null ? "" : reminderTime;
    }

    // ==================== 内部数据类 ====================

    public interface PlanListener {
        /**
         * The adapter never edits its rows, so the listener must call setItems to show any change
         * these callbacks cause.
         */
        void onScopeHeaderClick(int scopeType);
        void onStateHeaderClick(int scopeType, int state);
        /**
         * completed is the checkbox state after the tap; habit rows report through onHabitToggle
         * instead.
         */
        void onPlanToggle(TaskRecord plan, boolean completed);
        void onPlanClick(TaskRecord plan);
        void onHabitToggle(TaskRecord plan, boolean checkedToday);
        void onHabitRecord(TaskRecord plan);
        void onPlanLongClick(TaskRecord plan);
    }

    /**
     * Immutable row description built only through the static factories below; fields a kind does
     * not use hold null, 0, false or -1.
     */
    public static class PlanItem {
        public static final int KIND_HEADER = 0;
        public static final int KIND_PLAN = 1;
        public static final int KIND_STATE_HEADER = 2;

        /**
         * Any other state value, including the -1 the factories set for non-state rows, is treated
         * as pending.
         */
        public static final int STATE_COMPLETED = 1;
        public static final int STATE_CANCELLED = 2;

        public final int kind;
        public final int scope;
        public final TaskRecord plan;
        public final int count;
        public final boolean collapsed;
        public final String goalName;
        public final HabitStats habitStats;
        /** 分组标签 */
        public final String label;
        /** 状态分组, 仅 KIND_STATE_HEADER 使用, 其余为 -1 */
        public final int state;

        private PlanItem(int kind, int scope, TaskRecord plan, int count, boolean collapsed,
                        String goalName, HabitStats habitStats, String label, int state) {
            this.kind = kind;
            this.scope = scope;
            this.plan = plan;
            this.count = count;
            this.collapsed = collapsed;
            this.goalName = goalName;
            this.habitStats = habitStats;
            this.label = label;
            this.state = state;
        }

        /** 全局分组头 */
        public static PlanItem createLabelHeader(String label, int count) {
            // A scope of -1 and a non-null label send bindHeaderView down the non-clickable label
            // branch.
            return new PlanItem(KIND_HEADER, -1, null, count, false, null, null, label, -1);
        }

        /** 作用域分组头 (日/周/月...) */
        public static PlanItem createScopeHeader(int scopeType, int count, boolean collapsed) {
            // A null label sends bindHeaderView down the clickable scope branch, which shows the
            // arrow.
            return new PlanItem(KIND_HEADER, scopeType, null, count, collapsed, null, null, null, -1);
        }

        /** 状态分组头 (进行中/已完成/已取消) */
        public static PlanItem createStateHeader(int scopeType, int state, int count, boolean collapsed) {
            return new PlanItem(KIND_STATE_HEADER, scopeType, null, count, collapsed, null, null, null, state);
        }

        public static PlanItem createPlanItem(TaskRecord plan, String goalName, HabitStats habitStats) {
            // scope is copied from the plan, so plan must be non-null.
            return new PlanItem(KIND_PLAN, plan.scopeType, plan, 0, false, goalName, habitStats, null, -1);
        }
    }

    /**
     * Cached child views of a plan row, stored as that row's tag.
     */
    private static class PlanViewHolder {
        View checkZone;
        CheckBox checkBox;
        TextView titleView;
        TextView scopeTagView;
        TextView metaView;
        TextView noteView;
        TextView recordView;
    }

    /**
     * Shared by both header kinds, which is why the binders reset padding, colors, arrow and click
     * state on every bind.
     */
    private static class HeaderViewHolder {
        View root;
        TextView labelView;
        TextView countView;
        TextView arrowView;
    }
}
