import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out and draws text with the bitmap font held in a Layer. Multi-line blocks keep one break
 * and one width per line in arrays. Single-line blocks keep only the last break and the last
 * width. The font, line height and colour are static, so every block shares them.
 */
public class TextBlock extends Layer {

    /**
     * lineBreaks and lineWidths are sized from this value in the constructor, so changing it later
     * does not resize blocks that already exist.
     */
    public static int maxLines = 128;                          // Maximum number of lines a multi-line TextBlock can hold
    public static int letterSpacing = 1;                       // Spacing between letters, in pixels
    public static Layer fontData;                               // Font to use for drawing the text
    public static int lineHeight;                              // Line height, in pixels
    private short spaceWidth;                                  // Width of a space character, in pixels
    public char[] text;                                        // Characters to display
    public int textLength;                                     // Number of characters to display
    private short[] lineBreaks;                                // Line breaks, indicating the end of line n and the beginning of line n + 1
    private short lastLineBreak;                               // Used instead of lineBreaks by single-line blocks
    private short[] lineWidths;                                // Width of each line, in pixels
    private short lastLineWidth;                               // Used instead of lineWidths by single-line blocks
    public int lineCount;                                      // Number of lines that make up the text block
    public int textOffsetX, textOffsetY;                               // Text offset, in pixels
    public static int textColor;                         // Text color, in RGB (e.g. 0x336699)
    public int wrapWidth;                                      // Wrap width. Default: -1
    public int alignment;                                      // Horizontal alignment (0=Left, 1=Center, 2=Right)
    public int verticalAlign;								   // Vertical Alignment (0=Top, 1=Center)
    public static byte [] resourceData;
    /**
     * Each new block reassigns the static font, line height and colour, which resets them for all
     * blocks.
     */
    public TextBlock(boolean multiLine) {
        // Font
        fontData = SWGGApp.instance.loadingScreen;
        lineHeight = fontData.imageHeight;

        // Appearance
        textColor = 0xffffff;

        // Alignment
        wrapWidth = -1;
        // The space width is the width-table entry of the glyph listed at index 0x4a of the
        // character index table. Layout, measuring and drawing all add it without letter spacing.
        spaceWidth = fontData.frameData[fontData.frameWidthOffset + fontData.frameData[fontData.frameIndexOffset + 0x4a]];

        flags |= 2;

        // Only multi-line blocks get the arrays. Every layout and draw branch tests them for null
        // to choose between the arrays and the single fields.
        if (multiLine) {
            lineBreaks = new short[maxLines];
            lineWidths = new short[maxLines];
        }
    }

    /**
     * Reads a whole resource into resourceData. It does nothing while resourceData is still null,
     * so it only replaces a buffer that is already present.
     */
    public static void loadResource(int resId) {
        InputStream in = null;
        ByteArrayOutputStream bout=null;
        if(resourceData==null)return;
        try {
        	System.out.println( (resId & 0xFFFF) );
            in = SWGGApp.openResource(resId);
            if( in == null )
            {
                 return;
            }
            int b = -1;
            bout = new ByteArrayOutputStream();
            // Reads one byte at a time until end of stream, so the whole resource is held in
            // memory twice until the copy is made.
            while( ( b = in.read() ) != -1 )
            {
                bout.write( b );
            }
            resourceData = bout.toByteArray();
           
            in.close();
    		in = null;
    		
        } catch (Exception e) {
            // The exception is printed and swallowed. If it happens before the assignment,
            // resourceData keeps its old contents.
            System.out.println("Err: " + e);
        }
        
    }

    /**
     * Byte 0 of resourceData bounds the valid indexes. It is followed by big-endian 16-bit
     * offsets, with entry k at bytes 2k+1 and 2k+2. String n runs from entry n to entry n+1, one
     * byte per character.
     */
    public void loadTextFromResource(int stringIndex) {
        int textLen, offset;
        if(resourceData==null)return;
        // Index 0 and any index at or above byte 0 fall through to the clearing branch.
        if ((0 < stringIndex) &&
                (stringIndex < (resourceData[0] & 0xFF))) { // < Check bounds
            // Get begin/end indexes from the string offset table
            int tableIdx = stringIndex << 1;  // < Shift left
            // Example: stringIndex 3 gives tableIdx 6. The start is read from bytes 7 and 8, and
            // the end from bytes 9 and 10.
            offset = ((resourceData[++tableIdx] & 0xFF) << 8) | (resourceData[++tableIdx] & 0xFF);
            textLen = (((resourceData[++tableIdx] & 0xFF) << 8) | (resourceData[++tableIdx] & 0xFF)) - offset;

            // Reallocate the text array only if necessary
            if (text == null || textLen > text.length) {
                text = new char[textLen];
            }

            // Copy character data
            int tSrcIdx = offset;      // < Source start index
            for (int tDstIdx = 0; tDstIdx < textLen; tDstIdx++) {
                // The mask maps bytes above 127 to chars 128 to 255 instead of sign-extending
                // them.
                text[tDstIdx] = (char) (resourceData[tSrcIdx] & 0xFF);
                tSrcIdx++;
            }
            textLength = textLen;
            layoutLines();
        } else {
            // Removing the text message
            if (textLength != 0) {
                // The text is cleared only when some was present, which avoids a needless layout.
                textLength = 0;
                layoutLines();
            }
        }
    }

