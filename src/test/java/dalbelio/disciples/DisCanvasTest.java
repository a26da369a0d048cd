package dalbelio.disciples;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The screens of DisCanvas itself that show what the rules charge and own. */
public class DisCanvasTest
{
	@Test
	public void theCastScreenShowsTheCostThatCastingCharges() throws Exception
	{
		// The test relies on newGame leaving the game on the level 0 map, in state 2.
		final DisCanvas c = GameHarness.newGame();
		// as if on level 4 (all five tabs open), the magic guild built and spell 14 researched
		GameHarness.onGameThread(new Runnable() { public void run() { c.currentLevel = 4; c.capitals[0][3] = 1; c.magicResearch[14] = true; } });
		GameHarness.key(GameHarness.LEFT_SOFT);
		GameHarness.waitState(16, 5000);
		GameHarness.menuSelect(246);
		GameHarness.waitState(36, 5000);
		GameHarness.key(GameHarness.LEFT);	// from the first tab round to the last, where spell 14 stands
		// the screen as the game paints it (the host does not always paint on its own in a headless run)
		GameHarness.onGameThread(new Runnable() { public void run() { c.paint(Image.createImage(240, 320).getGraphics()); } });
		assertEquals("450", c.interfaceString[7]);
		assertEquals("250", c.interfaceString[8]);

		// the tab before it has no researched spell: OK there casts nothing
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(3);
		// Both states must stay 36: casting from a tab with no researched spell neither leaves nor
		// changes the screen.
		assertEquals(36, c.currGameState);
		assertEquals(36, c.nextGameState);
	}

	@Test
	public void aCharacterTheFontLacksEndsTheLineItStandsIn() throws Exception
	{
		GameHarness.start();
		javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
		// The test has no assertions; it passes as long as neither draw call throws on the missing
		// character.
		Globals.drawString(g, 0, 0, "Gold|100");	// '|' is not in the font
		Globals.drawClippedString(g, 0, 0, "Gold|100", 0, 20);
	}

	@Test
	public void anOrdinaryTownShowsItsAvatarAndLevelAndACapitalDoesNot() throws Exception
	{
		final DisCanvas c = GameHarness.newGame();
		final String[] bar = new String[3];
		// All the borrowed state is set and restored within one run on the game thread, so no
		// frame ever paints with it.
		GameHarness.onGameThread(new Runnable()
		{
			public void run()
			{
				byte next = c.nextGameState;
				Image img = Image.createImage(240, 50);
				// redrawUserBar reads nextGameState, so it is set to 19 only for these three
				// draws.
				c.nextGameState = 19;
				for (byte t = 0; t < 3; t++)
				{
					c.currentTown = t;
					c.redrawUserBar(img.getGraphics());
					bar[t] = c.stringProc.text;
				}
				// Restoring both fields keeps later frames from drawing the town bar for town 2.
				c.currentTown = -1;
				c.nextGameState = next;
			}
		});
		String level = (String) Globals.mStringArr.elementAt(336);
		assertEquals(-1, bar[0].indexOf(level));
		assertEquals(-1, bar[1].indexOf(level));
		// Greater than 0, not just present: the level text comes after something else in the bar.
		assertTrue(bar[2].indexOf(level) > 0);
	}
}
