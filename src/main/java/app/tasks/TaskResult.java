/*
 * Holds one result under the instance lock. setResult may succeed only once, and getResult throws
 * until it has, so readers check isComplete first.
 */
package app.tasks;

/** The completion of an asynchronous call: set once, then read. */
public final class TaskResult {
    private Object result;
    private boolean complete;

    /**
     * A second call throws instead of replacing the value.
     */
    public synchronized void setResult(Object value) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        result = value;
        complete = true;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized Object getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        return result;
    }
}
