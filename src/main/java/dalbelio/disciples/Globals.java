/*
 * Static helpers for a bitmap font, text resources, packed images and small integer maths.
 * readStrings loads the text entries and builds fontArr, which maps each character code to a glyph
 * cell through the font order resource. The draw and width methods look glyphs up in fontArr and
 * widths in mCharWidth, then cut 10x10 cells out of font1 by clipping, so font1 must be assigned
 * before any drawing. loadIntArray must run before loadImage, which uses its offset and length
 * pairs to read one encoded image out of a pack resource.
 */
package dalbelio.disciples;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Globals
implements
StringParamInterface,
FontParam,
GlobalConstants 
{	
	/**
	 * Text entries indexed by string id; readStrings fills it, and the id-based drawString and
	 * getStringWidth read it.
	 */
	public static Vector mStringArr;
	/**
	 * Byte values of the font order resource in file order; a value's position in this list
	 * becomes its glyph index.
	 */
	public static Vector fontVect = new Vector();
	public static DataInputStream imagesDis;
	public static InputStream imagesIs;
	/**
	 * Maps a character code 0-255 to its glyph index, or -1 when the code is absent from the font
	 * order resource.
	 */
	public static byte fontArr[];
	/**
	 * Glyph sheet of 10x10 cells, eight per row: glyph n sits at column n&7, row n>>3.
	 */
	public static Image font1;
	/**
	 * Advance width in pixels per glyph index; every draw and measure step adds this plus 1 pixel
	 * of spacing.
	 */
	public static final int mCharWidth[] =
    {
        6, 4, 6, 6, 6, 6, 6, 
        6, 6, 6, 2, 2, 2, 2, 
        5, 5, 5, 4, 3, 3, 10, 
        5, 9, 4, 6, 7, 7, 7, 
        8, 7, 8, 6, 8, 8, 7, 
        7, 9, 8, 6, 8, 7, 6, 
        8, 6, 8, 7, 9, 7, 8, 
        10, 9, 7, 10, 6, 10, 7, 
        6, 7, 6, 7, 7, 7, 6, 
        8, 4, 7, 7, 7, 9, 8, 
        6, 7, 7, 7, 6, 8, 8, 
        9, 10, 7, 8, 8, 2, 2, 
        6, 2, 9, 3, 0, 0};
	public static int abs(int value)
    {
        if(value < 0)
            return -value;
        else
            return value;
    }
	public static int clip(int value, int min, int max)
    {
        if(value > max)
            return max;
        if(value < min)
            return min;
        else
            return value;
    }
	/**
	 * Rounds a value scaled by 10000 to the nearest whole, halves going up: 24999 gives 2 and
	 * 25000 gives 3. The result is narrowed to a byte.
	 */
	public static byte round(int value)
    {
        if(value % 10000 < 5000)
            return (byte)(value / 10000);
        else
            return (byte)(value / 10000 + 1);
    }
	/**
	 * Division rounded up for positive operands: 7/2 gives 4 and 8/2 gives 4; a zero divisor
	 * throws ArithmeticException.
	 */
	public static int ceilDiv(int dividend, int divisor)
    {
        if(dividend % divisor == 0)
            return dividend / divisor;
        else
            return dividend / divisor + 1;
    }
	public static void readStrings(String fileName)
    {
       // Any exception ends loading without a report: mStringArr stays null if it comes before the
       // table is created, and otherwise keeps the entries read so far.
       mStringArr = null;
       InputStream is = null, isFont = null;
        try
        {
            is = Globals.class.getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);
            isFont = Globals.class.getResourceAsStream("/font");
            DataInputStream disFont = new DataInputStream(isFont);
            int strCount = 0;
			int ndx = 0;
            while((ndx = disFont.read()) != -1) 
			{
				fontVect.addElement(new Integer(ndx));
			}
			fontArr = new byte[256];
            // Inverts the order list so that fontArr[c] is the position of code c in the resource.
            // If the resource held the bytes of 'a', 'b', 'A', code 'A' would map to glyph 2;
            // codes not listed get indexOf's -1.
            for(int i = 0; i < 256; i++) 
			{
				fontArr[i] = (byte)fontVect.indexOf(new Integer(i));
			}
            mStringArr = new Vector();
            String str = "";
            // Each byte becomes one char, so the strings resource is read as single-byte text; 10
            // ends an entry and 13 is dropped, so LF and CRLF endings both work.
            while((ndx = dis.read()) != -1)
            {
                if(ndx == 10)
                {
                    mStringArr.addElement(str);
                    str = "";
                    strCount++;
                } else
                if(ndx != 13)
                    str = str + (char)ndx;
            }
            if(str.length() > 0)	// the last line, when no newline ends it
                mStringArr.addElement(str);
            dis.close();
            dis = null;
            is = null;
            disFont.close();
            disFont = null;
            isFont = null;
        }
        catch(Exception ex)
        {
        }
    }
	/**
	 * Like drawString, but each glyph's clip is also cut to the band from initClipY to
	 * initClipY+initClipH, so a line scrolled half out of the box shows only its visible part.
	 */
	public static void drawClippedString(Graphics g, int clipX, int y, String str, int initClipY, int initClipH)
    {
        int clipW = 10;
		int clipH = 10;
		int space = 1;
        int staticX = clipX;
		int clipY = y;
		// A line starting above the band loses its top: with initClipY 100 and y 95 the clip
		// starts at 100 with height 5.
		if (clipY < initClipY) 
		{
			clipH -= initClipY-clipY;
			clipY = initClipY;
		}
		// A line reaching below the band loses its bottom: with band 100..130 and y 125 the clip
		// height becomes 5; a line wholly outside gets a height of zero or less.
		if (clipY + 10 > initClipY + initClipH) 
		{
			clipH = -clipY + initClipY + initClipH;
		}
		for(int i = 0; i < str.length(); i++)
        {
            int ch = str.charAt(i);
            // Character codes must be below 256 to index fontArr.
            ch = fontArr[ch];
			// A code missing from the font ends drawing of the rest of the string, as glyph 89
			// does.
			if(ch == -1)
            {
                break;
            } else
            if(ch == 88)
            {
                y += space+10;
                clipX = staticX;
                clipY = Math.max(y, initClipY);	// the clip follows the new line
                clipH = Math.min(y + 10, initClipY + initClipH) - clipY;
            } else
            if(ch == 87)
                clipX += space + mCharWidth[ch];
            else
            if(ch == 89)
                break;
            else
            {
                // The clip limits drawing to one cell, and the sheet is shifted so that cell lands
                // at clipX: glyph 19 is column 3, row 2, so the sheet is drawn 30 pixels left and
                // 20 up.
                int u = ch & 7;
                int v = (ch & 0xf8) >> 3;
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawImage(font1, clipX - u * clipW, y - v * 10, 0);
                clipX += space + mCharWidth[ch];
            }
        }
    }
	/**
	 * Draws a literal string at (clipX, clipY) with the same glyph rules as drawClippedString but
	 * no outer band; the clip is left at the last glyph's cell.
	 */
	public static void drawString(Graphics g, int clipX, int clipY, String str)
    {
		int clipW = 10;
		int clipH = 10;
		int space = 1;
        int staticX = clipX;
		for(int i = 0; i < str.length(); i++)
        {
            int ch = str.charAt(i);
            ch = fontArr[ch];
			if(ch == -1)
            {
                break;
            } else
            if(ch == 88)
            {
                clipY += space+10;
                clipX = staticX;
            } else
            if(ch == 87)
                clipX += space + mCharWidth[ch];
            else
            if(ch == 89)
                break;
            else
            {
                int u = ch & 7;
                int v = (ch & 0xf8) >> 3;
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawImage(font1, clipX - u * clipW, clipY - v * 10, 0);
                clipX += space + mCharWidth[ch];
            }
        }
    }
	/**
	 * Same drawing as the String overload, for entry strNumber of mStringArr, so readStrings must
	 * have run.
	 */
	public static void drawString(Graphics g, int clipX, int clipY, int strNumber)
    {
		int staticX = clipX;
		String str = "";
        str = (String)mStringArr.elementAt(strNumber);
		int clipW = 10;
		int clipH = 10;
		int space = 1;
        for(int i = 0; i < str.length(); i++)
        {
            int ch = str.charAt(i);
            ch = fontArr[ch];
			if(ch == -1)
            {
                break;
            } else
			if(ch == 88)
            {
                clipY += space+10;
                clipX = staticX;
            } else
            if(ch == 87)
                clipX += space + mCharWidth[ch];
            else
            if(ch == 89)
                break;
            else
            {
                int u = ch & 7;
                int v = (ch & 0xf8) >> 3;
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawImage(font1, clipX - u * clipW, clipY - v * 10, 0);
                clipX += space + mCharWidth[ch];
            }
        }

    }
	/**
	 * Draws a non-negative integer digit by digit, using 0-9 directly as glyph indices, and
	 * returns the drawn width; negative values draw as 0. For 305 the length is 3 and mlt starts
	 * at 100, so the digits come out as 3, 0, 5 and the width is the sum of 1 plus each digit's
	 * mCharWidth.
	 */
	public static int drawInteger(Graphics g, int x, int y, int value)
    {
		int space = 1;
        int mlt = 1;
        if(value < 0)
            value = 0;
        int temp = value;
        int stringWidth = 0;
        int length = String.valueOf(value).length();
        for(int i = 0; i < length - 1; i++)
            mlt *= 10;

        for(int i = 0; i < length; i++)
        {
            int digit = temp / mlt;
            temp %= mlt;
            mlt /= 10;
            drawChar(g, x + stringWidth, y, digit);
            stringWidth += space + mCharWidth[digit];
        }
        return stringWidth;
    }
	/**
	 * Returns the width drawInteger would return for the same value, without drawing.
	 */
	public static int getIntegerStringWidth(int value)
    {
		int space = 1;
		int mlt = 1;
        if(value < 0)
            value = 0;
        int temp = value;
        int stringWidth = 0;
        int length = String.valueOf(value).length();
        for(int i = 0; i < length - 1; i++)
            mlt *= 10;

        for(int i = 0; i < length; i++)
        {
            int digit = temp / mlt;
            temp %= mlt;
            mlt /= 10;
            stringWidth += space + mCharWidth[digit];
        }
        return stringWidth;
    }
	/**
	 * Takes a glyph index, not a character code, and draws that cell with the same grid lookup as
	 * drawString.
	 */
	private static void drawChar(Graphics g, int x, int y, int ch)
    {
        int u = ch & 0x7;
        int v = (ch & 0xf8) >> 3;
        g.setClip(x, y, 10, 10);
        g.drawImage(font1, x - u * 10, y - v * 10, 0);
    }
	/**
	 * Sums 1 plus mCharWidth for each character of entry stringId. Codes missing from the font
	 * count as glyph 87, and indices beyond mCharWidth add nothing. Unlike drawing, a missing code
	 * does not stop the count, and glyphs 88 and 89 are measured like any other.
	 */
	public static int getStringWidth(int stringId)
    {
		int space = 1;
		int res = 0;
		String str = "";
        str = (String)mStringArr.elementAt(stringId);
        for(int i = 0; i < str.length(); i++)
        {
            int ch = str.charAt(i);
            ch = fontArr[ch];
			if(ch == -1 || ch == 255) ch = 87;//space value
			if(mCharWidth.length > ch)
			{
            res += space + mCharWidth[ch];
			}
        }
        return res;
    }
	/**
	 * Same measure for a literal string; StringProcessor uses it for wrapping and alignment.
	 */
	public static int getStringWidth(String str)
    {
		int space = 1;
		int res = 0;
		
        for(int i = 0; i < str.length(); i++)
        {
            int ch = str.charAt(i);
            ch = fontArr[ch];
			if(ch == -1 || ch == 255) ch = 87;//space value
			if(mCharWidth.length > ch)
			{
            res += space + mCharWidth[ch];
			}
        }
        return res;
    }
	/**
	 * Offset and length pairs for pack 0 and pack 1: image i's offset is at 2i and its length at
	 * 2i+1.
	 */
	public static int imagesData0[] = null;
	public static int imagesData1[] = null;
	/**
	 * Reads /imagesData0 and /imagesData1; each starts with one unsigned byte giving how many
	 * big-endian ints follow. An exception stops loading and leaves the arrays not yet read as
	 * they were.
	 */
	public static void loadIntArray()
    {
       try
       { 
        for(int section = 0; section < 2; section++)
        {
            InputStream is = DisCanvas.instance.getClass().getResourceAsStream("/imagesData" + section);
            DataInputStream dis = new DataInputStream(is);
            int size = dis.read();
			if(section == 0)
            {
                imagesData0 = new int[size];
                for(int i = 0; i < size; i++)
                    imagesData0[i] = dis.readInt();

            } else
            {
                imagesData1 = new int[size];
                for(int i = 0; i < size; i++)
                    imagesData1[i] = dis.readInt();

            }
            dis.close();
            dis = null;
            is = null;
        }
       }
       catch(Exception e)
       {

       }
    }
	/**
	 * Returns the image for an index, or null for -1 or when any step throws. Indices from 1000 up
	 * come from pack 1: index 1003 reads imagesData1[6] and [7] and the resource /images.pak1.
	 */
	public static Image loadImage(int imageIndex)
    {
        if(imageIndex == -1)
            return null;
        try
        {
            int section = 0;
            if(imageIndex >= 1000) section = 1;
            int offset, length;
			offset = 0;
			length = 0;
			if(section == 0)
            {
                offset = imagesData0[imageIndex * 2 + 0];
                length = imagesData0[imageIndex * 2 + 1];
            } else
            {
                offset = imagesData1[(imageIndex - 1000) * 2 + 0];
                length = imagesData1[(imageIndex - 1000) * 2 + 1];
            }
			byte data[] = new byte[length];
            imagesIs = DisCanvas.instance.getClass().getResourceAsStream("/images.pak" + section);
            imagesDis = new DataInputStream(imagesIs);
            for(long left = offset; left > 0; left--)	// a stream may skip less than asked: skip what it will, read one byte, again
            {
                // With offset 100, skip(99) returning 99 leaves left at 1, readByte consumes byte
                // 99 and the loop's decrement ends at 0; if skip returns 0, the read alone still
                // moves one byte forward.
                left -= imagesDis.skip(left - 1);
                imagesDis.readByte();
            }
            // readFully fills exactly length bytes or throws, which leads to the null return.
            imagesDis.readFully(data);
            Image image = Image.createImage(data, 0, length);
            data = null;
            imagesDis.close();
            imagesDis = null;
            imagesIs = null;
            return image;
        }
        catch(Exception ex)
        {
            return null;
        }
    }
	private static Random rnd;

    /**
     * The Random is created on the first call. For positive max the result is 0 to max-1: the
     * remainder of nextInt lies between -(max-1) and max-1 and its absolute value is taken, so -7
     * % 5 = -2 gives 2. A max of 0 throws ArithmeticException.
     */
    public static int rand(int max) {
        if (rnd == null)
            rnd = new Random();
        return java.lang.Math.abs(rnd.nextInt() % max);
    }
	}
