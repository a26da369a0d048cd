package dalbelio.disciples;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Runs the real MIDlet once per JVM in MicroEmulator (headless) and drives it as a player would. */
public class GameHarness
{
	/**
	 * The soft and direction codes the canvas receives for these keys; digit keys go through
	 * keyNum.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Guarded by the synchronized start, so the emulator host is launched only once per JVM.
	 */
	private static boolean started;

	public static synchronized DisCanvas start() throws Exception
	{
		if (!started)
		{
			started = true;
			Thread host = new Thread()
			{
				public void run()
				{
					Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", Midlet.class.getName()});
				}
			};
			// As a daemon, the host thread does not keep the JVM alive after the tests end.
			host.setDaemon(true);
			host.start();
		}
		long end = System.currentTimeMillis() + 60000;
		// This waits until the canvas exists and has left its start-up states. Each time state 60
		// is seen it is dismissed with FIRE. The whole wait gives up after 60 s.
		while (DisCanvas.instance == null || DisCanvas.instance.currGameState < 1 || DisCanvas.instance.currGameState == 60)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the game did not reach the main menu");
			if (DisCanvas.instance != null && DisCanvas.instance.currGameState == 60)
				key(FIRE);
			Thread.sleep(20);
		}
		return DisCanvas.instance;
	}

	/** Runs r on the game thread between two frames and waits for it. */
	public static void onGameThread(final Runnable r) throws Exception
	{
		final Object lock = new Object();
		final boolean[] done = {false};
		final Throwable[] error = {null};
		// callSerially queues r on the event thread, after pending repaints. That makes each call
		// one step between frames.
		Display.getDisplay(Midlet.instance).callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					r.run();
				}
				catch (Throwable t)
				{
					// The failure is stored and rethrown on the test thread, and done is still
					// set, so the wait below never hangs on a failed r.
					error[0] = t;
				}
				synchronized (lock)
				{
					done[0] = true;
					lock.notifyAll();
				}
			}
		});
		synchronized (lock)
		{
			long end = System.currentTimeMillis() + 10000;
			// If this times out after 10 s, the method returns without error. wait(100) re-checks
			// done in case the notify came first.
			while (!done[0] && System.currentTimeMillis() < end)
				lock.wait(100);
		}
		if (error[0] != null)
			throw new AssertionError(error[0]);
	}

	/** Lets n frames of the game pass. */
	public static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
			onGameThread(new Runnable() { public void run() { } });
	}

	/** Presses and releases a key, as the phone does. */
	public static void key(final int keyCode) throws Exception
	{
		// The two frames while the key is down let the game see it held before the release.
		onGameThread(new Runnable() { public void run() { DisCanvas.instance.keyPressed(keyCode); } });
		frames(2);
		onGameThread(new Runnable() { public void run() { DisCanvas.instance.keyReleased(keyCode); } });
		frames(2);
	}

	public static void keys(int[] keyCodes) throws Exception
	{
		for (int i = 0; i < keyCodes.length; i++)
			key(keyCodes[i]);
	}

	/** Waits until the game is in the state (and has switched to it). */
	public static void waitState(int state, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		// Both states must match: curr alone may still be mid-switch. One extra frame then lets
		// the new state run once.
		while (DisCanvas.instance.currGameState != state || DisCanvas.instance.nextGameState != state)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + state + " not reached, the game is in " + DisCanvas.instance.currGameState);
			Thread.sleep(10);
		}
		frames(1);
	}

	/** From anywhere: back to the main menu, then New game, the briefing and the opening text read, on the map of level 0. */
	public static DisCanvas newGame() throws Exception
	{
		DisCanvas c = start();
		toMainMenu();
		menuSelect(68);
		toMap();
		return c;
	}

	/** From a level's loading: the briefing and the opening text read, on the map. */
	public static void toMap() throws Exception
	{
		DisCanvas c = DisCanvas.instance;
		waitState(48, 60000);
		key(FIRE);
		long end = System.currentTimeMillis() + 10000;
		// Any state 55 screens are dismissed with FIRE until the map, state 2. waitState then
		// fails if state 2 never came.
		while (c.currGameState != 2 && System.currentTimeMillis() < end)
		{
			if (c.currGameState == 55)
				key(FIRE);
			Thread.sleep(10);
		}
		waitState(2, 10000);
	}

	/** The layer3 index of the first map object of that type, or -1. */
	public static int find(int type)
	{
		Map m = Map.instance;
		// This returns the lowest matching index.
		for (int i = 0; i < m.layer3Count; i++)
			if (m.layer3[i][2] == type)
				return i;
		return -1;
	}

	public static void toMainMenu() throws Exception
	{
		onGameThread(new Runnable() { public void run() { DisCanvas.instance.nextGameState = 1; } });
		waitState(1, 10000);
	}

	/** Moves the menu highlight to the item with that string id and selects it. */
	public static void menuSelect(int stringId) throws Exception
	{
		// It fails if the id is not highlighted within 12 DOWN presses.
		for (int i = 0; i < 12 && menuItem() != stringId; i++)
			key(DOWN);
		if (menuItem() != stringId)
			throw new AssertionError("no menu item " + stringId);
		key(FIRE);
	}

	/** The string id of the highlighted menu item. */
	public static int menuItem() throws Exception
	{
		short[] menu = (short[])get("menu");
		// The field is a byte, so reflection returns it boxed as a Byte.
		return menu[((Byte)get("currentMenuItemIndex")).byteValue()];
	}

	/** Reads a private field of the canvas. */
	public static Object get(String field) throws Exception
	{
		java.lang.reflect.Field f = DisCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(DisCanvas.instance);
	}

	public static void keyNum(int digit) throws Exception
	{
		// The MIDP digit codes KEY_NUM0..KEY_NUM9 are consecutive, so digit must be 0..9.
		key(Canvas.KEY_NUM0 + digit);
	}
}