    /**
     * Copies the string into the reusable char array and lays it out again. Null clears the text.
     */
    public void setText(String text) {
        if (text != null) {
            int textLen = text.length();

            // Reallocate the text array only if necessary
            if (this.text == null || textLen > this.text.length) {
                this.text = new char[textLen];
            }

            text.getChars(0, textLen, this.text, 0);
            this.textLength = textLen;
            layoutLines();
            
        } else {
            // Removing the text message
            if (textLength != 0) {
                textLength = 0;
                layoutLines();
            }
        }
    }
    public void setPosition(int x, int y) {
        this.textOffsetX = x;
        
        // Adjust y by its remainder modulo the line step (line height plus 1 pixel)
        if ((flags & 0x40) != 0) {
            // Example with lineHeight 10: y 25 gives rem 3, so y becomes 22. y -25 gives rem -3 in
            // Java, so y becomes -22.
            int rem = y % (lineHeight + 1);
            y -= rem;
        }
        this.textOffsetY = y;
    }

    /**
     * Returns the pixel width of SWGGApp.instance.version, which stands in for char 167. Glyphs
     * add width plus letterSpacing, and the trailing spacing is kept.
     */
    public short measurePlaceholderWidth() {
        String string = SWGGApp.instance.version;
        short totalWidth = 0;
        int charIdx = string.length();

        // Iterate through characters
        while (--charIdx >= 0) {
            char c = string.charAt(charIdx);
            // 160 is treated as a space, the same as ' '.
            if (c == ' ' || c == 160) {
                // Space
                totalWidth += spaceWidth;
            } else {
                // Calculate glyph width
                totalWidth += fontData.frameData[fontData.frameWidthOffset + (fontData.frameData[fontData.frameIndexOffset + (c & 0xFF)] & 0xFF)] + letterSpacing;
            }
        }

        return totalWidth;
    }

