/*
 * A framed text box that wraps a string into lines of a set pixel width and stores each line as a
 * start and length inside one combined string. It also paints the visible rows 18 pixels apart,
 * with an optional icon and nine-patch background. setup resets the geometry and relayout works
 * out the text area; appendText wraps new text and merges its line tables; update can then shrink
 * the width to the widest line and fit the height to the line count, keeping the box centred. In
 * mode 0, handleKey pages through the lines and paint draws a small down arrow while more lines
 * follow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrappedTextPanel implements Theme {
	private int originX = 0;
	private int originY = 0;
	private int width = 0;
	private int height = 0;
	private int textX = 0;
	private int offsetY = 0;
	private int textWidth = 0;
	private int innerHeight = 0;

	private short padX = 3;
	private short padY = 3;
	private short inset = 0;
	private short frameX = 2;
	private short frameY = 2;

	/**
	 * Rows of 18 pixels that fit in innerHeight and also the page size for scrolling; relayout
	 * never leaves it below 1, and wrapText returns 0 while it is 0.
	 */
	private int visibleLines;

	private short iconWidth;
	private short minHeight;
	private short align = 0;

	private String text;
	private int flags = 0;
	private short mode;
	private short lineCount;
	/**
	 * Offsets into text, one per line; a line's length leaves out the newline that ended it.
	 */
	private short[] lineStarts;
	private short[] lineLengths;
	private short scrollTop = 0;

	/**
	 * Returns true when the key is used. FIRE returns false once no further page exists, while
	 * DOWN falls through to the default and still returns true. Example: 7 lines, 3 visible:
	 * scrollTop goes 0, 3, 6, then 3+6 is not below 7 so paging stops.
	 */
	public final boolean handleKey(int key) {
		switch (key) {
			case 1: /* UP */
				if (mode == 0 && scrollTop > 0) {
					scrollTop -= visibleLines;
					if (scrollTop < 0) scrollTop = 0;
				}
				return true;
			case 6: /* DOWN */
			case 8: /* FIRE */
				if (mode == 0 && visibleLines + (int) scrollTop < lineCount) {
					scrollTop += visibleLines;
					return true;
				} else if (key == 8) {
					return false;
				}
			default:
				return true;
		}
	}

	public final void centerAt(int cx, int cy) {
		originX = cx - width / 2;
		originY = cy - height / 2;
	}

	public final void update(int updateFlags, int mode) {
		// Flags are only OR-ed in and only setup clears them, so a later call without 0x2 still
		// shrinks the width.
		this.flags |= updateFlags;
		// Shrink the panel to the widest actual line, not the authored max width.
		if ((this.flags & 0x2) != 0 && this.text.length() > 0) {
			int prevTextWidth = this.textWidth;
			if (this.lineCount == 1) {
				int lineWidth = Engine.GameCanvas.font.stringWidth(this.text.substring(this.lineStarts[0], this.lineStarts[0] + this.lineLengths[0]));
				this.originX += (this.textWidth - lineWidth) / 2;
				this.width = this.width - this.textWidth + lineWidth;
				this.textWidth = lineWidth;
			}

			// When the last line is short, widen a narrower wrap width in steps of 16 until the
			// line count no longer grows, then rebuild the wrapping at that width.
			if (this.lineCount > 1 && this.lineCount <= 3) {
				int lastLineWidth = Engine.GameCanvas.font.stringWidth(this.text.substring(this.lineStarts[this.lineCount - 1]));
				// Runs when the last line is narrow, e.g. textWidth 120 with 2 lines gives a
				// threshold of 80.
				if (lastLineWidth < (this.textWidth * this.lineCount) / (this.lineCount + 1)) {
					int previousVisibleLines = this.visibleLines;
					if (previousVisibleLines == 0) {
						this.visibleLines = 2;
					}

					// Starts halfway between the last line's width and the old width, less 16 that
					// the first pass adds back: old 120, last 40 gives 64, so the first try is 80.
					this.textWidth = prevTextWidth - (prevTextWidth - lastLineWidth) / 2 - 16;
					do {
						this.textWidth += 16;
					} while (wrapText(this.text, (short[]) null, (short[]) null) > this.lineCount && this.textWidth < prevTextWidth);

					// The 16-pixel steps can pass the old width, so this clamps it.
					if (this.textWidth > prevTextWidth) {
						this.textWidth = prevTextWidth;
					}

					this.originX += (prevTextWidth - this.textWidth) / 2;
					this.width = this.width - prevTextWidth + this.textWidth;

					// clear empties text, so the string is kept and rewrapped at the new
					// textWidth.
					String existingText = this.text;
					this.clear();
					this.appendText(existingText);
				}
			}

			// Trims to the widest wrapped line and moves originX by half the cut, so the box stays
			// centred.
			int maxLineWidth = 0;
			int i = 0;
			while (i < this.lineCount) {
				int lineWidth = Engine.GameCanvas.font.stringWidth(this.text.substring(this.lineStarts[i], this.lineStarts[i] + this.lineLengths[i]));
				if (maxLineWidth < lineWidth) {
					maxLineWidth = lineWidth;
				}

				++i;
			}

			if (this.textWidth > maxLineWidth && maxLineWidth > 0) {
				this.originX += (this.textWidth - maxLineWidth) / 2;
				this.width = this.width - this.textWidth + maxLineWidth;
				this.textWidth = maxLineWidth;
			}
		}

		int requiredHeight;
		if ((this.flags & 0x3) != 0) {
			// With default frame and padding, 3 lines need 54+4+6 = 64 pixels; above 320 the box
			// is pinned to the top.
			requiredHeight = this.lineCount * 18 + (this.frameY << 1) + (this.padY << 1);
			if (requiredHeight > 320) {
				this.originY = 0;
				this.height = 320;
			} else {
				this.originY -= (requiredHeight - this.height) / 2;
				this.height = requiredHeight;
			}

			// Recomputes textWidth from the new width and, when flag 0x1 is set, applies
			// minHeight.
			this.relayout();
		}
	}

	public final void paint(Graphics g, int textColor, int fillColor) {
		paintFull(g, textColor, fillColor, null, null, null, 0, 0);
	}

	public final void paintFull(Graphics g, int textColor, int fillColor,
								Image panelImg, byte[] ninePatchData,
								Image iconSrc, int iconW, int iconIndex) {
		g.setClip(originX, originY, width, height);
		g.setColor(fillColor);

		// Flag 0x8 skips the fill and flag 0x4 skips the nine-patch.
		if ((flags & 0x8) == 0)
			g.fillRect(originX + frameX, originY + frameY, width - (frameX << 1), height - (frameY << 1));

		if ((flags & 0x4) == 0 && panelImg != null)
			GraphicsUtil.drawNinePatch(g, originX + frameX, originY + frameY,
					width - (frameX << 1), height - (frameY << 1),
					panelImg, ninePatchData, fillColor);

		// The icon is drawn only for an index in 0 to iconW-1, 3 pixels in from the left or right
		// edge by align, centred on the panel's height.
		if (iconSrc != null && iconIndex >= 0 && iconIndex < iconW) {
			int iconX = (align == 0) ? originX + 3 : originX + width - 1 - 3;
			int iconY = originY + height / 2;
			int transform = (align == 0) ? 4 : 8;
			GraphicsUtil.drawTileSimple(g, iconX, iconY, iconSrc, iconW, iconIndex, transform | 2);
		}

		g.setFont(Engine.GameCanvas.font);
		g.setClip(originX, originY, width, height);
		g.setColor(textColor);

		int counter = 0;
		// Centres the visible rows in innerHeight, e.g. innerHeight 60 with 3 rows gives 3 pixels
		// above.
		int ty = (innerHeight - visibleLines * 18) / 2;

		try {
			counter = 0;
			// Stops after visibleLines rows or at the last line, whichever comes first.
			while (counter < this.visibleLines && counter + this.scrollTop < this.lineCount) {
				GraphicsUtil.drawText(g,
						this.text.substring(this.lineStarts[counter + this.scrollTop], this.lineStarts[counter + this.scrollTop] + this.lineLengths[counter + this.scrollTop]),
						this.originX + this.textX,
						this.originY + ty + this.frameY + this.padY + counter * 18,
						textColor, 20);
				++counter;
			}
		} catch (Exception ignored) {
		}

		if (mode == 0 && visibleLines + (int) scrollTop < lineCount) {
			g.setClip(originX, originY, width, height);
			g.setColor(textColor);
			int arrowX = this.originX + this.textX + this.textWidth / 2;
			int arrowY = this.originY + this.frameY + this.padY + this.innerHeight - 1;
			if (panelImg == null) arrowY += this.padY;

			// Three rows 1, 3 and 5 pixels wide, rising upward, form a down-pointing triangle at
			// the bottom centre of the text area.
			for (counter = 0; counter < 3; ++counter) {
				g.drawLine(arrowX - counter, arrowY - counter, arrowX + counter, arrowY - counter);
			}
		}
	}

	public final void clear() {
		this.scrollTop = 0;
		this.lineCount = 0;
		this.lineStarts = null;
		this.lineLengths = null;
		// An empty text makes appendText's first line offsets start at 0.
		this.text = "";
	}

	/**
	 * Also resets flags and restores the default frame of 2 and padding of 3; with flags at 0 the
	 * height stays at maxHeight.
	 */
	public final void setup(int mode, int x, int y, int maxWidth, int maxHeight,
							int iconWidth, int minHeight, int align) {
		this.clear();
		this.flags = 0;
		this.mode = (short) mode;
		this.originX = x;
		this.originY = y;
		this.align = (short) align;
		this.iconWidth = (short) iconWidth;
		this.minHeight = (short) minHeight;
		this.width = maxWidth;
		this.height = maxHeight;
		this.inset = 0;
		this.frameY = 2;
		this.frameX = 2;
		this.padX = 3;
		this.padY = 3;
		this.relayout();
	}

	/**
	 * When flag 0x1 is set the height fits the line count, at least minHeight. The text area is
	 * the width less frame and padding on both sides, and less the icon and one more padX.
	 * Example: width 120 with no icon gives textWidth 110 and textX 5. The text moves right of the
	 * icon only when align is 0.
	 */
	private void relayout() {
		int y;
		int minH;
		if ((this.flags & 0x1) != 0) {
			minH = this.lineCount * 18;
			if (minH < this.minHeight) {
				minH = this.minHeight;
			}

			y = minH + (this.padY << 1) + (this.frameY << 1);
			if (y > 320) {
				this.originY = 0;
				this.height = 320;
			} else {
				this.originY -= (y - this.height) / 2;
				this.height = y;
			}
		}

		this.textWidth = this.width - (this.frameX << 1) - (this.padX << 1);
		this.textX = this.frameX + this.padX;
		if (this.iconWidth > 0) {
			this.textWidth -= this.iconWidth + this.padX;
			if (this.align == 0) {
				this.textX += this.padX + this.iconWidth;
			}
		}

		this.innerHeight = this.height - (this.frameY << 1) - (this.padY << 1);
		this.visibleLines = this.innerHeight / 18;
		if (this.visibleLines < this.lineCount) {
			// When lines overflow, 4 pixels are set aside, as paint draws the more-lines arrow
			// there.
			this.innerHeight -= 4;
			this.visibleLines = this.innerHeight / 18;
		}

		if (this.visibleLines < 1) {
			this.visibleLines = 1;
		}
	}

	/**
	 * Changes width and height by twice the padding change, e.g. padX 3 to 1 takes 4 from width;
	 * textWidth and visibleLines keep their values until the next relayout.
	 */
	public final void setPadding(int newPadX, int newPadY) {
		this.width -= this.padX - newPadX << 1;
		this.height -= this.padY - newPadY << 1;
		this.textX -= this.padX - newPadX;
		this.offsetY -= this.padY - newPadY;
		this.padX = (short) newPadX;
		this.padY = (short) newPadY;
	}

	protected final void appendText(String source) {
		try {
			String input = source;
			int len = source.length();
			if (len == 0) {
				return;
			}

			// A closing newline ends the last line, so text appended next always starts on a new
			// line.
			if (input.charAt(len - 1) != '\n') {
				input = input + "\n";
			}

			// Two passes: one with null arrays to count lines, one to fill arrays of that size.
			int count = wrapText(input, (short[]) null, (short[]) null);
			if (count > 0) {
				short[] newStarts = new short[count];
				short[] newLengths = new short[count];
				wrapText(input, newStarts, newLengths);

				int offset = this.text.length();

				short[] mergedStarts = new short[count + this.lineCount];
				short[] mergedLengths = new short[count + this.lineCount];

				int i = 0;
				while (i < this.lineCount) {
					mergedStarts[i] = this.lineStarts[i];
					mergedLengths[i] = this.lineLengths[i];
					++i;
				}

				i = 0;
				while (i < count) {
					// Starts are moved by the old text length, since the new text is joined to the
					// end.
					mergedStarts[i + this.lineCount] = (short) (newStarts[i] + offset);
					mergedLengths[i + this.lineCount] = newLengths[i];
					++i;
				}

				this.lineStarts = null;
				this.lineLengths = null;
				this.lineStarts = mergedStarts;
				this.lineLengths = mergedLengths;
				this.text = this.text + input;

				this.lineCount  += (short) count;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Breaks lines on each character, not by word: a line ends at a newline, which is skipped, or
	 * where the next character would go past textWidth. Characters reporting width 0 count as 12.
	 * Example: textWidth 30, 8-pixel characters, "abcdef\n" gives "abc" (24 pixels, a fourth would
	 * be 32) and "def", 2 lines.
	 */
	private int wrapText(String str, short[] resultStarts, short[] resultLengths) {
		if (this.visibleLines <= 0) {
			return 0;
		} else {
			short len = (short) str.length();
			short lineCount = 0;
			short pos = 0;

			while (pos < len) {
				int currentWidth = 0;
				if (resultStarts != null) {
					resultStarts[lineCount] = pos;
				}

				short lineStart = pos;

				while (pos < len) {
					char ch = str.charAt(pos);
					if (ch == '\n') {
						break;
					}

					int charWidth = Engine.GameCanvas.font.charWidth(str.charAt(pos));
					if (charWidth == 0) {
						charWidth = 12;
					}

					if (charWidth + currentWidth > this.textWidth) {
						break;
					}

					currentWidth += charWidth;
					++pos;
				}

				short lineLength = (short) (pos - lineStart);
				if (pos < len && str.charAt(pos) == '\n') {
					++pos;
				}

				if (resultLengths != null) {
					resultLengths[lineCount] = lineLength;
				}

				++lineCount;
			}

			return lineCount;
		}
	}
}
