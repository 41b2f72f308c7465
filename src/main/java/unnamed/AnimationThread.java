/*
 * Runs one task of a listener on its own thread and marks it as the app's current task while it
 * runs.
 */
package unnamed;

/** Thread running one task of a TaskListener. */
public final class AnimationThread extends Thread
{
	private TaskListener listener;
	private int type;
	private Object args;

	public AnimationThread( TaskListener listener, int type, Object args )
	{
		this.listener = listener;
		this.type = type;
		this.args = args;
	}

	public final void run()
	{
		// The waiting animation is no task of its own.
		if( listener != AppUtil.dialog )
		{
			AppUtil.taskRunner = this;
			AppUtil.midlet.activeTask = this;
		}
		try
		{
			listener.handleTask( type, args );
		}
		finally
		{
			// Cleared only while it still points here, so a task started later keeps its own mark.
			if( AppUtil.midlet.activeTask == this )
			{
				AppUtil.midlet.activeTask = null;
			}
		}
	}

	/// Stopping interrupts the task where it waits or sleeps.
	public final void setRunning( boolean running )
	{
		// Only false has an effect.
		if( !running )
		{
			interrupt();
		}
	}
}
