/*
 * Per-seat state kept by Room and by the game controller. reset clears the round fields but keeps
 * the player's identity, profile, avatar and seat numbers.
 */
package unnamed;

/** One seat of the table: its player and the state of its round. */
public final class Seat
{
	/// Absolute seat number at the table.
	public int uid;
	public String name;
	public PlayerInfo profile = new PlayerInfo();
	/// The Room's seat this one mirrors.
	public Seat roomSeat;
	/// Avatar image.
	public int marker;
	/// 0 none, 1 ready, 2 dealt, 3 bid, 4 playing, 5 away, 16 trusteed, 17 trustee exit.
	public int state;
	/// Cards on the table now.
	public int count;
	/// Cards of the previous play.
	public int shownCount;
	/**
	 * -1 means no action yet this round, and reset restores it.
	 */
	public int lastAction = -1;
	public int trusteeCount;
	public int handSize;
	public int seatNo;

	public final void reset()
	{
		state = 0;
		count = 0;
		shownCount = 0;
		lastAction = -1;
		trusteeCount = 0;
		handSize = 0;
	}
}
