/*
 * An applet draws a collapsible multi-level menu from two full-panel images, a normal one and a
 * hover one, and shows each visible item as the band of the image at that item's place in the full
 * list. init reads the host and license parameters and runs a chain of static methods that clears
 * the blocked flag only when the string derived from the host equals licenseKey. start launches a
 * thread whose run loads the item parameters and then sets ready. The mouse handlers find the item
 * under the pointer, close branches held on the opened-items stack, expand or collapse children
 * with a folding or pixel effect, and open the item's URL. paint builds visible items into an
 * offscreen image and, during pixel effects, rotates or shifts its pixels before drawing.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.StringTokenizer;

public class ABCNavUltimate extends Applet implements Runnable
{
	/**
	 * Static, so every instance of the class on the page shares it. verifyKey sets it when the
	 * first characters of the derived string and licenseKey match.
	 */
	static boolean licenseChecked = false;
	/**
	 * Cleared only by clearUnlicensed, and only once licenseChecked is true.
	 */
	static boolean unlicensed = true;
	static boolean enabled = true;
	static boolean demoMode = true;
	/**
	 * While true, the mouse handlers return at once and paint stops after filling the offscreen
	 * buffer, so nothing reaches the screen. Only checkLicenseKey clears it.
	 */
	static boolean blocked = true;
	static boolean trialMode = true;

	/**
	 * Per-item hover flags. After mouseMove at most one is true, and drawItem uses it to pick
	 * hoverImage.
	 */
	boolean hovered[];
	/**
	 * True when the item's row is laid out by paint. For hit testing, isItemVisible also requires
	 * every ancestor to be true.
	 */
	boolean itemExpanded[];
	/**
	 * Set for the clicked item and each of its ancestors in mouseDown.
	 */
	boolean itemSelected[];
	/**
	 * loadParams sets every entry to false; heightAbove skips hidden items.
	 */
	boolean itemHidden[];
	/**
	 * Always 40 bytes, built from licenseHost by toKeyBytes and then changed in place by
	 * mixKeyBytes and verifyKey.
	 */
	static byte keyBytes[];
	static String userName = null;
	static String vendorKey = "";
	static String licenseHost = "";
	/**
	 * Length of licenseHost before padKey pads it or toKeyBytes truncates it.
	 */
	static int keyLength = 0;
	static volatile String hostName = "";
	String targetFrame; // Default target
	int itemCount;
	int panelWidth;
	int panelHeight; // Single item height
	Image mainImage;
	Image hoverImage;
	Color bgColor;
	String copyrightText;
	boolean startOpen[];
	int itemType[]; // 0 - toggle, 1 - folding, 2/3 - rotate, 4/5 - shift and rotate, 6 - interlaced shift, 7 - next effect, 8 - random effect
	/**
	 * itemFrames, itemStep, itemDelay and itemParam hold one effect per item, in the same columns
	 * as effectTable.
	 */
	int itemFrames[];
	int itemStep[];
	int itemDelay[];
	int itemParam[];
	int currentParams[] = {0, 0, 0, 0, 0};
	static String vendorUrl = "http://www.menuvendor.example"; // Copyright ID
	/**
	 * Tree depth, where 1 is top level. Children directly follow their parent and have a greater
	 * depth, so subtrees are contiguous runs.
	 */
	int itemDepth[];
	int itemHeight[];
	String itemUrl[];
	String itemTarget[];
	String itemKind[];
	int animatingItem; // -1 if none of the items is animated, item to be drawn when animating
	/**
	 * Pixels of the animating item still hidden; its shown height is itemHeight minus this value.
	 */
	int animOffset;
	Stack openedStack; // Stack of opened elements
	boolean ready; // Set to true if initialization is completed
	/**
	 * Sized by initBuffer to panelWidth by the tallest item height.
	 */
	Image scratchImage;
	Graphics scratchGraphics;
	String statusText;
	String lastError;
	/**
	 * ARGB copy of the offscreen image, regrabbed when repaintNeeded is set.
	 */
	int[] pixelsMain;
	int[] pixelsBuffer;
	Image bufferImage;
	Graphics bufferGraphics;
	Image offscreenImage;
	MemoryImageSource pixelSource;
	int imageWidth;
	int imageHeight;
	/**
	 * For rotate types this is an angle in degrees; for shift types it is a pixel shift. A
	 * negative value reverses the direction.
	 */
	static int animFrame;
	boolean animating;
	boolean repaintNeeded;
	/**
	 * RGB of bgColor, used for pixels that an effect leaves uncovered.
	 */
	int transparentColor;
	/**
	 * Effect type of the clicked item, with 7 and 8 already resolved to a concrete effect from 0
	 * to 6.
	 */
	int selectedType;
	int selectedItem;
	/**
	 * Static and advanced by type-7 clicks or drawn at random by type-8 clicks. Both keep it in 0
	 * to 6.
	 */
	static int effectIndex = 1;
	int effectParams[] = {0, 0, 0, 0, 0, 0}; // Effect index, Frames, Step, Delay, Param

	AudioClip clickSound;
	boolean soundEnabled = false;

	/**
	 * Static, so the hover sound is tracked across instances.
	 */
	static int lastHoverItem = -1;
	// Columns: frames, step, delay, param
	int effectTable[][] =
	{
		{0, 0, 0, 0, -8}, // 0 - instant toggle
		{0, 2, 1, 0, -8}, // 1 - Default folding effect
		{45, 5, 1, 0, -8}, // 2 - Default rotate effect
		{45, 5, 1, -1, -8}, // 3 - Default rotate effect, reversed
		{36, 5, 1, 0, -8}, // 4 - Default shift and rotate effect
		{36, 5, 1, -1, -8}, // 5 - Default shift and rotate effect, reversed
		{-1, 5, 1, 1, -8}, // 6 - Default interlaced shift effect
		{0, 0, 0, 0, -8}, // 7 - Next effect
		{0, 0, 0, 0, -8} // 8 - Random effect
	};
	Thread animThread;
	/**
	 * Replaced by the licenseKey parameter, or by normalizeHost for local hosts. verifyKey and
	 * checkLicenseKey compare it with the derived string.
	 */
	static String licenseKey = "(C) MenuVendor Ltd";
	/**
	 * Set for local hosts. The next mouse move shows the testing screen for about a second and
	 * then clears it.
	 */
	static boolean pendingLicenseCheck = false;
	static volatile String documentUrl = "";
	
	/**
	 * Called by run before loading and by stop, so a restarted applet never reuses images from a
	 * previous run.
	 */
	void releaseImages()
	{
		if (mainImage != null) { mainImage.flush(); }
		mainImage = null;
		if (hoverImage != null) { hoverImage.flush(); }
		hoverImage = null;
		flushBuffers();
	}

	/**
	 * Returns field from string s delimited by any of the characters in cSet
	 * starting at iPos. Position is not updated by the function.
	 */
	String readField(String s, String cSet, int iPos)
	{
		int iBegin = iPos;
		// Past the end it returns an empty string, so repeated reads on a short item string in
		// loadParams give empty fields rather than throwing.
		if (iBegin >= s.length()) { return( "" ); }
		int iEnd = iPos;
		// For example, readField("2|a.html|main", "|", 2) returns "a.html". The caller then adds
		// its length plus one to skip the delimiter.
		while (iEnd < s.length() && cSet.indexOf(s.charAt(iEnd)) == -1) { iEnd++; }
		return( s.substring(iBegin, iEnd) );
	}

	/**
	 * Sums the heights of non-hidden items before the index, whether or not they are expanded,
	 * which gives the y of the item's band in the full image. With heights 20, 20 and 30,
	 * heightAbove(2) is 40.
	 */
	int heightAbove(int nItemIndex)
	{
		int iHeight = 0;
		for (int i = 0; i < nItemIndex; i++)
		{
			if (!itemHidden[i]) { iHeight += itemHeight[i]; }
		}
		return(iHeight);
	}

	/**
	 * Folding open: collects the direct children that are not yet expanded and reveals them one at
	 * a time. Because they are popped from a stack, the last child goes first. Each child slides
	 * in as animOffset falls from its height minus the step down toward zero, with one paint per
	 * step. With height 20 and step 2 that is 10 frames, at offsets 18, 16 and so on down to 0.
	 */
	void animateChildren(int iItemNo)
	{
		Stack iStack = new Stack();
		int iDepth = itemDepth[iItemNo];
		for(int iIndex=iItemNo+1; iIndex<itemCount && itemDepth[iIndex]>iDepth; iIndex++)
		{
			if (itemDepth[iIndex] == iDepth+1 && !itemExpanded[iIndex]) { iStack.push(new Integer(iIndex)); }
		}
		// For types other than folding, animOffset starts at the height minus 2000. For items
		// shorter than that this is negative, so the reveal loop is skipped and the child just
		// becomes expanded.
		int iD = 2000;
		Graphics g = getGraphics();
		if (itemType[iItemNo] == 1 || (effectIndex == 1 && itemType[iItemNo] == 7)) { iD = itemStep[iItemNo]; }
		if (g != null)
		{
			try
			{
				while (!iStack.empty())
				{
					animatingItem = ((Integer)iStack.pop()).intValue();
					animOffset = itemHeight[animatingItem] - iD;
					while (animOffset >= 0)
					{
						long lStart = System.currentTimeMillis();
						paint(g);
						// Delay
						long lWait = itemDelay[iItemNo] - (System.currentTimeMillis() - lStart);
						if (lWait > 0) { try { Thread.sleep(lWait); } catch (Exception e) {} }
						animOffset -= iD;
					}
					itemExpanded[animatingItem] = true;
					// Reset so paint and drawItem treat the item as a full row again.
					animatingItem = -1;
				}
			}
			finally
			{
				g.dispose();
			}
		}
	}

	// Item is expanded and so are all of its parents
	boolean isItemVisible(int iIndex)
	{
		if (!itemExpanded[iIndex]) { return( false ); }
		int iParentIndex = findParent(iIndex);
		if (iParentIndex == -1) { return( true ); }
		return( isItemVisible(iParentIndex) );
	}

	/**
	 * Scans only the parent's contiguous subtree, and only direct children count.
	 */
	boolean hasExpandedChild(int nItemIndex)
	{
		int nDepth = itemDepth[nItemIndex];
		for(int iIndex=nItemIndex+1; iIndex<itemCount && itemDepth[iIndex]>nDepth; iIndex++)
		{
			if (itemDepth[iIndex] == nDepth+1 && itemExpanded[iIndex]) { return( true ); }
		}
		return( false );
	}

	/**
	 * An item has children exactly when the next item is deeper. The last item never has any.
	 */
	boolean hasChild(int nItemIndex)
	{
		if (nItemIndex < itemCount-1 && itemDepth[nItemIndex] < itemDepth[nItemIndex+1]) { return( true ); }
		else { return( false ); }
	}

	public boolean mouseMove(Event evt, int x, int y)
	{
		if (blocked) { return true; }
		// Shown once per local-host check, and it blocks the event thread for about one second.
		if (pendingLicenseCheck) { drawTestingScreen(); sleepFor(987); pendingLicenseCheck = false; }
		if (ready)
		{
			int nItem = itemAt(x, y);
			// The sound plays only when the pointer moves to a different item, and leaving all
			// items (-1) counts as a move.
			if (nItem != lastHoverItem)
			{
				lastHoverItem = nItem;
				if (soundEnabled) { clickSound.play(); }
			}
			// When nItem is -1, every hover flag is cleared.
			for(int i=0; i<itemCount; i++)
			{
				hovered[i] = (i == nItem);
			}
			repaint();
		}
		return super.mouseMove(evt, x, y);
	}

	/**
	 * Synchronized together with flushBuffers so the old scratch buffer is released before a new
	 * one is made. The height is never below panelHeight.
	 */
	synchronized void initBuffer()
	{
		flushBuffers();
		int nMaxHeight = panelHeight;
		for (int i=0; i<itemCount; i++)
		{
			if (itemHeight[i] > nMaxHeight) { nMaxHeight = itemHeight[i]; }
		}
		scratchImage = createImage(panelWidth, nMaxHeight);
		scratchGraphics = scratchImage.getGraphics();
	}
	
	/**
	 * A static chain that edits licenseHost at every step, so the order matters: normalizeHost,
	 * checkDocumentHost, buildKey, padKey, toKeyBytes, mixKeyBytes, verifyKey, then
	 * checkLicenseKey.
	 */
	public static void checkLicense()
	{		
		licenseHost = hostName;
		normalizeHost();
		checkDocumentHost(); // User and licensing check
	}
	
	public static Color pickContrastColor(Color colorValue)
	{
		// Weighted luminance; the weights sum to 1. Gray (128,128,128) gives 128.0, which is not
		// below 128, so it gets black text.
		double bright = colorValue.getRed() * 0.2125 + colorValue.getGreen() * 0.7154 + colorValue.getBlue() * 0.0721;
		if (bright < 128.0) { return(Color.white); }
		else { return(Color.black); }
	}

	public void paint (Graphics g)
	{
		// Items are drawn into an offscreen buffer first
		if (!ready) { g.setColor(bgColor); g.fillRect(0, 0, size().width, size().height); return; }
		if (offscreenImage == null)
		{
			// Created on first use at the applet size and kept for later paints.
			offscreenImage = this.createImage(imageWidth, imageHeight);
			bufferGraphics = offscreenImage.getGraphics();
		}
		int iOffset = 0;
		// Expanded items take their full height; the animating item takes only its shown part, so
		// the rows below it slide with it.
		for(int i=0; i<itemCount; i++)
		{
			if (itemExpanded[i])
			{
				paintItemRegion(bufferGraphics, i, iOffset);
				iOffset += itemHeight[i];
			}
			else if (i == animatingItem)
			{
				paintItemRegion(bufferGraphics, i, iOffset);
				iOffset += itemHeight[i] - animOffset;
			}
		}
		// Clears the area under the last row so pixels from collapsed rows disappear.
		bufferGraphics.setColor(bgColor);
		bufferGraphics.fillRect(0, iOffset, size().width, size().height-iOffset);

		if (blocked) { return; }

		if (animating)
		{
			// The menu does not change within one animation phase, so its pixels are grabbed once
			// per phase and not on every frame.
			if (repaintNeeded)
			{
				repaintNeeded = false;
				grabPixels(offscreenImage, pixelsMain);
			}
			if (selectedType == 2 || selectedType == 3)
			{ drawTransformed(pixelsMain, pixelsBuffer, imageWidth, imageHeight, animFrame, 0, 0, 1.0f, 1.0f, 0.0f, 0.0f, false); }
			else if (selectedType == 4 || selectedType == 5)
			{
				// Types 4 and 5 shift alternate rows by a third of the frame value, then rotate
				// the shifted pixels by the frame angle.
				drawScrolledPixels(pixelsMain, pixelsBuffer, imageWidth, imageHeight, Math.abs(animFrame/3), 1);
				drawTransformed(pixelsBuffer, pixelsBuffer, imageWidth, imageHeight, animFrame, 0, 0, 1.0f, 1.0f, 0.0f, 0.0f, false); }
			else if (selectedType == 6)
			{
				// Type 6 shifts bands of itemParam rows by the full frame value.
				drawScrolledPixels(pixelsMain, pixelsBuffer, imageWidth, imageHeight, Math.abs(animFrame), itemParam[selectedItem]);
			}
			// A new image is built from pixelsBuffer on every animated frame.
			Image imgBuffer2 = createImage(new MemoryImageSource(imageWidth, imageHeight, pixelsBuffer, 0, imageWidth));
			g.drawImage(imgBuffer2, 0, 0, null);
		}
		else
		{ g.drawImage(offscreenImage, 0, 0, null); }
	}

	/**
	 * Draws into a clipped child Graphics at iOffset with the item's shown height, so drawItem's
	 * full-image draw is cut to that band. The child is always disposed.
	 */
	void paintItemRegion(Graphics g, int iItem, int iOffset)
	{
		int iHeight;
		if (iItem != animatingItem) { iHeight = itemHeight[iItem]; }
		else
		{
			iHeight = itemHeight[iItem] - animOffset;
		}
		Graphics g2 = g.create(0, iOffset, panelWidth, iHeight);
		if( g2 != null )
		{
			try {
				drawItem(g2, iItem);
			} finally {
				g2.dispose();
			}
		}
	}

	public static void normalizeHost()
	{
		licenseHost = licenseHost.toLowerCase().trim();
		if (licenseHost.startsWith("http://")) { licenseHost = licenseHost.substring(7, licenseHost.length()); }
		if (licenseHost.startsWith("https://")) { licenseHost = licenseHost.substring(8, licenseHost.length()); }
		if (licenseHost.startsWith("www.")) { licenseHost = licenseHost.substring(4, licenseHost.length()); }
		if (licenseHost.equals("")) { licenseKey = "968991120100-103-1018294-78"; pendingLicenseCheck = true;}
		if (licenseHost.equals("localhost")) { licenseKey = "968910649-486397423448"; pendingLicenseCheck = true; }
		if (licenseHost.equals("127.0.0.1")) { licenseKey = "-98-101-11896-9766-9611211048"; pendingLicenseCheck = true; }
	}
	
	/**
	 * Runs the license check before start and run, so blocked is already settled when loading
	 * begins.
	 */
	public void init()
	{
		imageWidth = size().width;
		imageHeight = size().height;
		if (getParameter("username") != null) { userName = getParameter("username"); }
		if (getParameter("licenseKey") != null) { licenseKey = getParameter("licenseKey"); }
		hostName = getDocumentBase().getHost().toLowerCase().toString();
		documentUrl = getDocumentBase().toString().toLowerCase();
		checkLicense();
	}
	
	/**
	 * With a username set, the document URL gets the same prefix stripping. If it begins with
	 * host/username, that path is appended, so "example.com/user1/menu.html" with user "user1"
	 * gives "example.com/user1".
	 */
	public static void checkDocumentHost()
	{		
		printBanner();
		if (userName != null)
		{
			if (documentUrl.startsWith("http://")) { documentUrl = documentUrl.substring(7, documentUrl.length()); }
			if (documentUrl.startsWith("https://")) { documentUrl = documentUrl.substring(8, documentUrl.length()); }
			if (documentUrl.startsWith("www.")) { documentUrl = documentUrl.substring(4, documentUrl.length()); }
			if (documentUrl.startsWith(licenseHost+"/"+userName.toLowerCase())) licenseHost += "/"+userName.toLowerCase();
		}
		buildKey();
	}

	/**
	 * Both prints use zero-length substrings, so nothing appears on the console.
	 */
	public static void printBanner()
	{
		String printMessage = " That means. you should NOT be viewing this, or 'decompiling' it you moron. How about getting a life? Or write your own program.";
		System.out.print(" Hey Idiot. This is COPYRIGHT. Yeah. CAN YOU SPELL THAT? *c*o*p*y*r*i*g*h*t*".substring(0, 0));
		System.out.print(printMessage.substring(0, 0));
	}
	
	public static void buildKey() // Generate and normalize keys, build key bytes
	{
		// Appends the lowercased vendorUrl to licenseHost and records the length before padding.
		vendorKey = vendorUrl;
		System.out.println("(C) Copyright "+vendorUrl+" All Rights Reserved.");
		vendorKey = vendorKey.toLowerCase().trim();
		licenseHost = licenseHost.toLowerCase().trim();
		licenseHost += vendorKey;
		keyLength = licenseHost.length();
		padKey();
		toKeyBytes();
	}
	
	/**
	 * Pads licenseHost to 40 characters with the digits 1 to 8 and 0, repeating. A 34-character
	 * string gets "123456" appended.
	 */
	public static void padKey()
	{
		int maxKeyIndex = 40;
		int keyOffset = maxKeyIndex - keyLength;
		if (keyLength < maxKeyIndex)
		{
			for (int i=0; i<keyOffset; i++)
			{
				licenseHost += (i+1)%9;
			}
		}
	}
	
	public static void toKeyBytes()
	{
		// Strings longer than 40 are truncated to 40; after padKey the string always has at least
		// 40 characters.
		if (keyLength>40) { licenseHost = licenseHost.substring(0, 40); }
		keyBytes = new byte[40];
		// This deprecated getBytes overload keeps the low byte of each char.
		licenseHost.getBytes(0, keyBytes.length, keyBytes, 0);
		mixKeyBytes();
	}
	
	public static void mixKeyBytes()
	{
		// Adds each byte of the second half to its mirror in the first half; a sum past the byte
		// range wraps.
		for (int i=0; i<keyBytes.length/2; i++) { keyBytes[i] += keyBytes[keyBytes.length-1-i]; }
		// Emptied here so verifyKey can rebuild licenseHost from the bytes.
		licenseHost = "";
		verifyKey();
	}
	
	public static void verifyKey()
	{
		// Changes the first 10 bytes using bytes from the second quarter and a shift taken from
		// each byte's low three bits. It appends each result in signed decimal, so the string can
		// contain minus signs.
		for (int i=0; i<keyBytes.length/4; i++)
		{
			keyBytes[i] ^= (byte)((keyBytes[keyBytes.length/4 + i]<<8)+keyBytes[keyBytes.length/2-1-i])>>(keyBytes[i]&7);
			licenseHost += Integer.toString(keyBytes[i],10);
		}
		clearUnlicensed();
		if (licenseHost.charAt(0) == licenseKey.charAt(0)) { licenseChecked = true; }
		checkLicenseKey();
	}

	/**
	 * Inverse mapping: each output pixel is rotated back by the angle around the image centre to a
	 * source point. At 90 degrees, the output pixel one right of centre reads from one row above
	 * centre.
	 */
	void drawTransformed(int[] iIn, int[] iOut, int nInWidth, int nInHeight, int iAngle, int xOffset, int yOffset, float fScaleX, float fScaleY, float fShearX, float fShearY, boolean bShear)
	{
		int xC = imageWidth/2;
		int yC = imageHeight/2;
		float fMaxX = imageWidth-1;
		float fMaxY = imageHeight-1;
		// 3.14159/180 converts degrees to radians.
		float fAngle = 3.14159f*iAngle/180.0f;
		float fSin = (float)Math.sin(fAngle);
		float fCos = (float)Math.cos(fAngle);
		for(int y=0; y<imageHeight; y++)
		{
			int iIndex = y*imageWidth;
			for(int x=0; x<imageWidth; x++)
			{
				float tX, tY;
				if (!bShear)
				{
					tX = (x-xOffset-xC)*fCos/fScaleX + (y-yOffset-yC)*fSin/fScaleY + xC;
					tY = (y-yOffset-yC)*fCos/fScaleY - (x-xOffset-xC)*fSin/fScaleX + yC;
				}
				else
				{
					tX = (x-xOffset-xC)*(fCos-fSin*fShearY)/(1.0f-fShearX*fShearY) + (y-yOffset-yC)*(fSin-fCos*fShearX)/(1.0f-fShearX*fShearY) + xC;
					tY = (y-yOffset-yC)*(fCos+fSin*fShearX)/(1.0f-fShearX*fShearY) - (x-xOffset-xC)*(fSin+fCos*fShearY)/(1.0f-fShearX*fShearY) + yC;
				}

				// The strict bounds keep the index plus one row and one column inside the array,
				// because (int)tX is at most width minus 2.
				if (tX>0 && tX<fMaxX && tY>0 && tY<fMaxY)
				{
					float fDx = tX - (int)tX;
					float fDy = tY - (int)tY;

					int iInIndex = (int)(tY)*imageWidth + (int)(tX);
					float p1 = (1.0f-fDx)*(1.0f-fDy);
					float p2 = (1.0f-fDx)*fDy;
					float p3 = fDx*(1.0f-fDy);
					float p4 = fDx*fDy;

					// Bilinear blend of the four neighbours, one channel at a time in place. The
					// weights sum to 1, and each mask keeps the channel in its own bits with alpha
					// forced opaque.
					iOut[iIndex + x] = (255<<24) |
						(((int)(p1*(iIn[iInIndex]&0x00FF0000) + p2*(iIn[iInIndex+imageWidth]&0x00FF0000) + p3*(iIn[iInIndex+1]&0x00FF0000) + p4*(iIn[iInIndex+imageWidth+1]&0x00FF0000))) & 0x00FF0000) |
						(((int)(p1*(iIn[iInIndex]&0x0000FF00) + p2*(iIn[iInIndex+imageWidth]&0x0000FF00) + p3*(iIn[iInIndex+1]&0x0000FF00) + p4*(iIn[iInIndex+imageWidth+1]&0x0000FF00))) & 0x0000FF00) |
						(((int)(p1*(iIn[iInIndex]&0x000000FF) + p2*(iIn[iInIndex+imageWidth]&0x000000FF) + p3*(iIn[iInIndex+1]&0x000000FF) + p4*(iIn[iInIndex+imageWidth+1]&0x000000FF))) & 0x000000FF);
				}
				else { iOut[iIndex+x] = transparentColor; }
			}
		}
	}

	public static void clearUnlicensed()
	{
		if (licenseChecked) { unlicensed = false; }
	}
	
	public static void checkLicenseKey() { if (licenseHost.equals(licenseKey)) { blocked = false; } } // Clear lock on correct key match
	
	/**
	 * Shifts bands of nRows rows in alternate directions. With nRows 1, even rows move right
	 * by nOffset and odd rows move left, and the uncovered edge is filled with transparentColor.
	 */
	void drawScrolledPixels(int[] iIn, int[] iOut, int nInWidth, int nInHeight, int nOffset, int nRows)
	{
		nOffset = Math.abs(nOffset);
		// The fill array is sized before clamping; the clamp keeps nInWidth minus nOffset from
		// going negative.
		int[] iEmptyPixels = new int[nOffset];
		if (nOffset>nInWidth) { nOffset = nInWidth; }
		// The full copy first keeps the output complete even when a row's shift is zero.
		System.arraycopy(iIn, 0, iOut, 0, imageWidth*imageHeight);
		for(int i=0; i<nOffset; i++) { iEmptyPixels[i] = transparentColor; }
		for(int y=0; y<nInHeight; y++)
		{
			// With nRows 2, rows 0 and 1 move right, rows 2 and 3 move left, and so on.
			if (y%(nRows*2)<nRows)
			{
				System.arraycopy(iEmptyPixels, 0, iOut, y*nInWidth, nOffset);
				System.arraycopy(iIn, y*nInWidth, iOut, y*nInWidth+nOffset, nInWidth-nOffset);
			}
			else
			{
				System.arraycopy(iEmptyPixels, 0, iOut, y*nInWidth+nInWidth-nOffset, nOffset);
				System.arraycopy(iIn, y*nInWidth+nOffset, iOut, y*nInWidth, nInWidth-nOffset);
			}
		}
	}

	/**
	 * Waits up to 60 seconds. On timeout or interrupt it returns with iPixels possibly only partly
	 * filled. iPixels needs imageWidth times imageHeight entries.
	 */
	public void grabPixels(Image imgImage, int[] iPixels)
	{
		PixelGrabber pg = new PixelGrabber(imgImage, 0, 0, imageWidth, imageHeight, iPixels, 0, imageWidth);
		try { if (pg.grabPixels(60000)==false) { return; } }
		catch (InterruptedException e) { return; }
	}

	void grabMainPixels() { grabPixels(mainImage, pixelsMain); }

	/**
	 * Defaults that apply until loadParams replaces them. The stack exists so updateOpenStack
	 * works from the first click.
	 */
	public ABCNavUltimate()
	{
		statusText = "";
		lastError = "";
		targetFrame = "_self";
		panelWidth = 100;
		panelHeight = 20;
		bgColor = Color.gray;
		copyrightText = "";
		animatingItem = -1;
		animating = false;
		repaintNeeded = false;
		openedStack = new Stack();
		ready = false;
	}

	/**
	 * Creates a thread only when none is running. After stop, the next start creates a new thread
	 * and reloads everything.
	 */
	public void start()
	{
		if(animThread == null)
		{
			animThread = new Thread(this);
			animThread.start();
		}
	}

	public void stop()
	{
		if (animThread != null)
		{
			animThread.stop();
			animThread = null;
		}
		ready = false;
		releaseImages();
	}

	synchronized void flushBuffers()
	{
		if (scratchImage != null) { scratchImage.flush(); }
		if (scratchGraphics != null) { scratchGraphics.dispose(); }
		scratchGraphics = null;
		scratchImage = null;
	}

	/**
	 * Runs once: it sizes the pixel arrays to the applet, loads parameters and ends. Any Throwable
	 * leaves ready false and shows an error.
	 */
	public void run()
	{
		pixelsMain = new int[imageWidth*imageHeight];
		pixelsBuffer = new int[imageWidth*imageHeight];
		pixelSource = new MemoryImageSource(imageWidth, imageHeight, pixelsBuffer, 0, imageWidth);
		try
		{
			releaseImages();
			loadParams();
			ready = true;
		}
		catch (Throwable t)
		{
			drawStatus("Initialization Error!");
		}
	}

	/**
	 * Moves the image up by heightAbove so the item's band sits at the top of the clipped area.
	 * While animating it also moves up by animOffset, so the band's lower part shows first. For
	 * the third of three 20-pixel items with offset 8, the image is drawn at y -48.
	 */
	void drawItem(Graphics g, int iIndex)
	{
		int iOffset = 0;
		if (iIndex != animatingItem) { iOffset = 0; }
		else
		{
			iOffset = -animOffset;
		}
		g.drawImage(hovered[iIndex] ? hoverImage : mainImage, 0, iOffset - heightAbove(iIndex), null);
	}

	/**
	 * Skips the default background clear, since paint covers the whole area.
	 */
	public void update(Graphics g)
	{
		// No screen erase
		paint(g);
	}

	void drawTestingScreen()
	{
		Graphics g = getGraphics();
		if (g != null)
		{
			try
			{
				FontMetrics fm = getFontMetrics(getFont());
				Dimension dim = size();
				int nHeight = fm.getHeight();
				int nWidth = fm.stringWidth(vendorUrl);
				// Centred on the width of vendorUrl, so all three lines start at the same x.
				int xPos = (dim.width - nWidth)/2;
				int yPos = (dim.height - nHeight)/2;
				g.setColor(Color.white);
				g.fillRect(0, 0, dim.width, dim.height);
				g.setColor(Color.black);
				g.drawString("Testing Locally", xPos, yPos+fm.getMaxAscent());
				g.drawString("Pausing 1 Second", xPos, yPos+fm.getMaxAscent()*2);
				g.drawString(vendorUrl, xPos, yPos+fm.getMaxAscent()*3);
			}
			finally { g.dispose(); }
		}
	}

	/**
	 * The text colour comes from pickContrastColor, so it stays readable on any bgColor.
	 */
	void drawStatus(String statusText)
	{
		Graphics g = getGraphics();
		if (g != null)
		{
			try {
				FontMetrics fm = getFontMetrics(getFont());
				Dimension dim = size();
				int nHeight = fm.getHeight();
				int nWidth = fm.stringWidth(statusText);
				int xPos = (dim.width - nWidth)/2;
				int yPos = (dim.height - nHeight)/2;
				g.setColor(bgColor);
				g.fillRect(0, 0, dim.width, dim.height);
				g.setColor(pickContrastColor(bgColor));
				g.drawString(statusText, xPos, yPos+fm.getMaxAscent());
			} finally { g.dispose(); }
		}
	}

	public boolean mouseDown(Event evt, int x, int y)
	{
		if (blocked) { return true; }
		try
		{
			int iItem = itemAt(x, y);
			if (iItem != -1)
			{
				int nType = itemType[iItem];
				selectedItem = iItem;
				selectedType = nType;
				if (selectedType == 7 || selectedType == 8)
				{
					// Type 7 cycles the effect, so 6 becomes 0. Type 8 picks one at random. Either
					// way the chosen effectTable row overwrites the clicked item's effect
					// settings.
					if (selectedType == 7) { effectIndex = (effectIndex + 1) % 7; selectedType = effectIndex; }
					else
					{ effectIndex = (int)(Math.random()*7)%7; selectedType = effectIndex; }
					itemFrames[iItem] = effectTable[selectedType][0];
					itemStep[iItem] = effectTable[selectedType][1];
					itemDelay[iItem] = effectTable[selectedType][2];
					itemParam[iItem] = effectTable[selectedType][3];
					if (selectedType == 6)
					{
						// The interlaced shift runs across the full width.
						itemFrames[iItem] = imageWidth;
					}
				}
				for(int i=0; i<itemCount; i++) { itemSelected[i] = false; }
				int nSel = iItem; // Last selected item
				// Walks up through findParent until -1, marking the whole ancestor chain.
				while (nSel != -1) { itemSelected[nSel] = true; nSel = findParent(nSel); } // Select all parents
				// Closes open branches that are not ancestors before this item opens or closes.
				updateOpenStack(iItem);
				// An open item is closed; a closed item with children is opened and pushed on the
				// opened stack.
				if (hasExpandedChild(iItem))
				{
					if (itemType[iItem] == 0) { toggleChildren(iItem); }
					else if (itemType[iItem] == 1 || (effectIndex == 1 && itemType[iItem] == 7)) { collapseChildren(iItem); }
					else { animateExpand(iItem); }
				}
				else if (hasChild(iItem))
				{
					if (itemType[iItem] == 0) { toggleChildren(iItem); }
					else if (itemType[iItem] == 1 || (effectIndex == 1 && itemType[iItem] == 7)) { animateChildren(iItem); }
					else { animateExpand(iItem); }
					openedStack.push(new Integer(iItem));
				}
				else
				{
					// A leaf with a pixel effect still plays it; toggleChildren changes nothing
					// for a leaf.
					if (itemType[iItem] > 1) { animateExpand(iItem); }
				}
				repaint();
				// The effects above run on this thread, so the URL opens only after they finish.
				openItemUrl(iItem);
			}
			if (ready) { repaint(); }
		}
		catch (Exception e) {}
		return super.mouseDown(evt, x, y);
	}

	/**
	 * Walks the visible items, adding up tops, and returns the first row containing the point. It
	 * returns -1 outside the panel width, below the last row, or before ready.
	 */
	int itemAt(int x, int y)
	{
		if (!ready) { return(-1); }
		int nTop = 0;
		for(int i=0; i<itemCount; i++) if (isItemVisible(i))
		{
			if (x >= 0 && x < panelWidth && y >= nTop && y < nTop+itemHeight[i]) { return i; }
			nTop += itemHeight[i];
		}
		return(-1);
	}

	public boolean mouseExit(Event evt, int x, int y)
	{
		if (blocked) { return true; }
		if (ready) { for(int i=0; i<itemCount; i++) hovered[i] = false; repaint(); }
		return super.mouseExit(evt, x, y);
	}

	/**
	 * Steps back to the nearest earlier item that is shallower. With depths 1, 2, 3, 2,
	 * findParent(3) is 0. A top-level item gives -1.
	 */
	int findParent(int nItem)
	{
		int nDepth = itemDepth[nItem];
		while (nItem >= 0 && itemDepth[nItem] > nDepth-1) { nItem--; }
		return(nItem);
	}

	/**
	 * Pops and collapses opened items deeper than the clicked item. It then climbs from the
	 * clicked item and pops until both meet, so the stack ends up holding only the clicked item's
	 * ancestors.
	 */
	void updateOpenStack(int iItem)
	{
		int iD = 2000;
		if (itemType[iItem] == 1 || (effectIndex == 1 && itemType[iItem] == 7)) { iD = itemStep[iItem]; }
		if (openedStack.empty()) { return; }
		int iCurItem = ((Integer)openedStack.peek()).intValue();
		while (iCurItem != -1 && itemDepth[iCurItem] > itemDepth[iItem])
		{
			openedStack.pop();
			collapseChildren(iCurItem);
			iCurItem = (openedStack.empty()) ? -1 : (((Integer)openedStack.peek()).intValue());
		}
		while (iItem != -1 && iCurItem != -1 && itemDepth[iItem] > itemDepth[iCurItem]) { iItem = findParent(iItem); }
		while (iItem != -1 && iCurItem != -1 && iItem != iCurItem)
		{
			iItem = findParent(iItem);
			openedStack.pop();
			collapseChildren(iCurItem);
			iCurItem = (openedStack.empty()) ? -1 : (((Integer)openedStack.peek()).intValue());
		}
	}

	/**
	 * Plays the effect forward, toggles the children, then plays it backward over the new layout.
	 * With frames 45 and step 5, that is frames 1, 6 and so on up to 41, then 45, 40 and so on
	 * down to 5.
	 */
	void animateExpand(int iItem)
	{
		repaintNeeded = true;
		animating = true;
		Graphics g = getGraphics();
		if (g != null)
		{
			for (int i=1; i<itemFrames[iItem]; i+=itemStep[iItem])
			{
				// Types 3 and 5, or effectIndex 3 or 5, negate the frame to reverse the direction.
				if (itemType[iItem] == 3 || itemType[iItem] == 5 || effectIndex == 3 || effectIndex == 5) animFrame = -i; else animFrame = i;
				paint(g);
				sleepFor(itemDelay[iItem]);
			}
			toggleChildren(iItem);
			// Forces a new pixel grab, because toggling changed the menu.
			repaintNeeded = true;
			repaint();
			for (int i=itemFrames[iItem]; i>=1; i-=itemStep[iItem])
			{
				if (itemType[iItem] == 3 || itemType[iItem] == 5 || effectIndex == 3 || effectIndex == 5) animFrame = -i; else animFrame = i;
				paint(g);
				sleepFor(itemDelay[iItem]);
			}
		}
		g.dispose();
		animating = false;
	}

	void sleepFor(int nMillis)
	{
		try { Thread.sleep(nMillis); }
		catch (InterruptedException e) {}
	}

	Color getColorParam(String paramName, Color dflt)
	{
		try {
			String s = getParameter(paramName);
			// Reads hex RRGGBB, so "FF0000" is red. A missing or malformed value gives the
			// default.
			if (s != null) { return(new Color (Integer.parseInt(s, 16))); }
		}
		catch (Exception e) {}
		return dflt;
	}

	/**
	 * Collapses every expanded item in the subtree one at a time, each sliding shut as animOffset
	 * grows by the step. With height 20 and step 2, that is offsets 2 to 18, or 9 frames.
	 */
	void collapseChildren(int iItem)
	{
		int iDepth = itemDepth[iItem];
		int i = iItem+1;
		Graphics g = getGraphics();
		int iD = 2000;
		if (itemType[iItem] == 1 || (effectIndex == 1 && itemType[iItem] == 7)) { iD = itemStep[iItem]; }
		if (g != null)
		{
			try
			{
				while (i<itemCount && itemDepth[i]>iDepth)
				{
					if (itemExpanded[i])
					{
						animatingItem = i;
						animOffset = iD;
						// Cleared before the loop so paint draws the row through the animatingItem
						// branch at its shrinking height.
						itemExpanded[i] = false;
						while (animOffset < itemHeight[i])
						{
							long lStart = System.currentTimeMillis();
							paint(g);
							// Delay
							long lWait = itemDelay[iItem] - (System.currentTimeMillis() - lStart);
							if (lWait > 0) { try { Thread.sleep(lWait); } catch (Exception e) {} }
							animOffset += iD;
						}
						animatingItem = -1;
					}
					i++;
				}
			}
			finally
			{
				g.dispose();
			}
		}
	}

	void openItemUrl(int iItem)
	{
		if (itemUrl[iItem] != null && itemUrl[iItem].length() > 0)
		{
			try
			{
				URL url;
				// Values not starting with "http" in any case are resolved against the document
				// base; null or empty URLs are ignored.
				if (!itemUrl[iItem].toLowerCase().startsWith("http")) { url = new URL(getDocumentBase(), itemUrl[iItem]); }
				else { url = new URL(itemUrl[iItem]); }
				String target = targetFrame;
				if (itemTarget[iItem] != null && itemTarget[iItem].length() > 0) { target = itemTarget[iItem]; }
				getAppletContext().showDocument(url, target);
			}
			catch (MalformedURLException ex) { }
		}
	}

	boolean copyrightMatches()
	{
		return getParameter("copyright").equalsIgnoreCase(vendorUrl);
	}

	/**
	 * Flips only direct children; deeper items keep their flags.
	 */
	void toggleChildren(int iItem)
	{
		int iDepth = itemDepth[iItem];
		int i = iItem+1;
		while (i<itemCount && itemDepth[i]>iDepth)
		{
			if (itemDepth[i] == iDepth+1) itemExpanded[i] = !itemExpanded[i];
			i++;
		}
	}

	void loadParams()
	{
		try
		{
			bgColor = getColorParam("bgColor", Color.gray);
			transparentColor = bgColor.getRGB();
			Graphics g = getGraphics();
			// Paints the background before ready, then shows status text while loading.
			if (g != null) { try { paint(g); } finally { g.dispose(); } }
			drawStatus("Initializing...");
			if (getParameter("copyright") != null) { copyrightText = getParameter("copyright"); }
			else { drawStatus("Copyright Parameter Missing"); }
			if (getParameter("sound") != null && getParameter("sound").equalsIgnoreCase("on"))
			{
				clickSound = getAudioClip(getCodeBase(), "click.au");
				// Playing and stopping once loads the clip before the first hover.
				if (clickSound != null) { soundEnabled = true; clickSound.play(); clickSound.stop(); }
			}
			// The value is "type|default" or "type|frames|step|delay", with a fourth number
			// allowed for type 6.
			String strDefEffect = getParameter("default_effect");
			if (strDefEffect != null && !strDefEffect.equals(""))
			{
				StringTokenizer st = new StringTokenizer(strDefEffect, "|");
				int iType = Integer.parseInt(st.nextToken().trim());
				effectParams[0] = iType;
				String str = st.nextToken().trim();
				if (str.equalsIgnoreCase("default"))
				{
					effectParams[1] = effectTable[iType][0];
					effectParams[2] = effectTable[iType][1];
					effectParams[3] = effectTable[iType][2];
					effectParams[4] = effectTable[iType][3];
					if (iType == 6) { effectParams[1] = imageWidth; }
				}
				else
				{
					effectParams[1] = Integer.parseInt(str);
					effectParams[2] = Integer.parseInt(st.nextToken().trim());
					effectParams[3] = Integer.parseInt(st.nextToken().trim());
					if (iType == 6) { try { effectParams[4] = Integer.parseInt(st.nextToken().trim()); } catch(Exception e) {} }
				}
			}

			if (copyrightText == null) { copyrightText = ""; }
			// On a mismatch the item arrays are never allocated and loading stops here.
			if (copyrightMatches() == false) { drawStatus("Incorrect Copyright"); sleepFor(3000); return; }
			mainImage = readImageParam("imageMain", null);
			hoverImage = readImageParam("imageMouseOver", null);
			if (mainImage != null) { drawStatus("Loading Images..."); }
			MediaTracker tracker = new MediaTracker(this);
			if (mainImage != null) { tracker.addImage(mainImage, 0); }
			if (hoverImage != null) { tracker.addImage(hoverImage, 0); }
			targetFrame = getParameter("defaultTarget");
			if (targetFrame == null) { targetFrame = "_self"; }
			itemCount = readIntParam("numItems", 0);
			panelWidth = size().width;
			panelHeight = readIntParam("defaultItemHeight", 16);
			itemUrl = new String[itemCount];
			itemTarget = new String[itemCount];
			itemKind = new String[itemCount];
			itemHidden = new boolean[itemCount];
			itemSelected = new boolean[itemCount];
			itemExpanded = new boolean[itemCount];
			startOpen = new boolean[itemCount];
			hovered = new boolean[itemCount];
			itemType = new int[itemCount];
			itemFrames = new int[itemCount];
			itemStep = new int[itemCount];
			itemDelay = new int[itemCount];
			itemParam = new int[itemCount];
			itemDepth = new int[itemCount];
			itemHeight = new int[itemCount];
			openedStack = new Stack();
			// Blocks until both images finish loading before the items are built.
			try { tracker.waitForID(0); } catch (InterruptedException e) {}
			for(int i=0; i<itemCount; i++)
			{
				// Each item is "depth|url|target|opened|height|type-effect". The effect is either
				// "defaultfxparam" or "frames|step|delay" plus a param for type 6. Example:
				// "2|page.html|main|opened|24|6-defaultfxparam".
				String s = getParameter("item"+String.valueOf(i+1));
				int iDepth = 1;
				boolean bStartOpen = false;
				int iPos = 0;
				String str = "";
				String sUrl = "";
				String sTarget = "";
				itemHeight[i] = panelHeight;
				if (s != null)
				{
					str = readField(s, "|", iPos);
					iPos += str.length()+1;
					if (str.length()>0) { try { iDepth = Integer.parseInt(str.trim()); } catch (NumberFormatException nfe) {} }
					str = readField(s, "|", iPos);
					iPos += str.length()+1;
					str = str.trim();
					sUrl = str;
					if (sUrl.equalsIgnoreCase("no_url")) sUrl = "";
					str = readField(s, "|", iPos);
					iPos += str.length()+1;
					str = str.trim();
					sTarget = str;
					if (sTarget.equalsIgnoreCase("noframe")) sTarget = "";
					str = readField(s, "|", iPos);
					iPos += str.length()+1;
					str = str.trim();
					bStartOpen = ("opened".equalsIgnoreCase(str));
					str = readField(s, "|", iPos);
					iPos += str.length()+1;
					str = str.trim();
					if (str.length()>0)
					{
						try{ if (!str.equalsIgnoreCase("default_height")) itemHeight[i] = Integer.parseInt(str); }
						catch (NumberFormatException nfe) { }
					}
					str = readField(s, "|", iPos);
					// With no effect field, the item uses the default_effect settings.
					if (str == null || str.equals("")) // No Effect Params Specified
					{
						itemType[i] = effectParams[0];
						itemFrames[i] = effectParams[1];
						itemStep[i] = effectParams[2];
						itemDelay[i] = effectParams[3];
						itemParam[i] = effectParams[4];
					}
					else
					{
						iPos += str.length()+1;
						itemType[i] = Integer.parseInt(str.trim());
						str = readField(s, "-", iPos);
						iPos += str.length()+1;
						if (str.trim().equalsIgnoreCase("defaultfxparam"))
						{
							int iType = itemType[i];
							itemFrames[i] = effectTable[iType][0];
							itemStep[i] = effectTable[iType][1];
							itemDelay[i] = effectTable[iType][2];
							itemParam[i] = effectTable[iType][3];
							if (iType == 6) { itemFrames[i] = imageWidth; }
						}
						else
						{
							StringTokenizer st = new StringTokenizer(str, "|");
							itemFrames[i] = Integer.parseInt(st.nextToken().trim());
							itemStep[i] = Integer.parseInt(st.nextToken().trim());
							itemDelay[i] = Integer.parseInt(st.nextToken().trim());
							if (itemType[i] == 6) { itemParam[i] = Integer.parseInt(st.nextToken().trim()); }
						}
					}
				}
				itemDepth[i] = iDepth;
				startOpen[i] = bStartOpen;
				itemUrl[i] = sUrl;
				itemTarget[i] = sTarget;
				hovered[i] = false;
				// Top-level items start shown, and deeper items start shown when their parent is
				// marked opened. For depth 1 the check stops before findParent's -1 is used as an
				// index.
				itemExpanded[i] = ((iDepth == 1) || (startOpen[findParent(i)]));
				if (bStartOpen)
				{
					// Only the first opened item goes on the stack.
					if (openedStack.empty()) // Push item on opened stack if opened
					{
						openedStack.push(new Integer(i));
					}
				}
				itemHidden[i] = false;
				itemKind[i] = "image";
			}
		}
		catch (Exception e) {}
		repaint();
	}

	int readIntParam(String paramSpec, int deflt)
	{
		try {
			String s = getParameter(paramSpec);
			if (s != null) { return Integer.parseInt(s); }
		}
		catch (Exception e) {}
		return deflt;
	}

	Image readImageParam(String paramSpec, Image deflt)
	{
		try {
			String s = getParameter(paramSpec);
			// getImage returns at once; the MediaTracker in loadParams waits for the actual
			// loading.
			if (s != null) { return(getImage(getDocumentBase(), s)); }
		}
		catch (Exception e) {}
		return(deflt);
	}
}
