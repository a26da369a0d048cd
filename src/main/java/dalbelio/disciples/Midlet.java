/*
 * Entry point. startApp fills the shared config table and calls showAtStart with it;
 * VSERV_BCI_orgApp_Start_000 records the instance and creates the canvas, and
 * VSERV_BCI_orgApp_Start_001 runs that canvas on its own thread and makes it current, so 000 must
 * come first.
 */
package dalbelio.disciples;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet 
{

	/**
	 * quitApp, vibrate and goToURL reach the running MIDlet through this, so
	 * VSERV_BCI_orgApp_Start_000 must have run.
	 */
	static Midlet instance;
	public static final int ERROR_SOFTKEY_CODE = 9999;
	private String L_SOFTKEY;
	private String R_SOFTKEY;
	public int SPEED_PARAM;

	DisCanvas canvas;

	protected void VSERV_BCI_orgApp_Start_001() 
	{
		new Thread(canvas).start();
		Display.getDisplay(this).setCurrent(canvas);
	}
	protected void pauseApp() 
	{	
		
	}
	protected void destroyApp(boolean unconditional) 
	{
		
	}

	public static void quitApp() 
	{
		instance.destroyApp(true);
		// A fresh table with end keys replaces the one startApp stored.
		vservConfigHashTable = new Hashtable();		
		vservConfigHashTable.put("appId_end", "YOUR_VSERV_APP_ID");
		vservConfigHashTable.put("showAt", "both");
		vservConfigHashTable.put("categoryId", "18");		
		vservConfigHashTable.put("viewMandatory_end", String.valueOf("true"));
		new VSERV_BCI_CLASS_000(instance, vservConfigHashTable).showAtEnd();
	}

	public static void vibrate(int duration) {
		Display.getDisplay(instance).vibrate(duration);
	}
	
	public static void goToURL(String url)
	{
		try{
			// platformRequest returns true when the MIDlet must exit before the platform can
			// handle the URL, so the app quits then; exceptions are dropped and the app keeps
			// running.
			if(instance.platformRequest(url)) quitApp();
		}
		catch(Exception ce)
		{}
	}

    public void VSERV_BCI_orgApp_Start_000()
	{
		L_SOFTKEY = "";
		R_SOFTKEY = "";
		SPEED_PARAM = 3;
		instance = this;
		canvas = new DisCanvas();
	}
	static Hashtable vservConfigHashTable;
	protected void startApp() 
	{
		vservConfigHashTable = new Hashtable();		
		vservConfigHashTable.put("showAt", "both");
		vservConfigHashTable.put("appId_start", "YOUR_VSERV_APP_ID");
		vservConfigHashTable.put("categoryId", "18");		
		vservConfigHashTable.put("viewMandatory_start", String.valueOf("true"));
		new VSERV_BCI_CLASS_000(this, vservConfigHashTable).showAtStart();
	}

}
