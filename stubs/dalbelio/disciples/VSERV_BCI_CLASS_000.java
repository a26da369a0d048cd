/*
 * Stand-in for the Vserv ad SDK class (an ad service, not rebuilt here).
 * It shows no ad: at the start it runs the MIDlet's own constructor body and start,
 * at the end it ends the MIDlet.
 */
package dalbelio.disciples;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VSERV_BCI_CLASS_000
{
	private Midlet midlet;

	public VSERV_BCI_CLASS_000(MIDlet midlet, Hashtable config)
	{
		this.midlet = (Midlet)midlet;
	}

	public void showAtStart()
	{
		midlet.VSERV_BCI_orgApp_Start_000();
		midlet.VSERV_BCI_orgApp_Start_001();
	}

	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
