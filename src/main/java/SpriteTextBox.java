/*
 * Draws a block of text with bitmap sprite fonts, either straight onto a Graphics on each call or
 * once into an off-screen image that draw then blits. The constructor joins the given lines,
 * wrapText reflows them into newline-terminated lines and sets lineCount, and drawText or
 * renderToImage walks the uppercased text glyph by glyph, picking a sprite sheet for each
 * character range. onInput moves scrollLine, which both drawing paths use to hide lines above the
 * view at 11 px per line, and it sets state to targetState on a confirm key. A coordinate of -100
 * means centre on the point (88, 110).
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteTextBox extends Element {
	/**
	 * Text prerendered by renderToImage; draw blits it when useImage is set.
	 */
	private Image backgroundImage;
	/**
	 * Graphics of backgroundImage, kept so that a reused image can be repainted.
	 */
	private Graphics imageGraphics;
	private int imageWidth;
	private int imageHeight;
	private String text;
	private int lineCount;
	private String[] lines;
	/**
	 * Index of the first visible line; each step shifts the text by 11 px.
	 */
	private int scrollLine;
	private int originX;
	private int originY;
	private int maxWidth;
	private int boxHeight;
	private boolean hidden;
	/**
	 * Value copied into state by a confirm key in onInput; 0 turns that off.
	 */
	private int targetState;
	private int state;
	private boolean scrollable;
	private boolean centered;
	private boolean wrapText;
	private boolean useImage;
	/**
	 * True until an image has been made with useImage set; while it is true, renderToImage creates
	 * a new image.
	 */
	private boolean needsImage;
	private AnimSprite font1;
	private AnimSprite font2;
	private AnimSprite font3;
	private AnimSprite fontSpecial;
	/**
	 * Sheet of the glyph drawn last; its spare width is pulled back before the next glyph.
	 */
	private AnimSprite currentFont;
	private AnimSprite fontNumbers;
	/**
	 * Uppercase copy of the text being drawn, indexed in step with the source string.
	 */
	private char[] upperText;
	/**
	 * A value of 1 selects drawing the lines array with textFont; the constructor sets 0.
	 */
	private int mode;
	private Font textFont;
	private int textWidth;

	/**
	 * Wraps the joined text at width and, when useImage is set, draws it once into an image;
	 * height is used only as the image height when wrapText is false.
	 */
	public SpriteTextBox(String[] textLines, int x, int y, int width, int height,
			int targetState, boolean centered, boolean scrollable, boolean useImage, boolean wrapText,
			int extra) {
		this.lines = new String[30];
		this.hidden = false;
		this.state = 0;
		this.centered = false;
		this.needsImage = true;
		this.textWidth = 0;
		this.font1 = new AnimSprite("/font1.spr");
		this.font2 = new AnimSprite("/font2.spr");
		this.font3 = new AnimSprite("/font3.spr");
		this.fontSpecial = new AnimSprite("/font_special.spr");
		this.fontNumbers = new AnimSprite("/font_numbers.spr");
		this.centered = centered;
		this.text = "";
		this.mode = 0;

		// Non-null lines are joined, and with more than one element each gets a trailing " \n", so
		// {"HI", null, "YO"} gives "HI \nYO \n", while a single element adds no break.
		for (int index = 0; index < textLines.length; ++index) {
			if (textLines[index] != null) {
				this.text = this.text + textLines[index];
				if (textLines.length > 1) {
					this.text = this.text + " \n";
				}
			}
		}

		this.scrollLine = 0;
		this.originX = x;
		this.originY = y;
		this.maxWidth = width;
		this.boxHeight = height;
		this.targetState = targetState;
		this.scrollable = scrollable;
		this.useImage = useImage;
		this.wrapText = wrapText;
		// Replaces text with its wrapped form, so renderToImage receives the wrapped text.
		this.wrapText(this.text);
		if (this.useImage) {
			this.renderToImage(this.text, this.centered);
		}

	}

	public final int getState() {
		return this.state;
	}

	/**
	 * Bit 2 scrolls up and bit 64 scrolls down; scrolling down stops once 15 lines remain, so with
	 * 20 lines scrollLine tops out at 5. Bits 256, 4 or 32 set state to targetState, and a
	 * targetState of 0 never changes state.
	 */
	public final void onInput(int keyStates, int held) {
		if (this.targetState != 0 || this.scrollable) {
			if (this.scrollable) {
				if ((keyStates & 2) != 0 && this.scrollLine > 0) {
					--this.scrollLine;
				}

				if ((keyStates & 64) != 0 && this.lineCount - this.scrollLine > 15) {
					++this.scrollLine;
				}
			}

			if (this.targetState != 0
					&& ((keyStates & 256) != 0 || (keyStates & 4) != 0 || (keyStates & 32) != 0)) {
				this.state = this.targetState;
			}

		}
	}

	public final void draw(Graphics g) {
		if (!this.hidden) {
			int lineOffset = 0;
			int x = this.originX;
			int y = this.originY;
			// -100 centres the image on (88, 110), so a 100 px wide image starts at x 38.
			if (this.originX == -100 && this.backgroundImage != null) {
				x = 88 - this.backgroundImage.getWidth() / 2;
			}

			if (this.originY == -100 && this.backgroundImage != null) {
				y = 110 - this.backgroundImage.getHeight() / 2;
			}

			// Mode 1 draws the lines array with the device font, one font height per line, from
			// scrollLine down.
			if (this.mode == 1) {
				g.setFont(this.textFont);
				g.setColor(16711680);
				if (x == -100) {
					x = 88 - this.textWidth / 2;
					if (this.centered) {
						x += -10;
					}
				}

				if (y == -100) {
					y = 110 - this.lineCount * this.textFont.getHeight() / 2;
					if (this.centered) {
						y += -10;
					}
				}

				// A centred box is a black rectangle with a red border, padded 10 px on every
				// side, and the text then starts 10 px in.
				if (this.centered && this.lines[0].length() > 0) {
					g.setColor(0);
					g.fillRect(x, y, this.textWidth + 20,
							this.lineCount * this.textFont.getHeight() + 20);
					g.setColor(16711680);
					g.drawRect(x, y, this.textWidth + 20,
							this.lineCount * this.textFont.getHeight() + 20);
					x += 10;
					y += 10;
				}

				int line = this.scrollLine;

				while (line < this.lineCount) {
					if (this.lines[line].indexOf('~') != -1) {
						g.drawString(this.lines[line].substring(0,
								this.lines[line].indexOf('~')), x, y
								+ lineOffset, 20);
						g.drawString(this.lines[line]
								.substring(this.lines[line].indexOf('~') + 1),
								'~', y + lineOffset, 20);
					} else {
						g.drawString(this.lines[line], x, y + lineOffset,
								20);
					}

					lineOffset += this.textFont.getHeight();
					++line;
				}
			} else if (this.useImage) {
				// The whole image shifts up 11 px per scrolled line, which matches the 11 px line
				// height used when it was rendered.
				g.drawImage(this.backgroundImage, x,
						y - this.scrollLine * 11, 0);
			} else {
				this.drawText(this.text, g, x, y, this.centered);
			}

			// Scroll arrows sit on a black strip across the bottom 20 px: an up triangle while
			// lines are hidden above, and a down one while more than 15 lines remain, the same
			// limit that onInput uses.
			if (this.scrollable) {
				g.setColor(0);
				g.fillRect(0, 200, 176, 20);
				g.setColor(16711680);
				if (this.scrollLine > 0) {
					g.drawLine(85, 207, 91, 207);
					g.drawLine(91, 207, 88, 201);
					g.drawLine(88, 201, 85, 207);
				}

				if (this.lineCount - this.scrollLine > 15) {
					g.drawLine(91, 210, 85, 210);
					g.drawLine(85, 210, 88, 216);
					g.drawLine(88, 216, 91, 210);
				}
			}

		}
	}

	// Breaks the text into lines that fit maxWidth, each ending in '\n'.
	private void wrapText(String source) {
		int margin = 0;
		int pos = 0;
		int lineStart = 0;
		String result = "";

		this.lineCount = 0;

		while (pos < source.length()) {
			int lastSpace = -1;
			int lineWidth = 0;

			char ch;
			// Characters are taken until a newline, the end of the text, or a width past maxWidth;
			// a space is taken even past the limit, so a line can break on it.
			do {
				ch = source.charAt(pos);
				if (ch == ' ') {
					lastSpace = pos;
				}

				// Widths are estimates: 3 for space and comma, 2 for narrow marks and 'I', 4 for
				// digits, 5 for '_', and 7 for others; code 223 falls into the default for 19, and
				// '~' sets the width to 126.
				switch (ch) {
				case 32:
				case 44:
					lineWidth += 3;
					break;
				case 33:
				case 45:
				case 46:
				case 58:
				case 73:
					lineWidth += 2;
					break;
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
					lineWidth += 4;
					break;
				case 95:
					lineWidth += 5;
					break;
				case 126:
					lineWidth += 176 - lineWidth - 50;
					break;
				case 223:
					lineWidth += 12;
				default:
					lineWidth += 7;
				}

				++pos;
			} while (pos < source.length() && ch != 10
					&& (lineWidth <= this.maxWidth - margin || ch == ' '));

			int lineEnd;
			// An overflow on a non-space ends the line at the last space, which stays on this
			// line; with no space, the overflowing character goes to the next line. With maxWidth
			// 20, "AB CD" reaches 24 at C, giving "AB " then "CD"; with maxWidth 10, "ABC" gives
			// "A", "B", "C".
			if (lineWidth > this.maxWidth - margin && ch != ' ' && ch != 10) {
				if (lastSpace != -1) {
					lineEnd = lastSpace;
				} else {
					lineEnd = pos - 2;
				}
			} else {
				lineEnd = pos - 1;
			}

			// A newline found by the scan is left out because one is appended below, and a space
			// left at the start of a line by a break is dropped.
			if (source.charAt(lineStart) == ' ') {
				result = result + source.substring(lineStart + 1, ch == 10 ? lineEnd
						: lineEnd + 1);
			} else {
				result = result + source.substring(lineStart, ch == 10 ? lineEnd
						: lineEnd + 1);
			}

			result = result + '\n';
			++this.lineCount;
			lineStart = lineEnd + 1;
			pos = lineStart;
		}

		// Empty input leaves text empty and lineCount at 0.
		this.text = result;

	}

	/**
	 * Also updates text, which draw uses when useImage is false; when the constructor has already
	 * rendered with useImage set, the existing image is repainted at its first size.
	 */
	public final void setText(String newText) {
		this.wrapText(newText);
		this.renderToImage(this.text, this.centered);
	}

	/**
	 * Draws straight onto g on each call, and boxed adds a box with 6 px padding.
	 */
	private void drawText(String source, Graphics g, int x, int y,
			boolean boxed) {
		int cursorX = 0;
		int maxLineWidth = 0;
		int totalHeight = 0;
		int cursorY = 0;
		// Every sheet is reset to frame 0 and font1 becomes the previous glyph's sheet, so the
		// first pull-back and minX below use font1 at frame 0.
		this.font1.setFrame(0);
		this.font2.setFrame(0);
		this.font3.setFrame(0);
		this.fontSpecial.setFrame(0);
		this.fontNumbers.setFrame(0);
		this.currentFont = this.font1;
		this.upperText = new char[source.length()];
		source.toUpperCase().getChars(0, source.length(), this.upperText, 0);

		// Measure the widest line and the total height.
		int pos;
		// A line is counted at each '\n' and at the last character, 11 px each, so "AB\nCD" gives
		// 22 px; the last character itself is not measured.
		for (pos = 0; pos < source.length(); ++pos) {
			if (this.upperText[pos] == '\n' || pos + 1 == source.length()) {
				if (cursorX > maxLineWidth) {
					maxLineWidth = cursorX;
				}

				cursorX = 0;
				totalHeight += 11;
			} else {
				switch (this.upperText[pos]) {
				case 32:
				case 44:
					cursorX += 3;
					break;
				case 33:
				case 45:
				case 46:
				case 58:
				case 73:
					cursorX += 2;
					break;
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
					cursorX += 4;
					break;
				case 95:
					cursorX += 5;
					break;
				case 126:
					cursorX += 176 - cursorX - 50;
					break;
				case 223:
					cursorX += 12;
				default:
					cursorX += 6;
				}
			}
		}

		if (x == -100) {
			x = 88 - maxLineWidth / 2;
		}

		if (y == -100) {
			y = 110 - totalHeight / 2;
		}

		if (boxed) {
			cursorY = 6;
			cursorX = 6;
		}

		if (boxed && source.length() > 0) {
			g.setColor(0);
			g.fillRect(x, y, maxLineWidth + 12, totalHeight + 11);
			g.setColor(16711680);
			g.drawRect(x, y, maxLineWidth + 12, totalHeight + 11);
		}

		// Skip the lines scrolled out of view.
		pos = -1;

		// Each step moves pos to the next '\n', so drawing starts after the scrollLine-th newline.
		for (int skipped = 0; skipped < this.scrollLine; ++skipped) {
			++pos;
			pos = source.indexOf(10, pos);
		}

		int minX;
		// minX is the left limit for pull-backs: the start column less font1's spare cell width,
		// floored at 0, so no glyph is placed left of it.
		if ((minX = cursorX
				- (this.currentFont.getWidth() - this.currentFont.getFrameWidth(this.currentFont
						.getFrame()))) < 0) {
			minX = 0;
		}

		// Drawing stops at cursorY 165, which is 15 lines of 11 px, the same page size used by
		// onInput and the scroll arrows.
		for (int index = pos + 1; index < source.length() && cursorY < 165; ++index) {
			char ch;
			// Before each glyph, the cursor moves back by the previous sheet's width minus its
			// current frame's width, so narrow glyphs sit closer; every character then advances 6
			// px at the end of the loop.
			if ((ch = this.upperText[index]) >= 'A' && ch <= 'Z') {
				cursorX -= this.currentFont.getWidth()
						- this.currentFont.getFrameWidth(this.currentFont.getFrame());
				byte glyphOffset = 0;
				// A-I, J-R and S-Z map to frames counted from 0 in font1, font2 and font3, so 'K'
				// uses font2 frame 10 - 9 = 1.
				if (ch >= 'A' && ch <= 'I') {
					this.currentFont = this.font1;
					glyphOffset = 0;
				} else if (ch >= 'J' && ch <= 'R') {
					this.currentFont = this.font2;
					glyphOffset = 9;
				} else if (ch >= 'S' && ch <= 'Z') {
					this.currentFont = this.font3;
					glyphOffset = 18;
				}

				if (cursorX < minX) {
					cursorX = minX;
				}

				this.currentFont.setFrame(ch - ('A' + glyphOffset));
				this.currentFont.draw(g, x + cursorX, y + cursorY);
			} else if (ch >= '0' && ch <= '9') {
				cursorX -= this.currentFont.getWidth()
						- this.currentFont.getFrameWidth(this.currentFont.getFrame());
				this.currentFont = this.fontNumbers;
				if (cursorX < minX) {
					cursorX = minX;
				}

				this.currentFont.setFrame(this.upperText[index] - '0');
				this.currentFont.draw(g, x + cursorX, y + cursorY);
			} else if (ch == ' ') {
				// A space pulls back 3 and then advances 6, for a net 3 px.
				cursorX -= 3;
				if (cursorX < minX) {
					cursorX = minX;
				}
			} else if (ch == '\n') {
				// The reset plus the 6 px advance at the loop's end puts the next line at column 6
				// when boxed and 0 otherwise, the same start columns as the first line.
				cursorY += 11;
				cursorX = boxed ? 0 : -6;
			} else {
				cursorX -= this.currentFont.getWidth()
						- this.currentFont.getFrameWidth(this.currentFont.getFrame());
				// Punctuation and the listed codes use fontSpecial frames, drawn 2 px higher than
				// letters.
				this.currentFont = this.fontSpecial;
				int yOffset = 0;
				switch (this.upperText[index]) {
				case 33:
					this.currentFont.setFrame(6);
					break;
				case 38:
					this.currentFont.setFrame(11);
					break;
				case 44:
					this.currentFont.setFrame(5);
					break;
				case 45:
					this.currentFont.setFrame(9);
					break;
				case 46:
					this.currentFont.setFrame(4);
					break;
				case 47:
					this.currentFont.setFrame(8);
					break;
				case 58:
					this.currentFont.setFrame(3);
					break;
				case 63:
					this.currentFont.setFrame(7);
					break;
				case 95:
					this.currentFont.setFrame(10);
					break;
				case 196:
				case 228:
					this.currentFont.setFrame(0);
					break;
				case 214:
				case 246:
					this.currentFont.setFrame(1);
					break;
				case 220:
				case 252:
					this.currentFont.setFrame(2);
					break;
				// Code 223 draws font3 frame 0 twice, 6 px apart, with yOffset cancelling the 2 px
				// lift.
				case 223:
					this.currentFont = this.font3;
					this.currentFont.setFrame(0);
					this.currentFont.draw(g, x + cursorX, y + cursorY);
					cursorX += 6;
					yOffset = 2;
				}

				this.currentFont.draw(g, x + cursorX, y + cursorY - 2 + yOffset);
			}

			cursorX += 6;
		}

	}

	/**
	 * Draws the text once into backgroundImage through imageGraphics, so draw only has to blit it.
	 */
	private void renderToImage(String source, boolean boxed) {
		int cursorX = 0;
		int cursorY = 0;
		int maxLineWidth = 0;
		int totalHeight = 0;
		this.font1.setFrame(0);
		this.font2.setFrame(0);
		this.font3.setFrame(0);
		this.fontSpecial.setFrame(0);
		this.fontNumbers.setFrame(0);
		this.currentFont = this.font1;
		this.upperText = new char[source.length()];
		source.toUpperCase().getChars(0, source.length(), this.upperText, 0);
		// A new image is made only while needsImage holds; with useImage set it is cleared below,
		// so later calls repaint the same image, and text larger than it is clipped.
		if (this.needsImage) {
			int index;
			if (this.wrapText) {
				// Size the image to the measured text.
				for (index = 0; index < source.length(); ++index) {
					// Widths here differ slightly from wrapText and drawText: '-' counts 4 and '1'
					// counts 2, and at each line end 1 px is added before the width is recorded.
					if (this.upperText[index] != '\n'
							&& index + 1 != source.length()) {
						switch (this.upperText[index]) {
						case 32:
						case 44:
							cursorX += 3;
							break;
						case 33:
						case 46:
						case 49:
						case 58:
						case 73:
							cursorX += 2;
							break;
						case 45:
						case 48:
						case 50:
						case 51:
						case 52:
						case 53:
						case 54:
						case 55:
						case 56:
						case 57:
							cursorX += 4;
							break;
						case 95:
							cursorX += 5;
							break;
						case 126:
							cursorX = cursorX + 176 - cursorX - 50 + 2;
							break;
						case 223:
							cursorX += 12;
						default:
							cursorX += 6;
						}
					} else {
						++cursorX;
						if (cursorX > maxLineWidth) {
							maxLineWidth = cursorX;
						}

						cursorX = 0;
						totalHeight += 11;
					}
				}

				if (boxed) {
					this.imageWidth = maxLineWidth + 12;
					this.imageHeight = totalHeight + 12;
				} else {
					this.imageWidth = maxLineWidth > 0 ? maxLineWidth : 1;
					// An unboxed image drops the spacing after the last line and adds 8 px. For
					// example, 3 lines give 33 - 11 + 8 = 30 px, and no lines give 8 px. No text
					// gives a width of 1 px, as an image cannot be empty.
					this.imageHeight = totalHeight - 11 >= 0 ? totalHeight - 11 + 8 : 8;
				}
			} else {
				// Without wrapping, the image takes the constructor's width and height.
				this.imageWidth = this.maxWidth;
				this.imageHeight = this.boxHeight;
			}

			this.backgroundImage = null;
			this.backgroundImage = Image.createImage(this.imageWidth,
					this.imageHeight);
			this.imageGraphics = this.backgroundImage.getGraphics();
		}

		if (boxed) {
			cursorY = 6;
			cursorX = 6;
		}

		if (this.useImage) {
			this.needsImage = false;
		}

		// The whole image is cleared to black before drawing, so repainting a reused image leaves
		// no old glyphs.
		this.imageGraphics.setColor(0);
		this.imageGraphics.fillRect(0, 0, this.imageWidth, this.imageHeight);
		if (boxed && source.length() > 0) {
			this.imageGraphics.setColor(16711680);
			this.imageGraphics.drawRect(0, 0, this.imageWidth - 1,
					this.imageHeight - 1);
		}

		int minX;
		if ((minX = cursorX
				- (this.currentFont.getWidth() - this.currentFont.getFrameWidth(this.currentFont
						.getFrame()))) < 0) {
			minX = 0;
		}

		// This is the same glyph walk as drawText, but it starts from the beginning of the text
		// with no 165 px limit, since scrolling is done by shifting the image in draw.
		for (int index = 0; index < source.length(); ++index) {
			byte glyphOffset = 0;
			char ch;
			if ((ch = this.upperText[index]) >= 'A' && ch <= 'Z') {
				cursorX -= this.currentFont.getWidth()
						- this.currentFont.getFrameWidth(this.currentFont.getFrame());
				glyphOffset = 0;
				if (ch >= 'A' && ch <= 'I') {
					this.currentFont = this.font1;
					glyphOffset = 0;
				} else if (ch >= 'J' && ch <= 'R') {
					this.currentFont = this.font2;
					glyphOffset = 9;
				} else if (ch >= 'S' && ch <= 'Z') {
					this.currentFont = this.font3;
					glyphOffset = 18;
				}

				if (cursorX < minX) {
					cursorX = minX;
				}

				this.currentFont.setFrame(ch - ('A' + glyphOffset));
				this.currentFont.draw(this.imageGraphics, cursorX, cursorY);
			} else if (ch >= '0' && ch <= '9') {
				cursorX -= this.currentFont.getWidth()
						- this.currentFont.getFrameWidth(this.currentFont.getFrame());
				this.currentFont = this.fontNumbers;
				if (cursorX < minX) {
					cursorX = minX;
				}

				this.currentFont.setFrame(this.upperText[index] - '0');
				this.currentFont.draw(this.imageGraphics, cursorX, cursorY);
			} else if (ch == ' ') {
				cursorX -= 3;
				if (cursorX < minX) {
					cursorX = minX;
				}
			} else if (ch == '\n') {
				cursorY += 11;
				cursorX = boxed ? 0 : -6;
			} else if (this.upperText[index] == 126) {
				// '~' jumps to a fixed column near the right edge.
				cursorX += 176 - cursorX - 50;
			} else {
				cursorX -= this.currentFont.getWidth()
						- this.currentFont.getFrameWidth(this.currentFont.getFrame());
				this.currentFont = this.fontSpecial;
				int yOffset = 0;
				switch (this.upperText[index]) {
				case 33:
					this.currentFont.setFrame(6);
					break;
				case 38:
					this.currentFont.setFrame(11);
					break;
				case 44:
					this.currentFont.setFrame(5);
					break;
				case 45:
					this.currentFont.setFrame(9);
					break;
				case 46:
					this.currentFont.setFrame(4);
					break;
				case 47:
					this.currentFont.setFrame(8);
					break;
				case 58:
					this.currentFont.setFrame(3);
					break;
				case 63:
					this.currentFont.setFrame(7);
					break;
				case 95:
					this.currentFont.setFrame(10);
					break;
				case 196:
				case 228:
					this.currentFont.setFrame(0);
					break;
				case 214:
				case 246:
					this.currentFont.setFrame(1);
					break;
				case 220:
				case 252:
					this.currentFont.setFrame(2);
					break;
				case 223:
					this.currentFont = this.font3;
					this.currentFont.setFrame(0);
					this.currentFont.draw(this.imageGraphics, cursorX, cursorY);
					cursorX += 6;
					yOffset = 2;
				}

				this.currentFont.draw(this.imageGraphics, cursorX, cursorY - 2 + yOffset);
			}

			cursorX += 6;
		}

	}

	/**
	 * Drops the sprite sheets, image and lines so they can be collected; draw or setText
	 * afterwards would use the cleared fields, so this should be the last call.
	 */
	public final void release() {
		this.font1 = null;
		this.font2 = null;
		this.font3 = null;
		this.fontSpecial = null;
		this.currentFont = null;
		this.fontNumbers = null;
		this.backgroundImage = null;
		this.lines = null;
	}
}
