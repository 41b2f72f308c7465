/*
 * Plain value holder for a table, filled from server answers or from the kept session.
 */
package unnamed;

/** A table as the server starts it: its id, the mode (above 2 watching) and whether a round runs already (settleState above 0). */
public final class GameInfo
{
	public int id;
	public int mode;
	public int settleState;

	public GameInfo( int id, int mode, int settleState )
	{
		this.id = id;
		this.mode = mode;
		this.settleState = settleState;
	}
}
