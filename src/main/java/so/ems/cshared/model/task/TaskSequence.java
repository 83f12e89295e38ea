/*
 * Chooses the task that follows the current one, on success or on failure.
 */
package so.ems.cshared.model.task;

public interface TaskSequence {

    public Task next(Task current);

    public Task fail(Task current, String errorMessage, Throwable exception);
}
