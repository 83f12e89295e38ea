/*
 * Named lifecycle states for tasks, including paused, stopped and error.
 */
package so.ems.cshared.model.task;

public enum Status {

    UNDEFINED,
    FINISHED,
    STARTING,
    STARTED,
    PAUSED,
    STOPPED,
    ERROR,
}
