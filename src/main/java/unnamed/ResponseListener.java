/*
 * Receives gate replies or failures; a false failure result delays socket reconnects.
 */
package unnamed;

public interface ResponseListener {

	public void onMessage(String message);

	public boolean handleFailure(String error);
}