    /**
     * Wraps text to the block width, which is fixed-point with 12 fraction bits. It returns with
     * lineCount 1 and the line data unchanged when there is no font or text, the width is under 4
     * pixels, or the text is empty.
     */
    public void layoutLines() {
        int textLen, charIdx = 0;
        int spaceIdx = -1;
        int lineIdx = 0;
        short lineWidth = 0;
        lineCount = 1;
        if (fontData == null || text == null) return;
        if (width < (4 << 12)) return;          // < This is minimum width for the layout

        textLen = textLength;
        if(textLen==0)
        	return;

        // Note: there is always at least one line
        if (lineWidths != null) {
            lineWidths[0] = 0;
        } else {
			            lastLineWidth = 0;
        }

        // Every glyph adds one trailing letterSpacing, so the limit adds one as well. Example:
        // width 100 << 12 with spacing 1 gives a limit of 101.
        short maxWidth = (short) ((width >> 12) + letterSpacing);
        for (charIdx = 0; charIdx < textLen; charIdx++) {
            char c = text[charIdx];

            // A space becomes the break candidate, and its line width is stored before the space
            // is added. A break here then needs no further width update. Char 160 adds width but
            // is never a candidate.
            if (c == ' ') {
                // Space
                spaceIdx = charIdx;
                if (lineWidths != null) {
                    lineWidths[lineIdx] = (short) (lineWidth - letterSpacing);
                    if (lineWidths[lineIdx] < 0) {
                        lineWidths[lineIdx] = 0;
                    }
                } else {
			                    lastLineWidth = (short) (lineWidth - letterSpacing);
                    if (lastLineWidth < 0) {
                        lastLineWidth = 0;
                    }
                }
                lineWidth += spaceWidth;
            } else if(c==160){
            	// Space
                lineWidth += spaceWidth;
            }
            else if (c == '|') {
                // Line break
                spaceIdx = charIdx;
                if (lineWidths != null) {
                    lineWidths[lineIdx] = (short) (lineWidth - letterSpacing);
                    if (lineWidths[lineIdx] < 0) {
                        lineWidths[lineIdx] = 0;
                    }
                } else {
			                    lastLineWidth = (short) (lineWidth - letterSpacing);
                    if (lastLineWidth < 0) {
                        lastLineWidth = 0;
                    }
                }
                // '|' stores its line width and then pushes lineWidth up to the limit, so the
                // check below breaks right after it.
                lineWidth = maxWidth;
            } else if (c == 167) {
                // Placeholder for the app's version string
                lineWidth += measurePlaceholderWidth();
            } else {
                // Other character
                lineWidth += fontData.frameData[fontData.frameWidthOffset + (fontData.frameData[fontData.frameIndexOffset + (c & 0xFF)] & 0xFF)] + letterSpacing;
            }

            // Once the limit is reached, the loop restarts at the character after the break
            // candidate. Those characters are measured again on the new line.
            if (lineWidth >= maxWidth) {
                if (spaceIdx == -1) {
                    // No break point yet: skip forward to the next space or line break
                    spaceIdx = charIdx;
                    while (spaceIdx < textLen &&
                            text[spaceIdx] != ' ' &&
                            text[spaceIdx] != '|') {
                        spaceIdx++;
                    }
                    spaceIdx--;
                } else {
                    // Line-break at 1 + space
                    if (lineBreaks != null) {
                        // lineBreaks[n] is the index of the first character of line n+1, so the
                        // space stays at the end of line n.
                        lineBreaks[lineIdx++] = (short) (spaceIdx + 1);
                    } else {
			                        lastLineBreak = (short) (spaceIdx + 1);
                    }
                    
                    // Start the new line
                    lineWidth = 0;
                }
                // Continue character index at 1 + space
                charIdx = spaceIdx;
                spaceIdx = -1;
            }
        }
        // Close off line and we're done
        if (lineWidths != null) {
            lineWidths[lineIdx] = (short) (lineWidth - letterSpacing);
            if (lineWidths[lineIdx] < 0) {
                lineWidths[lineIdx] = 0;
            }
        } else {
		            lastLineWidth = (short) (lineWidth - letterSpacing);
            if (lastLineWidth < 0) {
                lastLineWidth = 0;
            }
        }
        if (lineBreaks != null) {
            // The last break equals textLength, so the draw loop never reaches it inside the text.
            lineBreaks[lineIdx] = (short) (charIdx);
        } else {
		            lastLineBreak = (short) (charIdx);
        }
        
        // The line count is always one more than the last line index
        lineCount = lineIdx + 1;
    }

    /**
     * Sizes the block to fit the text, breaking only at '|', never by width. Spaces add spaceWidth
     * without letterSpacing.
     */
    public void computeSize() {
        int totalWidth = 0;
        int w = 0;
        int lineIdx = 0;
        int charIdx = 0;
        lineCount = 1;
        if (fontData == null || text == null) return;
        int textLen = textLength;
        if(textLen == 0)
        	return;
        for (charIdx = 0; charIdx < textLen; charIdx++) {
            if (text[charIdx] == ' ' || text[charIdx] == 160) {
                // Space
                totalWidth += spaceWidth;
            } else if (text[charIdx] == '|') {
                // Line break
                if (w < (totalWidth - letterSpacing)) {
                    w = (totalWidth - letterSpacing);
                }
                if (lineWidths != null) {
                    lineWidths[lineIdx] = (short) (totalWidth - letterSpacing);
                    if (lineWidths[lineIdx] < 0) {
                        lineWidths[lineIdx] = 0;
                    }
                } else {
			                        lastLineWidth = (short) (totalWidth - letterSpacing);
                    if (lastLineWidth < 0) {
                        lastLineWidth = 0;
                    }
                }
                if (lineBreaks != null) {
                    lineBreaks[lineIdx++] = (short) (charIdx + 1);
                } else {
			                        lastLineBreak = (short) (charIdx + 1);
                }
                totalWidth = 0;
            } else if (text[charIdx] == 167) {
                // Placeholder for the app's version string
                totalWidth += measurePlaceholderWidth();
            } else {
                // Other character
                totalWidth += fontData.frameData[fontData.frameWidthOffset + (fontData.frameData[fontData.frameIndexOffset + (text[charIdx] & 0xFF)] & 0xFF)] + letterSpacing;
            }
        }

        // w keeps the widest line without its trailing spacing. Example: lineHeight 10 and 3 lines
        // give a height of 10*3+2 = 32 pixels, stored << 12.
        w = Math.max(w, totalWidth - letterSpacing);
        
        if (lineWidths != null) {
            lineWidths[lineIdx] = (short) (totalWidth - letterSpacing);
            if (lineWidths[lineIdx] < 0) {
                lineWidths[lineIdx] = 0;
            }
        } else {
		            lastLineWidth = (short) (totalWidth - letterSpacing);
            if (lastLineWidth < 0) {
                lastLineWidth = 0;
            }
        }
        if (lineBreaks != null) {
            lineBreaks[lineIdx] = (short) (charIdx);
        } else {
		            lastLineBreak = (short) (charIdx);
        }
        
        // The line count is always one more than the last line index
        lineCount = lineIdx + 1;

        // Set the size for the text block
        setSize(w << 12, (lineHeight * lineCount + lineCount - 1) << 12);
    }	// end computeSize



    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public boolean handleEvent(Layer layer, int eventFamily, Object eventObject, int value) {

        return super.handleEvent(layer, eventFamily, eventObject, value);

    }

