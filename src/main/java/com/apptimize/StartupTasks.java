/*
 * One static list shared process-wide. run executes the tasks in the order they were added, under
 * the class lock, and then empties the list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Work queued until hooks are initialized.
final class StartupTasks
{
    private static final List<Runnable> tasks = new ArrayList<Runnable>();

    static synchronized void add(Runnable task) {
        tasks.add(task);
    }

    // runs each queued task once
    static synchronized void run() {
        for (Runnable task : tasks) {
            task.run();
        }
        tasks.clear();
    }
}
