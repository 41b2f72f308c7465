/*
 * Plain holder that Room fills from the TABLE packet, one per seat.
 */
package unnamed;

/** What the table shows of a player. */
public final class PlayerInfo
{
	public String userName;
	public String nickName;
	public int level;
	public int score;
}
