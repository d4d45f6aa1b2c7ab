/*
 * Static drawing and UI helpers for a 240x320 screen, built on MIDP Graphics. Most routines clip
 * to one cell of a sprite sheet and then draw the whole image shifted, so only that cell shows.
 * Images are loaded lazily from a fixed path table and cached in a parallel array until released.
 * One shared WrappedTextPanel serves dialogs, messages and panels, so startDialog must run before
 * drawDialog or canAdvance. One settings byte is kept in a record store by syncSetting and read by
 * drawCenteredPopup.
 */
package unnamed;

import Engine.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GraphicsUtil
{
    /**
     * The position of each path is its cache index in images, and getImageByPath matches the exact
     * string, leading slash included.
     */
    private static String[] paths = new String[]
    {
        "/aid.png",
        "/arrow.png",
        "/backicon.png",
        "/bar.png",
        "/buyarrow.png",
        "/coverlogo.png",
        "/cover.png",
        "/covertitle.png",
        "/face.png",
        "/grid.png",
        "/ground1.png",
        "/ground2.png",
        "/head.png",
        "/hospital.png",
        "/hospitaltext.png",
        "/leftpanel.png",
        "/leveltext.png",
        "/logo1.png",
        "/logo2.png",
        "/logo.png",
        "/map.png",
        "/mapselector.png",
        "/menuicon.png",
        "/menutext.png",
        "/menutitle.png",
        "/number2.png",
        "/number.png",
        "/numfootnote.png",
        "/nurseface.png",
        "/nurse.png",
        "/nurseportrait.png",
        "/panel.png",
        "/patienthead.png",
        "/placename.png",
        "/rightpanel.png",
        "/settingicon.png",
        "/setting.png",
        "/skill.png",
        "/slot.png",
        "/successfail.png",
        "/task.png",
        "/text2.png",
        "/text4.png",
        "/textend.png",
        "/textinfo.png",
        "/textnewtask.png",
        "/uititle.png",
        "/vx.png",
        "/ward.png",
        "/touch.png",
    };

    /**
     * Runs parallel to paths; a null entry means not yet loaded, released, or failed to load.
     */
    private static Image[] images = new Image[paths.length];

    /**
     * Digit, star and hash characters pass through unchanged (for example '5' stays '5'); any
     * other code, such as an arrow key, gives -1.
     */
    public static int filterKey(int key)
    {
        if(key >= '0' && key <= '9')
            return key;

        if(key == '*' || key == '#')
            return key;

        return -1;
    }


    /**
     * The clip is left set to this rectangle, so later drawing stays clipped until something
     * resets it.
     */
    public static void fillClipRect(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
    }

    /**
     * Fills a rounded rectangle with a fixed corner arc of 3 and leaves the clip set to the box.
     */
    public static void fillRoundBox(Graphics g, int x, int y, int width, int height, int br, int bs, int color)
    {
        g.setColor(color);
        g.setClip(x - 0, y - 0, width + 0 + 0, height + 0 + 0);
        g.fillRoundRect(x, y, width, height, 3, 3);
    }

    /**
     * The panel image holds two stacked rows: state true draws row 0 and false draws row 1, with
     * anchor 0x14 (TOP|LEFT). The value is then drawn right-aligned 4 px inside the panel's right
     * edge, with the bottom of the digits at half the panel height, from a 13-cell strip.
     */
    public static void drawToggleButton(Graphics g, int x, int y, Image panel, Image slot, int slotWidth, int value, boolean state, int border)
    {
        int toggleBorder = 4;
        int panelHeight = panel.getHeight() / 2;

        drawTileSimple(g
                     , x + 0
                     , y + 0
                     , panel
                     , 2, state == false ? 1 : 0, 0x14);

        drawNumber(value
                 , x + panel.getWidth() - toggleBorder
                 , y + (panelHeight - 0) - slot.getHeight()
                 , g
                 , slot
                 , 0x0d);
    }

    /**
     * A digits value of -1 means no zero padding.
     */
    public static int drawNumber(int value, int x, int y, Graphics g, Image slot, int cols)
    {
        return drawNumberWithDigits(value, x, y, g, slot, cols, -1, -1);
    }

    /**
     * The slot strip is split into cols equal cells, and cell d shows digit d. The number is drawn
     * right-aligned so its right edge is at x, and the drawn width is returned. The digits
     * argument is a minimum count padded with zeros.
     */
    public static int drawNumberWithDigits(int value, int x, int y, Graphics g, Image slot, int cols, int digits, int start)
    {
        int n = 0;
        int i = 0;

        int tx = 0;
        int iw = 0;
        int ih = 0;

        int count = 0;
        byte[] digitList = null;

        n = value < 0 ? -value: value;

        count = 0;
        digitList = new byte[20];

        // The do-while always stores at least one digit, so zero prints as "0". Digits fill the
        // array from its end, least significant first: 407 stores 7,0,4 with count 3, and value 7
        // with digits 5 loops five times, giving 00007.
        do
        {
            digitList[digitList.length - 1 - count] = (byte)(n % 10);
            n /= 10;
            count++; digits--;
        }
        while((n != 0 || digits > 0) && count < digitList.length);

        // tx starts one cell left of x, so the least significant digit ends at x.
        iw = slot.getWidth() / cols;
        ih = slot.getHeight();
        tx = (x - iw);

        // Each digit is drawn right to left. Shifting the strip left by digit*iw lines that
        // digit's cell up with the clip. Stepping by iw-1 makes neighbouring digits overlap by one
        // pixel.
        for(i = 0; i < count; i++)
        {
            g.setClip(tx, y, iw, ih);
            g.drawImage(slot, tx - digitList[digitList.length - 1 - i] * iw, y, 0);
            tx -= iw - 1;
        }

        // The minus sign is only drawn when the strip has more than 10 cells, using the cell at
        // index 11.
        if(value < 0 && cols > 10)
        {
            g.setClip(tx, y, iw, ih);
            g.drawImage(slot, tx - iw * 11, y, 0);
            tx -= iw - 1;
        }

        g.setClip(0, 0, 240, 320);

        // Returns the covered width: with iw 8 and three digits, tx ends at x-29, so the result is
        // 29-8 = 21.
        return ((x - tx) - iw);
    }

    /**
     * An out-of-range index gives null. A failed load leaves the entry null, so the next call
     * tries again.
     */
    private static Image loadImage(int index)
    {
        if(index < 0 || index >= images.length)
            return null;

        if(images[index] == null)
        {
            try
            {
                images[index] = Image.createImage(paths[index]);
            }
            catch(Exception e)
            {
                images[index] = null;
            }
        }

        return images[index];
    }

    /**
     * Linear search by exact string equality; an unknown path gives null without loading anything.
     */
    public static Image getImageByPath(String path)
    {
        int i = 0;

        for(i = 0; i < paths.length; i++)
        {
            if(paths[i].compareTo(path) == 0)
                return loadImage(i);
        }

        return null;
    }

    /**
     * Finds the cache slot holding this same reference and clears it, so the next load creates a
     * new image. It always returns null, so callers can write img = releaseImage(img). If the
     * reference is not found, i ends at images.length and nothing changes.
     */
    public static Image releaseImage(Image img)
    {
        int i = 0;

        for(i = 0; i < images.length && images[i] != img; i++);

        if(i >= 0 && i < images.length)
            images[i] = null;

        return null;
    }

    // hintBuffer holds six bytes per piece (source x, source y, width, height, x offset, y offset),
    // followed by the step sizes of the horizontal and vertical edges at 26 and 27
    public static void drawNinePatch(Graphics g, int x, int y, int width, int height, Image patch, byte[] hintBuffer, int color)
    {
        int drawX = 0;
        int drawY = 0;
        int drawW = 0;
        int drawH = 0;
        int tx = 0;
        int edge = 0;
        int th = 0;
        int i = 0;
        int j = 0;

        // The background is filled only when the top byte of color is zero; any nonzero top byte
        // skips the fill.
        if((color & 0xff000000) == 0)
        {
            g.setClip(x, y, width, height);
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }

        edge = hintBuffer[26];

        // Pieces 4 and 5 are the top and bottom edges. Each spans from the inner side of its left
        // corner (that corner's width minus its x offset) to the right corner's x offset, for
        // example hintBuffer[10] for the top-right piece.
        for(j = 4; j <= 5; j++)
        {
            switch(j)
            {
                case 4: //PATCH_TOP
                    drawY = y;
                    tx = hintBuffer[2] - hintBuffer[4];
                    drawW = width - tx - hintBuffer[10];
                    break;
                case 5: //PATCH_BOTTOM
                    drawY = y + height - 1;
                    tx = hintBuffer[20] - hintBuffer[22];
                    drawW = width - tx - hintBuffer[16];
                    break;
            }

            drawY -= hintBuffer[j * 6 + 5];

            // The edge is tiled in edge-wide steps, and the last tile is clipped to what remains:
            // a drawW of 50 with edge 16 gives widths 16, 16, 16 and 2.
            for(i = 0; i < drawW; i += edge)
            {
                g.setClip(x + i + tx, drawY, i + edge >= drawW ? drawW - i : edge, hintBuffer[j * 6 + 3]);
                g.drawImage(patch, x + i + tx - hintBuffer[j * 6], drawY - hintBuffer[j * 6 + 1], Graphics.TOP | Graphics.LEFT);
            }
        }

        // Pieces 6 and 7 are the left and right edges. They run down from below the top corner
        // (its height minus its y offset) to the bottom corner's y offset.
        edge = hintBuffer[27];

        for(j = 6; j <= 7; j++)
        {
            switch(j)
            {
                case 6: //PATCH_LEFT
                    drawX = x;
                    tx = hintBuffer[3] - hintBuffer[5];
                    drawH = height - tx - hintBuffer[23];
                    break;
                case 7: //PATCH_RIGHT
                    drawX = x + width - 1;
                    tx = hintBuffer[9] - hintBuffer[11];
                    drawH = height - tx - hintBuffer[17];
                    break;
            }

            drawX -= hintBuffer[j * 6 + 4];

            for(i = 0; i < drawH; i += edge)
            {
                th = i + edge >= drawH ? drawH - i : edge;

                g.setClip(drawX, y + i + tx, hintBuffer[j * 6 + 2], th);
                g.drawImage(patch, drawX - hintBuffer[j * 6], y + i + tx - hintBuffer[j * 6 + 1], Graphics.TOP | Graphics.LEFT);
            }
        }

        // Corners are drawn last so they cover the ends of the edges. The right and bottom corners
        // are anchored at the box's last pixel, and their offsets pull them back inside.
        for(j = 0; j <= 3; j++)
        {
            switch(j)
            {
                case 0: //PATCH_TOPLEFT
                    drawX = x;
                    drawY = y;
                    break;
                case 1: //PATCH_TOPRIGHT
                    drawX = x + width - 1;
                    drawY = y;
                    break;
                case 2: //PATCH_BOTTOMRIGHT
                    drawX = x + width - 1;
                    drawY = y + height - 1;
                    break;
                case 3: //PATCH_BOTTOMLEFT
                    drawX = x;
                    drawY = y + height - 1;
                    break;
            }

            drawX -= hintBuffer[j * 6 + 4];
            drawY -= hintBuffer[j * 6 + 5];

            g.setClip(drawX, drawY, hintBuffer[j * 6 + 2], hintBuffer[j * 6 + 3]);
            g.drawImage(patch, drawX - hintBuffer[j * 6], drawY - hintBuffer[j * 6 + 1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * fd holds four shorts per frame (source x, y, width, height); a fid past the table returns
     * without drawing. RIGHT wins over HCENTER and BOTTOM wins over VCENTER. For example, a 30 px
     * frame with HCENTER at x 100 starts at 85.
     */
    public static void drawFrame(Graphics g, int x, int y, Image b, short[] fd, int fid, int a)
    {
        int x1 = 0;
        int y1 = 0;
        int w = 0;
        int h = 0;

        if(fid >= fd.length / 4)
            return;

        x1 = x;
        y1 = y;

        w = fd[4 * fid + 2];
        h = fd[4 * fid + 3];

        if((a & 8) != 0) //RIGHT
            x1 = x - w;
        else if((a & 1) != 0) //HCENTER
            x1 = x - w / 2;
        
        if((a & 0x20) != 0) //BOTTOM
            y1 = y - h;
        else if((a & 2) != 0) //VCENTER
            y1 = y - h / 2;

        g.setClip(x1, y1, w, h);
        g.drawImage(b,
                     x1 - fd[4 * fid + 0],
                     y1 - fd[4 * fid + 1],
                     Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The image is a cols by rows grid, and cell (u, v) is drawn. In a 64x32 image with 4 columns
     * and 2 rows, the cells are 16x16, and u=2, v=1 draws the image at x1-32, y1-16.
     */
    public static void drawTile(Graphics g, int x, int y, Image b, int cols, int rows, int u, int v, int a)
    {
        int w = 0;
        int h = 0;
        int x1 = 0;
        int y1 = 0;

        w = b.getWidth() / cols;
        h = b.getHeight() / rows;

        x1 = x;
        y1 = y;

        if((a & 8) != 0) //RIGHT
            x1 = x - w;
        else if((a & 1) != 0) //HCENTER
            x1 = x - w / 2;
        
        if((a & 0x20) != 0) //BOTTOM
            y1 = y - h;
        else if((a & 2) != 0) //VCENTER
            y1 = y - h / 2;

        g.setClip(x1, y1, w, h);
        g.drawImage(b, x1 - u * w, y1 - v * h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Single-column strip: picks row v of rows equal rows.
     */
    public static void drawTileSimple(Graphics g, int x, int y, Image b, int rows, int v, int a)
    {
        drawTile(g, x, y, b, 1, rows, 0, v, a);
    }

    /**
     * Repeats the image down the left edge from y 0 until it passes 320; the image is never
     * repeated horizontally.
     */
    public static void fillBackground(Graphics g, Image b)
    {
        int i = 0;
        
        g.setClip(0, 0, 240, 320);
        
        for(i = 0; i < 320; i += b.getHeight())
            g.drawImage(b, 0, i, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * sync true writes settingValue into the store; false reads it back. The record count comes
     * from getNextRecordID, so an unused store gives 0 and is rewritten with the default 0.
     * Deleting and recreating the store keeps the single record at ID 1, which the read path
     * fetches. Only one byte is stored. Any exception is swallowed, leaving settingValue as it
     * was.
     */
    public static void syncSetting(boolean sync)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("setting", true);
            int count = store.getNextRecordID() - 1;
            
            if(sync == true || count == 0)
            {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("setting");
                store = RecordStore.openRecordStore("setting", true);
                
                byte[] data = null;
                
                if(count == 0)
                    settingValue = 0x00;
                
                data = new byte[3];
                data[0] = settingValue;
                store.addRecord(data, 0, 1);
                store.closeRecordStore();
                
                return;
            }
            
            byte[] data = new byte[3];
            
            store.getRecord(1, data, 0);
            
            settingValue = data[0];
            
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Zero or nonzero selects which of the two button positions drawCenteredPopup uses.
     */
    public static byte settingValue = 0x00;

    /**
     * Centers the popup on the 240x320 screen. The button is centered at popup x 23 when
     * settingValue is 0, otherwise at x 103, and at popup y 75. The clip stays at the popup
     * bounds.
     */
    public static void drawCenteredPopup(Graphics g, Image popupImg, Image btnImg)
    {
        try
        {
            int i = 0;
            int x = 0;
            int y = 0;
            int iw = 0;
            int ih = 0;

            iw = popupImg.getWidth();
            ih = popupImg.getHeight();

            y = (320 - ih) / 2;
            x = (240 - iw) / 2;

            g.setClip(x, y, iw, ih);
            g.drawImage(popupImg, x, y, 0);

            g.drawImage(btnImg, x + ((settingValue == 0x00 ? 23 : 103) - btnImg.getWidth() / 2), y + (75 - btnImg.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Shared by every dialog and message helper below; each setup call replaces what it showed
     * before.
     */
    public static WrappedTextPanel textPanel = new WrappedTextPanel();

    /**
     * Draws a box at the bottom left: a header label and then one row per option, where each
     * option byte indexes gameMenuItems. The width fits the widest label plus the arrow. The
     * height is 2*2+40+20*n-2, which is 102 for three options. The box ends at y 318.
     */
    public static void drawOptionMenu(Graphics g, int frame, byte[] optionsList, Image arrow, int currentOption, int bgColor)
    {
        int i = 0;
        int width = 0;
        int height = 0;
        int textWidth = 0;

        int x = 0;
        int y = 0;

        int labelX = 0;
        int labelY = 0;

        if(optionsList == null)
            return;
        else if(optionsList.length == 0)
            return;

        textWidth = GameCanvas.font.stringWidth(TextTable.systemMenuItems[0]);

        for(i = 0; i < optionsList.length; i++)
        {
            width = GameCanvas.font.stringWidth(TextTable.gameMenuItems[optionsList[i]]);

            if(textWidth < width)
                textWidth = width;
        }

        height = 2 * 2 + 40 + 20 * optionsList.length - 2;
        width = 7 + arrow.getWidth() + 2 + textWidth + 2;

        x = 3;
        y = (320 - 0) - height - 1 - 1;

        labelX = 5 + arrow.getWidth() + 2 + 3;
        labelY = y + 5 + 3;

        g.setClip(1, y - 2, width + 4, height + 4);

        if((bgColor & 0xff000000) == 0)
        {
            g.setColor(bgColor);
            g.fillRect(3, y, width, height);
        }

        g.setColor(Theme.palette[0x24]);
        g.drawRect(2, y - 1, width + 1, height + 1);

        g.setColor(Theme.palette[0x23]);
        g.drawRoundRect(1, y - 2, width + 3, height + 3, 3, 3);

        GraphicsUtil.drawText(g, TextTable.systemMenuItems[0], labelX, labelY, Theme.palette[0x25], Graphics.TOP | Graphics.LEFT);

        // Rows start 26 px below the header, and each row is 20 px tall. The arrow is centered 9
        // px down the row of currentOption.
        labelY += 20 + 5 + 1;

        for(i = 0; i < optionsList.length; i++)
        {
            GraphicsUtil.drawText(g, TextTable.gameMenuItems[optionsList[i]], labelX, labelY, Theme.palette[0x26], Graphics.TOP | Graphics.LEFT);

            if(i == currentOption)
                GraphicsUtil.drawTileSimple(g, x + 5, labelY + 9, arrow, 1, 0, Graphics.VCENTER | Graphics.LEFT);

            labelY += 20;
        }
    }

    /**
     * Resets the clip to the full screen first, so text is not cut by an earlier cell clip.
     */
    public static void drawText(Graphics g, String text, int x, int y, int color, int pos)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.setFont(GameCanvas.font);

        // drawString does not take VCENTER, so shift up by half a line and anchor at the top
        if((pos & Graphics.VCENTER) != 0)
        {
            y -= 9;
            pos = (pos & ~Graphics.VCENTER) | Graphics.TOP;
        }

        g.drawString(text, x, y, pos);
    }

    /**
     * The result is never below 16, even for an empty array.
     */
    public static int maxStringWidth(String[] param)
    {
        int larger = 0;
        int i = 0;
        int width = 0;

        larger = 16;

        for(i = 0; i < param.length; i++)
        {
            width = GameCanvas.font.stringWidth(param[i]);

            if(larger < width)
                larger = width;
        }

        return larger;
    }

    /**
     * Returns a value in [left, right) when right > left, and left when they are equal.
     */
    public static int randomRange(int left, int right)
    {
        return randomBelow(right - left) + left;
    }

    /**
     * nextInt() % max can be negative, so max is added back: -7 % 5 = -2 becomes 3. A max of 0
     * returns 0.
     */
    public static int randomBelow(int max)
    {
        if(max == 0)
            return 0;

        int value = 0;

        value = GameCanvas.random.nextInt() % max;

        if(value < 0)
            value += max;

        return value;
    }

    /**
     * Only keys 1, 6 and 8 act; any other key returns true. The panel gets the key first, and if
     * it does not handle it, the dialog steps on. That step returns false once no further line is
     * shown.
     */
    public static boolean canAdvance(int key)
    {
        switch(key)
        {
            case 1:
            case 6:
            case 8:
                if(textPanel.handleKey(key) == false)
                    return advanceDialog();
                
                break;
        }
        
        return true;
    }



    /**
     * Each row holds the avatar frame number as text in [0] and the spoken text in [1]; an empty
     * [0] stops the dialog. dialogIndex is the row shown, and -1 before the first.
     */
    private static String[][] dialogLines = null;
    private static int dialogIndex;

    /**
     * A null lines array returns early and keeps any earlier dialog. The panel avatar height is
     * nurseAni's height divided by 7 frames. The first line is shown at once.
     */
    public static void startDialog(String[][] lines, int first, int last, int index, int delta, Image nurseAni, int avatarBorder)
    {
        if(lines == null)
            return;

        GraphicsUtil.dialogLines = lines;
        GraphicsUtil.dialogIndex = -1;

        GraphicsUtil.textPanel.setup(0, 0, 
                                      224, 240, 
                                      96, 
                                      nurseAni.getWidth(), nurseAni.getHeight() / 7,
                                      0);

        advanceDialog();
    }

    /**
     * Parses the current row's first field as the avatar frame, so a line must be shown first and
     * that field must be numeric.
     */
    public static void drawDialog(Graphics g, Image lb, byte[] ef, Image nurseAni, int nurseAniFrame)
    {
        GraphicsUtil.textPanel.paintFull(g, 
                                          Theme.palette[0x1e], 
                                          Theme.palette[0x1d], 
                                          lb, 
                                          ef, 
                                          nurseAni, 
                                          7, 
                                          Integer.parseInt(dialogLines[dialogIndex][0]));
    }

    /**
     * The panel is cleared before any check, so reaching the end leaves it empty. The last row, or
     * a row with an empty first field, returns false.
     */
    private static boolean advanceDialog()
    {
        if(dialogLines == null)
            return false;

        GraphicsUtil.textPanel.clear();

        if(dialogIndex >= dialogLines.length - 1)
            return false;

        dialogIndex++;

        if(dialogLines[dialogIndex][0].length() == 0)
            return false;

        GraphicsUtil.textPanel.appendText(dialogLines[dialogIndex][1]);

        return true;
    }

    /**
     * The panel is laid out for screenWidth by 320 and then centered on the screen middle,
     * 120,160.
     */
    public static void showMessage(String message, int screenWidth)
    {
        GraphicsUtil.textPanel.setup(1, 0, 0, 
                                      screenWidth, 320, 
                                      0, 
                                      0, 0);

        GraphicsUtil.textPanel.appendText(message);
        GraphicsUtil.textPanel.setPadding(2 * 2, 1 * 4);
        GraphicsUtil.textPanel.update(Graphics.VCENTER, 0);
        GraphicsUtil.textPanel.centerAt(120, 160);
    }

    public static void showDefaultMessage(String message)
    {
        showMessage(message, 240);
    }

    /**
     * Paints the panel with its background image and layout bytes, with no avatar.
     */
    public static void drawPanel(Graphics g, int textColor, int fillColor, Image panel, byte[] layout)
    {
        GraphicsUtil.textPanel.paintFull(g, textColor, fillColor, panel, layout, null, 0, 0);
    }

    public static void drawOverlay(Graphics g, int textColor, int fillColor)
    {
        GraphicsUtil.textPanel.paint(g, textColor, fillColor);
    }

    /**
     * The text is laid out in the given box and then centered on that box's midpoint. scrollSpeed
     * and vAlign become the two setPadding arguments, and constFillMode is the first update
     * argument.
     */
    public static void showPanel(String text,
                                 int screenX, int screenY,
                                 int panelWidth, int panelHeight,
                                 int constFillMode,
                                 int scrollSpeed, int vAlign)
    {
        GraphicsUtil.textPanel.setup(0, screenX, screenY,
                                      panelWidth, panelHeight,
                                      0,
                                      0, 0);
        GraphicsUtil.textPanel.appendText(text);
        GraphicsUtil.textPanel.setPadding(scrollSpeed, vAlign);
        GraphicsUtil.textPanel.update(constFillMode, 0);
        GraphicsUtil.textPanel.centerAt(screenX + panelWidth / 2,
                                         screenY + panelHeight / 2);
    }

    /**
     * Multiplies by 1.5 and truncates toward zero. The long cast keeps v*15 from overflowing int:
     * 7 gives 10, and -7 gives -10.
     */
    public static int scale150(int v)
    {
        return (int)((long)v * 15 / 10);
    }
}
