/*
 * Callback for numbered tasks; the implementer decides what each number means.
 */
package unnamed;

/** Runs a numbered task on an AnimationThread. */
public interface TaskListener
{
	public void handleTask( int taskType, Object args );
}
