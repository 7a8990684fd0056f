/*
 * Maps a numeric scope type, 0 through 6, to an end date and a display name for goals. End dates
 * come from DateUtils arithmetic on string dates: month-based scopes end one day before the same
 * day number N months later, and long-term scope 6 uses a fixed far-future date that isLongTerm
 * recognises.
 */
package app.plan.data;

import com.brivotra.plan.R;

import app.store.DateUtils;

/**
 * 时间尺度日期计算帮助者：把各个目标范围的截止日期规则和显示名称收拢到一处。
 */
public class ScopeHelper {

    /** getScopeName()中 SCOPE_DAY 对应的 scope_type 值 */
    private static final int SCOPE_DAY = 0;


    /**
     * 根据起始日（from），返回该尺度截止日期（to）。
     *   - 日程   → from（同一天）
     *   - 周内   → from+6天（1周）
     *   - 月/季/半年/年 → from + 1/3/6/12 个月（见 addMonthsToDate）
     *   - 长期   → 9999-12-31
     */
    public static String getScopeEndDate(int scopeType, String fromDate) {
        switch (scopeType) {
            // Six days after the start gives a seven-day inclusive span, e.g. a Monday start ends
            // on Sunday.
            case 1:  return DateUtils.addDays(fromDate, 6);
            case 2:  return addMonthsToDate(fromDate, 1);
            case 3:  return addMonthsToDate(fromDate, 3);
            case 4:  return addMonthsToDate(fromDate, 6);
            case 5:  return addMonthsToDate(fromDate, 12);
            // Fixed sentinel for scope 6; getScopeDisplayDate shows the long-term label instead of
            // this date.
            case 6:  return "9999-12-31";  // 长期：无截止日
            // Scope 0 and unknown types end on the start date itself.
            default: return fromDate;
        }
    }

    /** 返回该尺度的显示名称 */
    public static String getScopeName(android.content.Context ctx, int scopeType) {
        switch (scopeType) {
            case SCOPE_DAY: return ctx.getString(R.string.scope_day);
            case 1:  return ctx.getString(R.string.scope_week);     // 周内
            case 2:  return ctx.getString(R.string.scope_month);
            case 3:  return ctx.getString(R.string.scope_quarter);
            case 4:  return ctx.getString(R.string.scope_half_year);
            case 5:  return ctx.getString(R.string.scope_year);
            case 6:  return ctx.getString(R.string.scope_long_term);
            default: return ctx.getString(R.string.scope_unknown);
        }
    }

    /** 长期目标不显示日期，返回"长期"；其他尺度直接返回日期本身 */
    public static String getScopeDisplayDate(android.content.Context ctx, int scopeType, String date) {
        if (isLongTerm(scopeType)) return ctx.getString(R.string.scope_long_term);
        // Null dates display as empty text.
        return date != null ? date : "";
    }

    /** 月度截止日：起始日+N个月，日号与起始日相同时再退一天（如1月15日+3月=4月14日，不能是4月15日） */
    private static String addMonthsToDate(String fromDate, int months) {
        String result = DateUtils.addMonths(fromDate, months);
        int fromDay = DateUtils.dayOfMonth(fromDate);
        int resultDay = DateUtils.dayOfMonth(result);
        // 日号未因月末截断而变化时，回退一天
        if (resultDay == fromDay) {
            // An unchanged day number means no month-end clamp happened, so one day is removed to
            // end the span the day before; when the day number changed, e.g. clamped at month end,
            // the result stands.
            return DateUtils.addDays(result, -1);
        }
        return result;
    }


    /** 是否为"长期"无截止日期尺度 */
    public static boolean isLongTerm(int scopeType) {
        return scopeType == 6;
    }

    /**
     * 给定尺度和起始日，直接返回起始日本身（scopeType 不参与计算）。
     */
    public static String identityDate(int scopeType, String startDate) {
        // Returns startDate unchanged for every scope.
        return startDate;
    }
}
