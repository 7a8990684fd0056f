/*
 * Adapts a ReminderTask into a Runnable that calls the receiver's showDueReminder with the task's
 * context and id.
 */
package com.brivotra.plan.receiver;

class ReminderRunner implements Runnable {

    final ReminderTask task;

    ReminderRunner(ReminderTask task) {
        this.task = task;
    }

    @Override public void run() {
        task.receiver.showDueReminder(task.appContext, task.taskId);
    }
}
