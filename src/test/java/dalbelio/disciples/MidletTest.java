package dalbelio.disciples;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start through the ad stand-in, splash, main menu, Help, About and Exit. Exit ends the MIDlet: its own JVM. */
public class MidletTest
{
	@Test
	public void startsToTheMainMenuAndEachMenuItemWorks() throws Exception
	{
		DisCanvas c = GameHarness.start();
		assertSame(c, Midlet.instance.canvas);
		assertTrue(Globals.mStringArr.size() >= 551);
		assertEquals(1, c.currGameState);
		assertEquals(68, GameHarness.menuItem());

		// Help: the help text, back to the menu
		GameHarness.menuSelect(71);
		GameHarness.waitState(5, 5000);
		assertTrue(c.stringProc.textLines.length > 1);
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(1, 5000);

		// About: the credits scroll by themselves and end in the menu
		GameHarness.menuSelect(72);
		GameHarness.waitState(6, 5000);
		// Recording the line first and polling up to 5 s with no key pressed shows that the
		// credits advance by themselves.
		int line = c.stringProc.currentLine;
		long end = System.currentTimeMillis() + 5000;
		while (c.stringProc.currentLine == line && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(c.stringProc.currentLine > line);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.waitState(1, 5000);

		// Exit: "No" keeps the game, "Yes" ends the MIDlet through the ad stand-in
		GameHarness.menuSelect(73);
		GameHarness.waitState(9, 5000);
		// The right soft key answers "No", so the game stays in state 1.
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(1, 5000);
		GameHarness.menuSelect(73);
		GameHarness.waitState(9, 5000);
		// FIRE answers "Yes" to the exit question and is delivered on the game thread.
		GameHarness.onGameThread(new Runnable() { public void run() { DisCanvas.instance.keyPressed(GameHarness.FIRE); } });
		end = System.currentTimeMillis() + 5000;
		// Destroying the MIDlet clears its context in the bridge, so this polls up to 5 s for
		// null.
		while (MIDletBridge.getMIDletContext(Midlet.instance) != null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertNull(MIDletBridge.getMIDletContext(Midlet.instance));
	}
}