    /** Draws the text to the given Graphics. */
    public void paintSprites(Graphics g) {


        // Store the graphics clip values
        int tClipX = g.getClipX(), tClipY = g.getClipY(), tClipW = g.getClipWidth(), tClipH = g.getClipHeight();

        int charIdx;		// Current character index
        int localX, localY;	// Block position, in screen coordinates
        int nextAutoWrapX;	// x-offset of the next character within the current line

        // Distance between the baselines of two lines
        int lineStep = lineHeight + 1;

        // Positions are fixed-point. Only the direct parent's offset is added.
        localX = x >> 12;
        localY = y >> 12;
        if(parent != null){
	        localX += parent.x >> 12;
	        localY += parent.y >> 12;
        }

        // clipRect intersects with the caller's clip. The original clip is restored at the end.
        g.clipRect(localX, localY, width >> 12, height >> 12);

        // Get clipping again from intersections
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();


        int ch;			// Current character
        int fontIdx;	// Glyph index for current character

        int textLen = textLength;
        int lineIdx = 0;
        
        String dText = null;
        int charCount = 1;
        int cWidth = 0;

        // Center the text block vertically
        if (verticalAlign == 1) {
            // Example: height 50, lineHeight 10 and 3 lines give (50-32) >> 1 = 9 pixels down.
            int vOff = ((height >> 12) - ( (lineHeight* lineCount) + (lineCount - 1) )) >> 1;
            localY += vOff;
        
        }


        localX += textOffsetX;
        localY += textOffsetY;
        nextAutoWrapX = 0;
        lineIdx = 0;
       
        
        // Determine starting x-offset for the first line
        if (alignment == 1) {
            if (lineWidths != null) {
                // Example: width 100 and line width 40 give a start at 50-20 = 30.
                nextAutoWrapX = ((width >> 1)>> 12) - (lineWidths[lineIdx] >> 1);
            } else {
			                nextAutoWrapX = ((width >> 1)>> 12) - (lastLineWidth >> 1);
            }
        } else if (alignment == 2) {
            if (lineWidths != null) {
                nextAutoWrapX = ((width >> 12)) - lineWidths[lineIdx] ;
            } else {
			                nextAutoWrapX = ((width >> 12) ) - lastLineWidth;
            }
        }

        // Baseline of the current line
        int baseY = localY + lineHeight - 1;
        int lines = lineCount;
        charIdx = 0;

        // Only top-aligned multi-line blocks limit the drawn lines. lines is the first visible
        // line plus the lines that fit in the height, plus one partial line.
        if(verticalAlign==0){
	        if (lineCount > 1) {
	            if (textOffsetY < 0) {
	                /* Scrolled: skip the lines above the visible area */
			             lineIdx = -textOffsetY / lineStep;
	                // Scrolled past the last line, nothing is drawn.
	                if (lineIdx >= lineCount) {
	                   textLen = 0;
	                } else {
	                    lines = lineIdx + ((height >> 12)/ lineStep);
	                    lines++;
	                    if (lineIdx > 0) {
	                        // Example: lineStep 11 and textOffsetY -25 give line 2. Stepping back to line 1
	                        // and starting at lineBreaks[1] makes the first pass run the next-line
	                        // step. That step adds one more lineStep and sets line 2's x-offset.
	                        lineIdx--;
	                        charIdx = lineBreaks[lineIdx];
	                        if (lineIdx > 0) {
	                            baseY += lineIdx * lineStep;
	                        }
	                    }
	                }
	            } else {
	                lines = lineIdx + ((height >> 12) / lineStep);
	                lines++;
	            }
	        }
	
        }
        for (; charIdx < textLen; charIdx++) {
        
            // If we're at the end of the line
            if (lineBreaks != null && charIdx == lineBreaks[lineIdx]) {
                // Next line
                nextAutoWrapX = 0;
                // For single-line blocks lineBreaks is null, so this step never runs and the text
                // is never wrapped.
                lineIdx++;
                if(lineIdx>=lines)break;	// Stop after the last visible line
                baseY += lineStep;

                // Get the initial x-offset
                if (alignment == 1) {
                    if (lineWidths != null) {
                        nextAutoWrapX = ((width >> 1)>> 12) - (lineWidths[lineIdx] >> 1);
                    } else {
			                        nextAutoWrapX = ((width >> 1)>> 12) - (lastLineWidth >> 1);
                    }
                } else if (alignment == 2) {
                    if (lineWidths != null) {
                        nextAutoWrapX =  (width >> 12) - lineWidths[lineIdx];
                    } else {
			                        nextAutoWrapX =  (width >> 12)- lastLineWidth;
                    }
                }
            }

            // Chars above 255 share glyphs with their low byte.
            ch = text[charIdx] & 0xFF;
            int charX = localX + nextAutoWrapX;               // < x-coordinate of the character
            
            // Spaces advance x without letterSpacing, matching layout. '|' draws nothing.
            if ((ch == ' ') || (ch == 160)) {
                // Space
                nextAutoWrapX += spaceWidth;
                continue;
            } else if (ch == '|') {
                // Line break
                continue;

            }
            dText = null;
            charCount = 1;
            cWidth = 0;
            // Char 167 is drawn as each character of the version string in turn.
            if(ch == 167) 
            {
            	dText = SWGGApp.instance.version;
            	charCount = dText.length();
            }
	        for (int si = 0; si < charCount; si++)
	        {
            	if(dText!=null){
            		ch = dText.charAt(si) & 0xFF;
            		// cWidth starts at 0, so the first version character sits at the placeholder's
            		// x. Later ones follow the previous glyph's width.
            		charX += cWidth;
            	}

                fontIdx = fontData.frameData[fontData.frameIndexOffset + ch] & 0xFF;
                // Decode glyph data
                int viewX = charX, viewY = baseY;
                viewX -= fontData.layerOffsetX[0][fontIdx];
                viewY -= fontData.layerOffsetY[0][fontIdx];
                int bitmapWidth = fontData.frameData[fontData.frameWidthOffset + fontIdx];
                int bitmapHeight = fontData.frameData[fontData.frameHeightOffset + fontIdx];
                cWidth = (bitmapWidth + letterSpacing);
                nextAutoWrapX += cWidth;
                
                // This break leaves only the inner per-character loop. The outer loop tests again
                // at the next character.
                if( (flags & 0x40) != 0 
                		&& ((baseY + 1) >= (clipY + clipH))
                		){
                	// halt further drawing
                	break;
                }
                    
                
                // No need to draw characters out of bounds
                if ((viewX + bitmapWidth < clipX) ||
                    (viewY + bitmapHeight < clipY) ||
                    (viewX >= clipX + clipW) ||
                    (viewY >= clipY + clipH)) {
                    continue;
                }

                // Crop to the clip area
                if (viewX < clipX) {
                    // Cropping to the intersected clip stops the setClip below from drawing
                    // outside the block, because setClip replaces the clip instead of intersecting
                    // it.
                    bitmapWidth += viewX - clipX;
                    viewX = clipX;
                }
                if (viewY < clipY) {
                    bitmapHeight += viewY - clipY;
                    viewY = clipY;
                }
                if (viewX + bitmapWidth >= clipX + clipW) {
                    bitmapWidth = clipX + clipW - viewX;
                }
                if (viewY + bitmapHeight >= clipY + clipH) {
                    bitmapHeight = clipY + clipH - viewY;
                }

                // The font is one image. Shifting it by frameXOffsets lets only this glyph's
                // cell show through the clip.
                g.setClip(viewX, viewY, bitmapWidth, bitmapHeight);
                g.drawImage(fontData.image, viewX - fontData.frameXOffsets[fontIdx], viewY, 0);
            

            }
        }

        // The per-glyph setClip calls replaced the caller's clip, so it is put back here.
        g.setClip(tClipX, tClipY, tClipW, tClipH);

    }

    /** Returns the width of the longest line. */
    public int getMaxLineWidth() {
        int retValue = 0;
        if (lineWidths != null) {
            retValue = lineWidths[0];
            for (int idx = 1; idx < lineCount; idx++) {
                if (retValue < lineWidths[idx]) {
                    retValue = lineWidths[idx];
                }
            }
        } else {
		            retValue = lastLineWidth;
        }
        return retValue;
    }
}
