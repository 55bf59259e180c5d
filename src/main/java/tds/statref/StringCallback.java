/*
 * Callback that receives one string of text when it becomes available.
 */
package tds.statref;

public interface StringCallback
{
	void onStringReceived(String text);
}
