/*
 * Opens the review screen from the main menu and checks its empty state. It then adds goals and
 * plans and pauses and resumes the screen so it shows them. The summary and per-level blocks are
 * compared as joined text from GoalScreensTest's texts helper.
 */
package com.brivotra.plan;

import static com.brivotra.plan.GoalScreensTest.goal;
import static com.brivotra.plan.GoalScreensTest.plan;
import static com.brivotra.plan.GoalScreensTest.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.ReviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ReviewTest extends AppTestCase {

    @Test
    public void reviewActivityShowsGoalCountsByStatusProgressAndPlanCounts() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Intent open = GoalScreensTest.menu(main, R.id.action_review);
        assertEquals(ReviewActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ReviewActivity> c = Robolectric.buildActivity(ReviewActivity.class, open).setup();
        settle();
        Activity review = c.get();
        assertEquals(View.VISIBLE, review.findViewById(R.id.tv_review_empty).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.ll_review_summary).getVisibility());

        long ongoing = goal(app, "Ongoing", 1, 0, 0);
        long done = goal(app, "Done", 3, 0, 1);
        goal(app, "Dropped", 3, 0, 2);
        plan(app, "a", ongoing, true, false);
        plan(app, "b", ongoing, false, false);
        plan(app, "c", done, true, false);
        plan(app, "habit", 0, false, true);
        // Pausing and then resuming the screen brings in the goals and plans added after setup.
        c.pause().resume();
        settle();

        assertEquals(View.GONE, review.findViewById(R.id.tv_review_empty).getVisibility());
        assertEquals("[整体进度][75%][目标 3 个：进行中 1 · 已完成 1 · 已放弃 1][计划 4 项 · 已完成 2 · 习惯 1]",
                texts(review.findViewById(R.id.ll_review_summary)));
        assertEquals(75, ((ProgressBar) review.findViewById(R.id.pb_review_overall)).getProgress());
        // The level 1 goal forms the first block at 50%, matching one of its two plans being
        // completed; both level 3 goals form the second block.
        assertEquals("[长期目标][1 个 · 已完成 0][50%][短期目标][2 个 · 已完成 1][100%]",
                texts(review.findViewById(R.id.ll_review_levels)));
    }
}
