/*
 * Wraps a text into lines that fit a box and paints them with the bitmap font, either whole or as
 * a vertically scrollable window. init stores the box and layout, wraps the text through
 * initContent and split, and rewraps it 4 pixels narrower when it is taller than the box.
 * scrollDown and scrollUp move currentLine and a pixel offset within a line; the windowed
 * paintContent applies both while clipping each line to the box, and drawScrollBar marks the
 * position beside it. drawCentered and dontDrawScrollBar are one-shot flags cleared by the method
 * that reads them.
 */
package dalbelio.disciples;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class StringProcessor implements
FontParam,
ScrollBarParam 
{
	protected String 	 text;
	protected String[]   textLines;
	protected int 		 stringId;
	/**
	 * Index of the first whole line in the scroll window; scrollDown keeps it at most
	 * textLines.length minus linesCount.
	 */
	public int 		     currentLine = 0;
	/**
	 * Pixel shift within one line, added to each line's y when the windowed paintContent draws.
	 */
	private  byte 		 offsetY = 0;
	/**
	 * Number of whole 10-pixel lines that fit the height: height 45 gives 4.
	 */
	public   int         linesCount = 0;
	private  int         layout;
	public 	 boolean 	 drawCentered = false;
	public   int 		 width = 0;
	public   int 		 height = 0;
	public	 static final byte EXTRA_WIDTH = 4;
	public   static final byte LAYOUT_TOP = 0;
	public   static final byte LAYOUT_MIDDLE = 1;
	public   static final byte LAYOUT_LEFT =2;
	public   static final byte LAYOUT_CENTER =3;
	public   static final byte LAYOUT_RIGHT = 4;
	/**
	 * Subtracted from the wrap width before split, so wrapped lines end short of the box edge.
	 */
	public   static final int SPLIT_OFFSET  =4;
	public   boolean         dontDrawScrollBar = false;
	private static final int paddingVertical = 0;
	/**
	 * Wrapped text height, 10 pixels per line.
	 */
	public int contentHeight;
	public int contentWidth;

	public StringProcessor(int iStringId, int iWidth, int iHeight, byte iLayout) {
		init(iStringId, iWidth, iHeight, iLayout);
	}
	/**
	 * Wraps entry iStringId of Globals.mStringArr, so readStrings must have run.
	 */
	public void init(int iStringId, int iWidth, int iHeight, byte iLayout)
	{
		width = iWidth;
		if (iLayout == LAYOUT_LEFT)
		{
			width += EXTRA_WIDTH;
		}
		height = iHeight;
		layout = iLayout;
		setText(iStringId, width);	// the content's height at full width decides
		if (height<contentHeight)
		{
			// Rewraps 4 pixels narrower; the width field keeps the unreduced value, and alignment
			// and the scroll bar use it.
			setText(iStringId, width-2-2);
		}
		linesCount = height/10;
	}
	public StringProcessor(String iString, int iWidth, int iHeight, byte iLayout) {
		init(iString, iWidth, iHeight, iLayout);
	}
	/**
	 * Same setup for a literal string instead of a string id.
	 */
	public void init(String iString, int iWidth, int iHeight, byte iLayout)
	{	
		width = iWidth;
		if (iLayout == LAYOUT_LEFT)
		{
			width += EXTRA_WIDTH;
		}
		height = iHeight;
		layout = iLayout;
		text = iString;
		initContent(width);	// the content's height at full width decides
		if (height<contentHeight)
		{
			initContent(width-2-2);
		}
		linesCount = height/10;
	}

	public void setText(int iStringId, int width) {
		stringId = iStringId;
		text = (String)Globals.mStringArr.elementAt(stringId);
		initContent(width);
	}

	public void paintContent(Graphics g, int x, int y) {
		if (drawCentered) {
			int startY = (height-contentHeight)/2;
			y = y + startY;
		}
		drawCentered = false;
		for (int i = 0; i < textLines.length; i++) {
			String line = textLines[i];
			int lineWidth = Globals.getStringWidth(line);
			int tx = x;
			// LAYOUT_RIGHT ends the line at x+width and LAYOUT_CENTER splits the spare width, so a
			// 60-pixel line in a 100-pixel box starts at x+20; other layouts start at x.
			if (layout == LAYOUT_RIGHT) {
				tx = x+width-lineWidth;
			} else
			if (layout == LAYOUT_CENTER) {
				tx = x+(width-lineWidth)/2;
			}
			Globals.drawString(g, tx, y, line);
			y+=10;
		}//for (int i = 0; i < textLines.length; i++)
	}

	/**
	 * Moves the window down by step pixels, and does nothing when the text fits. When offsetY
	 * drops to 0 or below it goes up by 10 and the next line becomes current: offsetY 0 and step 3
	 * give 7 and currentLine+1. Past the last window, currentLine is held there with no offset.
	 */
	public void scrollDown(int step) {
		if (contentHeight<=height) return;
		offsetY-=step;
		if (offsetY <= 0) {
			offsetY = (byte) (offsetY + 10);
			currentLine++;
			
			if ((textLines.length-linesCount)<currentLine) {
				currentLine = textLines.length-linesCount;
				offsetY = 0;
			}
		}
	}

	/**
	 * Moves the window up by step pixels; at the first line the offset resets to 0 and nothing
	 * else changes. An offset reaching 10 drops by 10 and the previous line becomes current.
	 */
	public void scrollUp(int step) {
		if (contentHeight<=height) return;
		if (currentLine==0) {
			offsetY = 0;
			return;
		}
		offsetY +=step;
		if (offsetY>=10) {
			offsetY = (byte) (offsetY - 10);
			currentLine--;
			if (currentLine<0) {
				currentLine = 0;
				offsetY = 0;
			}
		}
	}

	/**
	 * Draws a 2-pixel bar 2 pixels right of the box: a black track of the box height and a
	 * 10-pixel slider. The slider travels the height rounded down to tens, less its own 10: height
	 * 45, 8 lines, 4 visible and currentLine 2 give y + 30*2/4 = y + 15. From paintContentScroll
	 * the text is taller than the box, so there are more lines than visible ones and the divisor
	 * is positive.
	 */
	public void drawScrollBar(Graphics g, int x, int y, int width, int height) {
		if (dontDrawScrollBar) 
		{
			dontDrawScrollBar = false;
			return;
		}
		if (textLines.length==linesCount)
		{
			return;
		}
		int currentVisibleLines = linesCount;
		int allLines = textLines.length;
		int sliderH = 10;//slider height
		int sliderY = y;
		int roundHeight = height/10*10;
		sliderY = sliderY + (roundHeight-sliderH)*currentLine/(allLines-currentVisibleLines);
		int scrollBarWidth = 2;

		x = x + width + 2;

		g.setClip(x, y, scrollBarWidth, height);
		
		g.setColor(0x0);
		g.fillRect(x, y, scrollBarWidth, height);
		
		g.setColor(0xbd7c5f);
		g.fillRect(x, sliderY, scrollBarWidth, sliderH);
	}

	/**
	 * The scroll bar appears only when the text is taller than the box, and centering applies only
	 * when it is not.
	 */
	public void paintContentScroll(Graphics g, int x, int y) {
		if (contentHeight>height) {
			drawScrollBar(g, x, y, width, height);
		} else {
			if (drawCentered) {
				int startY = (height-contentHeight)/2;
				y = y + startY;
			}
			drawCentered = false;
		}

		paintContent(g, x, y, width, height, currentLine, linesCount);
	}

	/**
	 * Draws linesCount lines from fromLine plus the line above it, starting one line up and
	 * shifted by offsetY, so a line scrolling in at the top shows in part; drawClippedString cuts
	 * every line to the band y..y+height. With fromLine 0 the slot above is skipped but still
	 * advances y. Returns the index after the last line.
	 */
	public int paintContent(Graphics g, int x, int y, int width, int height,
							int fromLine, int linesCount) 
	{
		int endLine = Math.min(textLines.length, fromLine+linesCount);
		String line = "";
		int currY = y - 10;
		for (int i = fromLine-1; i < endLine; i++) {
			if (i==-1) {
				currY = currY+10;
				continue;
			}
			line = textLines[i];
			int lineWidth = Globals.getStringWidth(line);
			int tx = x;
			if (layout == LAYOUT_RIGHT) {
				tx = x+width-lineWidth;
			} else
			if (layout == LAYOUT_CENTER) {
				tx = x+(width-lineWidth)/2;
			}
			Globals.drawClippedString(g, tx, currY+offsetY, line, y, height);
			currY+=10;
		}
		return endLine;

	}


	/**
	 * Here width acts as a right edge coordinate, not a span: LAYOUT_RIGHT ends lines at width and
	 * LAYOUT_CENTER centers them between x and width, so x 10, width 110 and a 40-pixel line give
	 * 40. No clipping; returns the index after the last line drawn.
	 */
	public int paintContent(Graphics g, int x,int y, int width, int fromLine, int linesCount)
	{
		final int endLine = Math.min(textLines.length, fromLine+linesCount);
		String line = "";
		for (int i = fromLine; i < endLine; i++) {
			line = textLines[i];
			final int lineWidth = Globals.getStringWidth(line);
			int tx = x;
			if (layout == LAYOUT_RIGHT) {
				tx = width-lineWidth;
			} else
			if (layout == LAYOUT_CENTER) {
				tx = x+ (width-(x)-lineWidth)/2;
			}
			Globals.drawString(g, tx, y, line);
			y+=10;
		}
		return endLine;

	}
	/**
	 * Wraps to SPLIT_OFFSET pixels less than the given width and records the height and the widest
	 * line.
	 */
	protected void initContent(int firstLineWidth) {
		String lines[] = split(text, firstLineWidth-SPLIT_OFFSET);
		contentHeight = (10*lines.length)-paddingVertical;
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++) 
		{
			String line = lines[i];
			int width = Globals.getStringWidth(line);
			if (width>maxWidth) maxWidth = width;
		}
		contentWidth = maxWidth;
		textLines = lines;
	}

	/**
	 * Breaks the text into lines: '^' always breaks and is dropped, and long text breaks after '-'
	 * (kept) or at '_' (dropped). Text whose total width fits is split only at '^'.
	 */
	private String [] split(String origValue,int firstLineWidth) {
		boolean hasLineBreaks = (origValue.indexOf('^') != -1);
		int completeWidth = Globals.getStringWidth(origValue);
		char[] value = origValue.toCharArray();
		if (completeWidth <= firstLineWidth) 
		{
			if (hasLineBreaks) 
			{
				int lastIndex = 0;
				Vector strings = null;
				for (int i=0;i<value.length;i++) 
				{
					char c = value[i];
					if (c == '^') 
					{
						if (strings == null) {
							strings = new Vector();
						}
						strings.addElement(new String(value, lastIndex, i-lastIndex));
						lastIndex = i+1;
					}
				}//for
				if (strings == null) return new String[] { origValue };
				strings.addElement(new String(value, lastIndex, value.length-lastIndex));

				// copy the Vector to an String array
				String res[] = new String[strings.size()];
				strings.copyInto(res);
				return res;
			}
			else 
			{
				return new String[] { origValue };
			}
		}

		
		Vector lines = new Vector();
		if (!hasLineBreaks) 
		{// no '^' line breaks
			// Line length is estimated from the average glyph width in hundredths of a pixel, not
			// measured per line: 300 pixels over 50 characters gives 600, so a 96-pixel line takes
			// 9600/600 = 16 characters.
			int widthPerChar = completeWidth*100/value.length;
			int startIndex = 0;
			for (; ;) 
			{
				int index = firstLineWidth * 100 / widthPerChar;
				int breakIndex = startIndex + index;
				if (breakIndex >= value.length) 
				{//last line
					lines.addElement (new String (value, startIndex, value.length - startIndex));
					break;
				}

				// Walks back from the estimate to the nearest '_' or '-'; when none lies between
				// it and the line start, the line is cut at the estimate mid-word.
				while ( value[breakIndex] != '_' && value[breakIndex] != '-') 
				{
					breakIndex--;
					if (breakIndex < startIndex) 
					{
						breakIndex = startIndex + index;
						break;
					}
				}

				// A '-' stays on the line it ends.
				if ( value[breakIndex] == '-' ) 
				{
					++breakIndex;
				}
				
				lines.addElement (new String (value, startIndex, breakIndex - startIndex));

				// A '_' ends the line and is skipped, so the next line starts after it.
				if (value[breakIndex] == '_') 
				{
					++breakIndex;
					startIndex = breakIndex;
				}
				else
				{
					startIndex = breakIndex;
				}
			}//for
		} 
		else 
		{// '^' line breaks
			// Each '^'-separated segment is measured on its own: one that fits becomes a line, and
			// a longer one is wrapped like text without '^', using its own average width. The
			// final segment runs to the last character.
			int lastIndex = 0;
			for (int i=0;i<value.length;i++) 
			{
				char c = value[i];
				if (c == '^'||(i==value.length-1)) 
				{
					String line = null;
					if (i==value.length-1) 
					{
						line = new String(value, lastIndex, i+1-lastIndex);
					} 
					else 
					{
						line = new String(value, lastIndex, i-lastIndex);
					}

					completeWidth = Globals.getStringWidth(line);
					if (completeWidth<= firstLineWidth)
					{
						lines.addElement(line);
					}
					else
					{
						char[] newValue = line.toCharArray();

						final int widthPerChar = completeWidth*100/newValue.length;
						int startIndex = 0;
						for (; ;) 
						{
							int k = (100*firstLineWidth) / widthPerChar;
							int kk = startIndex+k;
							if (kk>=newValue.length) 
							{// the last string
								lines.addElement(new String(newValue, startIndex, newValue.length-startIndex));
								break;
							}//if

							while ( newValue[kk] != '_' && newValue[kk] != '-') 
							{
								kk--;
								if (kk < startIndex) 
								{
									kk = startIndex+k;
									break;
								}
							}

							if ( newValue[kk] == '-' ) 
							{
								++kk;
							}
							lines.addElement( new String ( newValue, startIndex, kk-startIndex) );
							if (newValue[kk] ==  '_') 
							{
								++kk;
								startIndex = kk;
							} 
							else 
							{
								startIndex = kk;
							}
							

						}//for
					}
					lastIndex = i+1;
				}//if c=='^'
			}
		}

		//copy Vector to the String array 
		String res[] = new String[lines.size()];
		lines.copyInto(res);
		return res;
	}

}
