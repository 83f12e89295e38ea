/*
 * Controls a task's lifecycle: capability checks paired with start, pause and stop requests that
 * return booleans.
 */
package so.ems.cshared.model.task;

import so.util.Context;

public interface Task {

    boolean canPause();

    boolean canStop();

    boolean canStart();

    boolean pause();

    boolean stop();

    boolean start();

    Context getContext();
}
