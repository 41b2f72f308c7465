/*
 * Callback that widgets use to report actions and focus changes to their owner.
 */
package unnamed;

/** Receives widget events: an action code (fire 1001, back 1002, a card 2001/2002, or a key a panel does not use) and focus changes. */
public interface Listener
{
	public void onAction( Object source, int code );

	public void onAction( Object source, boolean focused );
}
