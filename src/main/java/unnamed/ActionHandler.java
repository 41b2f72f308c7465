/*
 * Callback through which a closed dialog reports its button and its code.
 */
package unnamed;

/** Receives the button a dialog was closed with (DialogCanvas.actionYes/actionNo/actionOk, 30, 31) and the dialog's code. */
public interface ActionHandler
{
	public void onDialogResult( int action, int code );
}
