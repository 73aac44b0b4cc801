/*
 * Builds, animates, updates and draws the framed panels of a 128 by 128 pixel menu interface:
 * lists, item and shop grids, magic and skill grids, gold and status readouts, portrait text boxes
 * and centred message dialogs. The constructor fixes a panel's size and layout by kind, and open
 * and startOpen set its start and target positions and register it in the shared game.dialogs.
 * Each call to update reads keys, advances the slide or fade animation and sets dirty, while paint
 * redraws only when dirty is set. Grid, shop, magic and skill panels own a detail panel in subMenu
 * that they open, refill and close along with themselves. Closing either removes a panel at once
 * or slides it until it leaves the screen, and back or a timed-out dialog reopens the parent panel
 * through startOpen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * kind selects the branch taken in the constructor, startOpen, close, update and paint.
 */
public class MenuPanel {
    /**
     * Kind codes stored in kind; showMessage builds KIND_DIALOG panels and createTextPanel builds
     * KIND_TEXT ones.
     */
    public static final byte KIND_MAGIC    = 7;
    public static final byte KIND_LIST    = 0;
    public static final byte KIND_ITEM   = 1;
    public static final byte KIND_GRID     = 2;
    public static final byte KIND_GOLD  = 3;
    public static final byte KIND_PLAYER = 4;
    public static final byte KIND_SHOP = 5;
    public static final byte KIND_TEXT = 6;
    public static final byte KIND_ITEM_GRID = 8;
    public static final byte KIND_DIALOG = 9;
    public static final byte KIND_SKILL = 10;

    /**
     * Values for variant. In a KIND_TEXT panel 0 draws frame 0 of the player portrait, another
     * value n draws npcSprite frame n - 1, and -1 draws no portrait; in a KIND_ITEM panel
     * VARIANT_NPC_ALT2 shows the full price instead of half.
     */
    public static final byte VARIANT_PLAYER_SELF = 0;
    public static final byte VARIANT_NPC_ALT2 = 2;

    /**
     * Life cycle: startOpen sets OPENING, update moves to ACTIVE when the animation ends, close
     * sets CLOSING or DEAD, and the closing slide ends in DEAD once the panel is off screen. Kind
     * content is drawn and kind keys are handled only while ACTIVE.
     */
    static final byte STATE_OPENING = 0;
    static final byte STATE_CLOSING = 1;
    static final byte STATE_ACTIVE = 2;
    static final byte STATE_DEAD = 3;

    /**
     * Animation modes passed to open. The four slide values equal ALIGN_TOP, ALIGN_BOTTOM,
     * ALIGN_LEFT and ALIGN_RIGHT, which lets createTextPanel hand one byte to both uses.
     */
    public static final byte ANIM_FADE = 0;
    public static final byte ANIM_SLIDE_DOWN = 1;
    public static final byte ANIM_SLIDE_UP = 2;
    public static final byte ANIM_SLIDE_LEFT = 4;
    public static final byte ANIM_SLIDE_RIGHT = 8;

    // A set flag means the frame edge on that side is not drawn
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_BOTTOM = 2;
    public static final int ALIGN_LEFT = 4;
    public static final int ALIGN_RIGHT = 8;

    /**
     * Passed as anchor to open to treat the given point as the panel centre; any other value
     * treats it as the top-left corner.
     */
    public static final int ANCHOR_CENTER = 16;

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /**
     * Shared game screen that every panel reads sprites, keys and state from; it has to be set
     * before the first constructor call, since the constructor reads game.pointerSprite.
     */
    public static GameScreen game;
    /**
     * Detail panel owned by grid, shop, magic, item-grid and skill panels; startOpen opens it,
     * update refills it and close closes it.
     */
    public MenuPanel subMenu;
    private byte kind;
    /**
     * A panel starts dead; open puts it into STATE_OPENING and onto game.dialogs.
     */
    public byte state = STATE_DEAD;
    /**
     * Portrait or price choice; see VARIANT_PLAYER_SELF.
     */
    private byte variant;
    /**
     * Default slide-in from the right; open always overwrites it.
     */
    private byte animMode = ANIM_SLIDE_RIGHT;
    /**
     * Fade progress from 0 to 3; paint scales the outline by animStep / 3 and update turns the
     * panel ACTIVE when it reaches 3.
     */
    private int animStep;
    /**
     * paint returns at once unless this is set and clears it afterwards, so every change that
     * should show on screen sets it.
     */
    public boolean dirty = false;
    /**
     * Slide easing: startOpen sets step to two ninths of the distance and remain to three steps;
     * each update first lowers remain by step and then moves cur by remain, so the moves shrink
     * from 2 steps to 1 to 0.
     */
    private int remainX;
    private int remainY;
    /**
     * Current top-left corner on screen; the frame is drawn here.
     */
    private int curX;
    private int curY;
    /**
     * Resting top-left corner when ACTIVE; the left and right slide modes overwrite the x given to
     * open.
     */
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    /**
     * Item records shown by grid panels, where a null slot is an empty cell. Magic and skill
     * panels set their detail panel's copy to null in startOpen, which switches its paint to plain
     * lines.
     */
    public byte[][] items;
    /**
     * Reopened through startOpen when this panel is left with back or a timed dialog runs out.
     */
    public MenuPanel parent;
    /**
     * Text rows. Lists and dialogs index it by row, and item detail panels skip row 0 when they
     * draw an item icon and name instead.
     */
    public String[] lines;
    /**
     * Wrapped title rows of a dialog, drawn above a separator line and never scrolled.
     */
    private String[] titleLines;
    private static final Font font;
    /**
     * Index of the first row shown.
     */
    public short scrollTop;
    /**
     * Row pitch in pixels: font height plus the gap.
     */
    private int rowHeight;
    /**
     * Width the text of a text panel is wrapped to; paint uses it to place the page arrow at the
     * end of the text column.
     */
    private int textWidth;
    /**
     * Pixel offset of a dialog's rows during a one-row scroll; update moves it 2 pixels per call
     * toward 0.
     */
    private int scrollOffset;
    /**
     * Grid shape; the up and down keys move the selection by cols.
     */
    private int cols = 1;
    private int rows;
    private int width;
    private int height;
    /**
     * Height left for rows in item and player panels after the status area, the borders and the
     * arrow sprite.
     */
    private int listHeight;
    /**
     * Spacing in pixels, also the left x of grid columns; the constructor, setItems and layoutRows
     * recompute it.
     */
    private int gap;
    /**
     * How many rows fit; scrolling keeps selected between scrollTop and scrollTop + visibleCount -
     * 1.
     */
    private int visibleCount;
    /**
     * Toggles between 0 and 2 every 150 ms of game time so that pointers and arrows bob.
     */
    private int bobOffset;
    private long lastBlinkTime;
    public int itemCount;
    /**
     * Reused number: the constructor sets it to 56 for item panels and to 5 for player panels,
     * while a shop panel shows a note for the values 2, 3 and 4 as long as messageTimer is above
     * 0.
     */
    public int status;
    /**
     * Set bits leave off the frame edge and its 4 pixel inset on that side; see ALIGN_TOP.
     */
    private int alignFlags;
    /**
     * Index of the highlighted entry; player panels start it at game.player.kind.
     */
    public int selected;
    /**
     * Dialogs: milliseconds left, lowered by 50 per update, and the dialog closes at 0 or below;
     * -1 waits for a key. Shop panels: paints left to show the note chosen by status.
     */
    public int messageTimer;
    /**
     * Each flag draws its soft-key icon while ACTIVE and enables a key: the left flag enables
     * confirm (keys 16 and 1024), and the right flag enables back (key 2048).
     */
    private boolean showRightArrow = false;
    private boolean showLeftArrow = false;
    /**
     * Vertical gap between grid rows.
     */
    private int rowSpacing;
    /**
     * Width of the pointer sprite, reserved to the left of list text.
     */
    private int cursorWidth;
    /**
     * Set by callers on a dialog; 3 runs game.resetSave and 4 runs game.returnToMenu when the
     * dialog is confirmed, and back clears it first.
     */
    public int menuId = 0;

    static {
        // Every panel shares the bold font for measuring and drawing.
        font = GameScreen.BOLD_FONT;
    }

    /**
     * Sets size and layout for the kind and leaves the panel DEAD with dirty set; nothing shows
     * until open is called. List and dialog panels leave here with zero size, and setItems and
     * showMessage size them.
     */
    public MenuPanel(byte panelKind, int flags) {
        kind = panelKind;
        alignFlags = flags;
        cursorWidth = game.pointerSprite.width;
        if (panelKind == KIND_LIST) {
            showRightArrow = true;
            showLeftArrow = true;
        } else if (panelKind == KIND_ITEM) {
            height = 116;
            status = 56;
            width = 56;
            // Rows go in the space below the status area, minus the top and bottom borders and one
            // arrow; gap then spreads the rows evenly as (space - rows * font height) / (rows +
            // 1).
            listHeight = height - status - 8 - 4 - game.arrowActor.getFrameHeight();
            visibleCount = (listHeight - 2) / (font.getHeight() + 2);
            gap = (listHeight - visibleCount * font.getHeight()) / (visibleCount + 1);
        } else if (panelKind == KIND_GRID) {
            showRightArrow = true;
            showLeftArrow = true;
            items = GameScreen.items;
            itemCount = game.countItems(items);
            width = 72;
            height = 128;
            cols = 1;
            // With height 128, rows = 118 / 18 = 6. The gap from the width formula is then
            // replaced by a fixed 8.
            rows = (height - 8 - 2) / 18;
            gap = (width - 4 - (cols * 16)) / (cols + 1);
            gap = 8;
            // For these sizes the test gives (6 + 8) * 16 + 8 = 232 > 124, so rowSpacing = (120 -
            // 6 * 16) / 7 = 3.
            if ((rows + gap) * 16 + gap > height - 4) {
                rowSpacing = (height - 8 - 16 * rows) / (rows + 1);
            } else {
                rowSpacing = gap;
            }
            // The detail panel has ALIGN_RIGHT set, so its right frame edge is left off. It is 56
            // wide, and together with this 72-wide grid it fills the 128 pixel width.
            MenuPanel sub = new MenuPanel(KIND_ITEM, 8);
            sub.setItems(items);
            subMenu = sub;

        } else if (panelKind == KIND_GOLD) {
            width = 56;
            height = 12;
        } else if (panelKind == KIND_PLAYER) {
            height = 128;
            showLeftArrow = true;
            showRightArrow = true;
            status = 5;
            selected = game.player.kind;
            width = 128;
            listHeight = height - status - 8 - 4 - game.arrowActor.getFrameHeight();
            // Player rows use a 10 pixel minimum step, where the item panel uses 2.
            visibleCount = (listHeight - 2) / (font.getHeight() + 10);
            gap = (listHeight - visibleCount * font.getHeight()) / (visibleCount + 1);
            lines = game.getStatusLines(game.player);


        } else if (panelKind == KIND_SHOP) {
            showRightArrow = true;
            showLeftArrow = true;
            // shopType 1 sells the starter item set, and any other value sells the shop set.
            if (GameScreen.shopType == 1) {
                items = GameScreen.starterItems;
            } else {
                items = GameScreen.shopItems;
            }
            itemCount = game.countItems(items);
            width = 72;
            height = 128;
            cols = 1;
            rows = (height - 8 - 2) / 18;
            gap = (width - 4 - (cols * 16)) / (cols + 1);
            gap = 8;
            if ((rows + gap) * 16 + gap > height - 4) {
                rowSpacing = (height - 8 - 16 * rows) / (rows + 1);
            } else {
                rowSpacing = gap;
            }
            MenuPanel sub = new MenuPanel(KIND_ITEM, 8);
            sub.setItems(items);
            // The shop's detail panel shows full prices; other detail panels show half.
            sub.variant = VARIANT_NPC_ALT2;
            subMenu = sub;
        } else if (panelKind == KIND_TEXT) {
            // A text panel is one portrait tall plus 8. Its content height starts 4 under that and
            // loses 4 more unless flags is exactly ALIGN_BOTTOM.
            height = game.actorTypes[0].getFrameHeight() + 8;
            width = 128;
            int contentHeight = height - 4;
            if (flags != 2) {
                contentHeight -= 4;
            }
            // Fits rows of font height into contentHeight with a 1 pixel minimum gap.
            layoutRows(this, font.getHeight(), contentHeight, 1);
        } else if (panelKind == KIND_MAGIC) {
            showRightArrow = true;
            showLeftArrow = true;
            // One entry per magic level, and cols 2 makes a two-column grid.
            itemCount = game.magicLevels.length;
            width = 60;
            height = 128;
            cols = 2;
            rows = (height - 8 - 2) / 18;
            gap = (width - 4 - (cols * 16)) / (cols + 1);
            gap = 8;
            if ((rows + gap) * 16 + gap > height - 4) {
                rowSpacing = (height - 8 - 16 * rows) / (rows + 1);
            } else {
                rowSpacing = gap;
            }
            MenuPanel sub = new MenuPanel(KIND_ITEM, 8);
            // Initial detail text for entry 0: name, level, stats[7] (the points that level-ups in
            // update spend) and description. update rebuilds it for the selected entry.
            sub.lines = new String[]{GameScreen.MAGIC_NAMES[0], "等级 " + game.magicLevels[0], "剩余点数:" + game.stats[7], GameScreen.MAGIC_DESCRIPTIONS[0]};
            subMenu = sub;


        } else if (panelKind == KIND_ITEM_GRID) {
            showRightArrow = true;
            showLeftArrow = true;
            items = GameScreen.items;
            itemCount = game.countItems(items);
            width = 72;
            height = 128;
            cols = 1;
            rows = (height - 8 - 2) / 18;
            gap = (width - 4 - (cols * 16)) / (cols + 1);
            gap = 8;
            if ((rows + gap) * 16 + gap > height - 4) {
                rowSpacing = (height - 8 - 16 * rows) / (rows + 1);
            } else {
                rowSpacing = gap;
            }
            MenuPanel sub = new MenuPanel(KIND_ITEM, 8);
            sub.setItems(items);
            subMenu = sub;
        } else if (panelKind == KIND_SKILL) {
            showRightArrow = true;
            showLeftArrow = true;
            itemCount = game.skillLevels.length;
            width = 60;
            height = 128;
            cols = 1;
            rows = (height - 8 - 2) / 18;
            // Skill panels use a fixed gap of 18 as the x of the single column; rowSpacing still
            // comes out at 3.
            gap = 18;
            if ((rows + gap) * 16 + gap > height - 4) {
                rowSpacing = (height - 8 - 16 * rows) / (rows + 1);
            } else {
                rowSpacing = gap;
            }
            MenuPanel sub = new MenuPanel(KIND_ITEM, 8);
            // selected is still 0 here, so this is entry 0's description.
            sub.lines = new String[]{GameScreen.SKILL_NAMES[0], "等级 " + game.skillLevels[0], "剩余点数:" + game.stats[7], GameScreen.SKILL_DESCRIPTIONS[selected]};
            subMenu = sub;


        }

        // Makes the first paint after open draw.
        dirty = true;
    }

    /**
     * Sizes a list panel to its strings. Width is the widest string plus 5 gaps and the cursor,
     * plus 4 and another cursor width without ALIGN_RIGHT, plus 4 without ALIGN_LEFT, capped at
     * 128. All rows show unless the height would pass 128; then layoutRows shrinks visibleCount so
     * the list scrolls.
     */
    public void setItems(String[] items) {
        lines = items;
        itemCount = lines.length;
        visibleCount = itemCount;
        width = 0;
        height = 0;
        gap = 4;
        rowHeight = font.getHeight() + gap;
        int maxWidth = 0;

        for (int i = 0; i < lines.length; i++) {
            int w = font.stringWidth(lines[i]);
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        width = maxWidth + gap * 5 + cursorWidth;
        if ((alignFlags & ALIGN_RIGHT) == 0) {
            width += 4 + cursorWidth;
        }
        if ((alignFlags & ALIGN_LEFT) == 0) {
            width += 4;
        }

        if (width > 128) {
            width = 128;
        }
        // Example with font height 12: rowHeight is 16, so 8 lines need 16 * 8 + 4 + 8 = 140. That
        // is capped to 128, and layoutRows(12, 120, 4) gives visibleCount 116 / 16 = 7, gap (120 -
        // 84) / 8 = 4 and rowHeight 16.
        height = rowHeight * lines.length + gap + 8;
        if (height > 128) {
            height = 128;
            layoutRows(this, font.getHeight(), height - 8, gap);


        }
    }

    /**
     * Fits as many rows as possible into totalHeight with at least rowGap between them, then
     * spreads the leftover evenly over visibleCount + 1 gaps. Example: rowHeight 12, totalHeight
     * 116 and rowGap 1 give visibleCount 115 / 13 = 8, gap (116 - 96) / 9 = 2 and a row pitch of
     * 14.
     */
    private static void layoutRows(MenuPanel panel, int rowHeight, int totalHeight, int rowGap) {
        panel.visibleCount = (totalHeight - rowGap) / (rowHeight + rowGap);
        panel.gap = (totalHeight - panel.visibleCount * rowHeight) / (panel.visibleCount + 1);
        panel.rowHeight = rowHeight + panel.gap;
    }

    /**
     * Container kinds close their detail panel and game.hudPanel with a slide and drop the magic
     * and skill sprites. A true argument, or a player or dialog panel, dies at once and leaves
     * game.dialogs. false starts the closing slide from the resting position, and update continues
     * it until the panel is off screen.
     */
    public void close(boolean animated) throws Exception {
        if (kind == KIND_GRID || kind == KIND_SHOP || kind == KIND_MAGIC || kind == KIND_ITEM_GRID || kind == KIND_SKILL) {
            subMenu.close(false);
            game.hudPanel.close(false);
            game.magicSprite = null;
            game.skillSprite = null;
        }
        if ((kind == KIND_PLAYER || kind == KIND_DIALOG) || animated) {
            if (kind == KIND_DIALOG) {
                game.currentDialog = null;
            }
            state = STATE_DEAD;
            game.dialogs.removeElement(this);
        } else {
            // Resetting remain to 0 makes the first closing step in update move by -step, so the
            // panel speeds back the way it slid in: for a right slide with step -16 it moves by
            // +16, then +32, then +48 pixels.
            state = STATE_CLOSING;
            curY = targetY;
            curX = targetX;
            remainX = 0;
            remainY = 0;
        }
    }

    /**
     * Builds a bottom text box and opens it at once. alignment serves both as the frame flags and
     * as the animation mode, so ALIGN_LEFT (4) slides the box in from the left and puts the
     * portrait on the left. variant -1 wraps the text to width - 20; other variants also reserve
     * the portrait width plus 16.
     */
    public static MenuPanel createTextPanel(String text, byte variant, byte alignment) {
        MenuPanel panel = new MenuPanel(KIND_TEXT, alignment);
        panel.variant = variant;

        if (variant == -1) {
            panel.textWidth = panel.width - 20;
            panel.lines = GameScreen.wrapText(text, panel.textWidth, font);
        } else {
            panel.textWidth = panel.width - game.actorTypes[0].getFrameWidth() - 4 - 12;
            panel.lines = GameScreen.wrapText(text, panel.textWidth, font);
        }
        panel.open(alignment, 0, 0, null, 0);
        return panel;
    }

    /**
     * Draws only when dirty and not DEAD. A fading panel draws just a growing outline. Otherwise
     * the frame is drawn at cur, the origin moves to the inner area, kind content is drawn only
     * while ACTIVE, and the soft-key icons go in the bottom screen corners.
     */
    public void paint(Graphics g) {
        if (state == STATE_DEAD || !dirty) {
            return;
        }
        dirty = false;
        int contentWidth = 0;
        int contentHeight = 0;
        if (animMode == ANIM_FADE && (state == STATE_OPENING || state == STATE_CLOSING)) {
            // Fade outline at animStep / 3 of the size, centred on the target. With width 90 and
            // animStep 1 the rectangle is 30 wide and starts 30 pixels in.
            g.setColor(0x00FFFFFF);
            g.drawRect(targetX + (this.width - this.width * animStep / 3) / 2,
                    targetY + (this.height - this.height * animStep / 3) / 2,
                    this.width * animStep / 3, this.height * animStep / 3);
            return;
        } 
        drawFrame(g, this.curX, this.curY, this.width, this.height, alignFlags);
       
        int innerWidth = this.width;
        int innerHeight = this.height;
        int innerX = curX;
        int innerY = curY;
        // Each side with a drawn edge loses a 4 pixel border; content coordinates below are
        // relative to this inner corner after translate.
        if ((alignFlags & ALIGN_TOP) == 0) {
            innerHeight -= 4;
            innerY += 4;
        }
        if ((alignFlags & ALIGN_BOTTOM) == 0) {
            innerHeight -= 4;
        }
        if ((alignFlags & ALIGN_LEFT) == 0) {
            innerX += 4;
            innerWidth -= 4;
        }
        if ((alignFlags & ALIGN_RIGHT) == 0) {
            innerWidth -= 4;
        }
        // drawFrame left the clip on the panel, so content may reach the whole screen again.
        g.setClip(0, 0,  128,  128);
        g.translate(innerX, innerY);
        g.setFont(font);
        if (state == STATE_ACTIVE) {
            switch (kind) {
                case KIND_LIST:
                    if (state == STATE_ACTIVE) {
                        g.setColor(0xFF000000);
                        contentWidth = cursorWidth + gap * 3;
                        contentHeight = gap;
                        // Reads lines up to scrollTop + visibleCount - 1 with no length check, so
                        // it relies on update keeping scrollTop within 0 to lines.length -
                        // visibleCount.
                        for (int i = this.scrollTop; i < this.scrollTop + visibleCount; i++) {
                            g.drawString(lines[i], contentWidth, contentHeight, TOP_LEFT);
                            contentHeight += rowHeight;
                        }
                        game.pointerSprite.draw(g, bobOffset + gap, (selected - this.scrollTop) * rowHeight + gap);

                        // Widens the clip to the whole panel, since the origin sits 4 pixels
                        // inside, so arrows can overlap the border.
                        g.setClip(-4, -4, this.width, this.height);
                         // Up arrow above the first row when rows are hidden above, and down arrow
                         // at y 115 when rows are hidden below; both move toward the rows when
                         // bobOffset is 2.
                         if (scrollTop > 0) {
                            game.arrowActor.setFrame(0);
                            contentWidth = (innerWidth - game.arrowActor.getFrameWidth()) / 2;
                            game.arrowActor.paint(g, contentWidth, 2 + bobOffset - game.arrowActor.getFrameHeight());
                        }
                        if (this.scrollTop + visibleCount < lines.length) {
                            game.arrowActor.setFrame(1);
                            contentWidth = (innerWidth - game.arrowActor.getFrameWidth()) / 2;
                            game.arrowActor.paint(g, contentWidth, 115 - bobOffset);
                        }
                    }

                    break;
                case KIND_ITEM:

                    contentWidth = 2;
                    contentHeight = 2;
                    // items is null in magic and skill detail panels because startOpen sets it so;
                    // then every line is plain text, the first at y 20.
                    if (items != null) {
                        byte[] item = items[selected];
                        if (item != null && lines != null) {


                            // Icon first, then the price beside it, then the name and the lines
                            // from row 1 on, each 18 pixels lower; row 0 of lines is not drawn.
                            game.itemActor.setFrame(GameScreen.getItemIcon(item));
                            game.itemActor.paint(g, contentWidth, contentHeight);
                            int value;
                            // Full price in the shop's detail panel and half price elsewhere, by
                            // integer division, so 15 shows as 7.
                            if (variant == VARIANT_NPC_ALT2) {
                                value = GameScreen.getItemPrice(item);
                            } else {
                                value = GameScreen.getItemPrice(item) / 2;
                            }

                            GameScreen.drawText(g, "" + value, contentWidth + 16, contentHeight + 4, 2 | 4);
                            contentHeight += 18;

                            GameScreen.drawText(g, GameScreen.getItemName(item), contentWidth, contentHeight, 4);
                            for (int i = 1; i < lines.length; i++) {
                                contentHeight += 18;
                                GameScreen.drawText(g, lines[i], contentWidth, contentHeight, 1 | 2);
                            }


                        }
                    } else {
                        for (int i = 0; i < lines.length; i++) {
                            contentHeight += 18;

                            GameScreen.drawText(g, lines[i], contentWidth, contentHeight, 1 | 2);
                        }
                    }
                    break;
                case KIND_GOLD: {
                    game.goldSprite.draw(g, 2, 2);
                    String text = "" + game.money;
                    // Right-aligns the money so the text ends 2 pixels before the inner right
                    // edge.
                    GameScreen.drawText(g, text, innerWidth - 2 - GameScreen.textWidth((byte) 0, text), 2, 0);
                    break;
                }
                case KIND_GRID: {
                    // Cells are filled row by row from slot 0; the pointer is drawn on the
                    // selected cell even when that slot is null.
                    int startX = gap;
                    int startY = this.rowSpacing;
                    int itemIndex = 0;
                    for (int row = 0; row < rows && itemIndex < items.length; row++) {
                        for (int col = 0; col < cols && itemIndex < items.length; col++, itemIndex++) {
                            if (items[itemIndex] != null) {
                                GameScreen.drawText(g, GameScreen.getItemName(items[itemIndex]), startX, startY, 4);
                                // Byte 3 of an item record is drawn as a number beside the name
                                // when it is above 1.
                                if (items[itemIndex][3] > 1) {
                                    GameScreen.drawText(g, String.valueOf(items[itemIndex][3]), startX + 42, startY, 0);
                                }

                            }
                            if (itemIndex == selected) {
                                game.pointerSprite.draw(g, startX - game.pointerSprite.width + bobOffset, startY);
                            }
                        }
                        startX = gap;
                        startY += rowSpacing + 16;

                    }
                    break;

                }

                case KIND_PLAYER: {

                    contentWidth = 6;
                    contentHeight = 20;
                    g.setColor(0);
                    g.drawString("孙悟空", contentWidth, contentHeight, TOP_LEFT);

                    contentHeight += 16;
                    game.actorTypes[0].paint(g, contentWidth + 6, contentHeight);
                    contentHeight += 35;
                    g.drawString("等级", contentWidth + 6, contentHeight, TOP_LEFT);
                    contentHeight += 20;
                    g.drawString("" + game.player.level, contentWidth + 26, contentHeight, TOP_LEFT);

                    // A vertical rule at x 48 separates the portrait column from the status rows
                    // at x 60.
                    g.setColor(0x663300);
                    g.drawLine(48, 16, 48, 16 + 92);
                    g.setColor(0);
                    contentHeight = 15;
                    // Also stops at lines.length, so a short status list needs no padding.
                    for (int row = scrollTop; row < scrollTop + this.visibleCount && row < lines.length; row++) {
                        GameScreen.drawText(g, lines[row], 60, contentHeight, 4);
                        contentHeight += font.getHeight() + gap;
                    }

                    if (scrollTop != 0) {
                        game.arrowActor.setFrame(0);
                        game.arrowActor.paint(g, 80, 2 - bobOffset);
                    }

                    if (scrollTop + visibleCount < lines.length) {
                        game.arrowActor.setFrame(1);
                        game.arrowActor.paint(g, 80, 115 + bobOffset);
                    }
                    break;
                }

                case KIND_SHOP: {

                    int startX = gap;
                    int startY = this.rowSpacing;
                    g.setColor(0);
                    // A header row names the shop type, and the items start one 16 pixel row
                    // lower.
                    if (GameScreen.shopType == 1) {
                        g.drawString("药店", startX, startY, TOP_LEFT);
                    } else {
                        g.drawString("武器店", startX, startY, TOP_LEFT);
                    }
                    startY += 16;
                    int itemIndex = 0;

                    // One item per row, so itemIndex advances with row.
                    for (int row = 0; row < rows && itemIndex < items.length; row++, itemIndex++) {

                        if (items[itemIndex] != null) {
                            GameScreen.drawText(g, GameScreen.getItemName(items[itemIndex]), startX, startY, 4);
                            if (items[itemIndex][3] > 1) {
                                GameScreen.drawText(g, String.valueOf(items[itemIndex][3]), startX + 42, startY, 0);
                            }

                        }
                        if (itemIndex == selected) {
                            game.pointerSprite.draw(g, startX - game.pointerSprite.width + bobOffset, startY);
                            // The note stays for messageTimer repaints, since each drawn frame
                            // lowers it by 1.
                            if (messageTimer > 0) {
                                g.setColor(0xff0000);
                                if (status == 2) {
                                    g.drawString("已购", startX + 42 + bobOffset, startY, TOP_LEFT);
                                } else if (status == 3) {
                                    g.drawString("已满", startX + 42 + bobOffset, startY, TOP_LEFT);
                                } else if (status == 4) {
                                    g.drawString("没钱", startX + 42 + bobOffset, startY, TOP_LEFT);
                                }
                                messageTimer--;
                            } else {
                                messageTimer = 0;
                            }

                        }

                        startX = gap;
                        startY += rowSpacing + 16;
                    }
                    break;
                }
                case KIND_TEXT:
                    g.setFont(font);
                    contentHeight = gap;
                    contentWidth = 4;
                    // Text starts after the portrait only when the flags are exactly ALIGN_LEFT;
                    // any other flags start it at x 8.
                    if (this.alignFlags == ALIGN_LEFT) {
                        contentWidth += game.actorTypes[0].getFrameWidth();
                    } else {
                        contentWidth += 4;
                    }
                    g.setColor(0);
                    for (int row = scrollTop; row < scrollTop + this.visibleCount && row < lines.length; row++) {

                        g.drawString(lines[row], contentWidth, contentHeight, TOP_LEFT);
                        contentHeight += rowHeight;
                    }

                    // The portrait is drawn only for flags that are exactly ALIGN_LEFT or
                    // ALIGN_RIGHT, 9 pixels above the inner top and so over the frame's top edge.
                    if (this.variant != -1) {
                        Actor actor;
                        if (this.variant == VARIANT_PLAYER_SELF) {
                            game.actorTypes[0].setFrame(this.variant);
                            actor = game.actorTypes[0];
                        } else {
                            game.npcSprite.setFrame(this.variant - 1);
                            actor = game.npcSprite;
                        }

                        if (this.alignFlags == ALIGN_LEFT) {
                            actor.paint(g, 0, -9);
                        } else if (this.alignFlags == ALIGN_RIGHT) {
                            actor.paint(g, width - 4 - actor.getFrameWidth(), -9);
                        }
                    }
                    // A bobbing down arrow is drawn at the end of the text column on every page,
                    // the last one included.
                    game.arrowActor.setFrame(1);
                    game.arrowActor.paint(g, contentWidth + textWidth - game.arrowActor.getFrameWidth(),
                            this.height - 4 - game.arrowActor.getFrameHeight() + bobOffset);
                    break;
                case KIND_MAGIC: {


                    int startX = gap;
                    // Icons start 8 pixels lower and rows are 24 apart. Entries at level 0 get a
                    // translucent wash in the frame fill colour (alpha 0xB0 over 0xCCCC99).
                    int startY = rowSpacing + 8;
                    int itemIndex = 0;
                    for (int row = 0; row < rows && itemIndex < game.magicLevels.length; row++) {
                        for (int col = 0; col < cols && itemIndex < game.magicLevels.length; col++, itemIndex++) {

                            game.magicSprite.setFrame(itemIndex);
                            game.magicSprite.paint(g, startX, startY);
                            if (game.magicLevels[itemIndex] == 0) {
                                SpriteLoader.fillColorRect(g, startX, startY, game.itemActor.getFrameWidth(), game.itemActor.getFrameHeight(), 0xB0CCCC99);
                            }
                            GameScreen.drawText(g, "" + game.magicLevels[itemIndex], startX + 10, startY, 0);

                            if (itemIndex == selected) {
                                game.pointerSprite.draw(g, startX - game.pointerSprite.width + bobOffset, startY);
                            }

                            // The next column is one 16 pixel icon plus gap to the right.
                            startX += gap + 16;
                        }
                        startX = gap;
                        startY += rowSpacing + 24;

                    }
                    break;
                }

                case KIND_ITEM_GRID: {

                    int startX = gap;
                    int startY = this.rowSpacing;
                    int itemIndex = 0;
                    for (int row = 0; row < rows && itemIndex < items.length; row++) {
                        for (int col = 0; col < cols && itemIndex < items.length; col++, itemIndex++) {
                            if (items[itemIndex] != null) {
                                GameScreen.drawText(g, GameScreen.getItemName(items[itemIndex]), startX, startY, 4);
                                if (items[itemIndex][3] > 1) {
                                    GameScreen.drawText(g, String.valueOf(items[itemIndex][3]), startX + 42, startY, 0);
                                }

                            }
                            if (itemIndex == selected) {
                                game.pointerSprite.draw(g, startX - game.pointerSprite.width + bobOffset, startY);
                            }


                        }

                        startX = gap;
                        startY += rowSpacing + 16;

                    }
                    break;
                }
                case KIND_DIALOG: {
                    // In a dialog, contentWidth holds the y of the next row. Title rows don't
                    // scroll, and clipTop becomes the y of the separator line so that scrolled
                    // rows can't cover the title.
                    g.setClip(0, 0, innerWidth, this.height - 8);
                    contentHeight = 0;
                    contentWidth = gap;
                    int clipTop = contentHeight;
                    if (this.titleLines != null) {
                        g.setColor(0);
                        for (int i2 = 0; i2 < titleLines.length; i2++) {
                            g.drawString(this.titleLines[i2], innerWidth / 2, contentWidth, Graphics.HCENTER | Graphics.TOP);
                            contentWidth += rowHeight;
                        }
                        g.setColor(0x9E8E75);
                        g.drawLine(0, contentWidth, innerWidth - 1, contentWidth);
                        clipTop = contentWidth;
                        contentWidth += gap;
                    }

                    g.setColor(0);
                    // startY is a row index here. During a one-row scroll the rows are drawn
                    // shifted by scrollOffset. After scrolling down (offset rowHeight), drawing
                    // starts one row earlier and one row higher, so with rowHeight 16 the old top
                    // row first sits where it was and then slides up 2 pixels per update. After
                    // scrolling up (offset -rowHeight), one extra row is drawn at the bottom.
                    int startY = scrollTop;

                    int lastVisible = scrollTop + visibleCount;
                    if (scrollOffset > 0) {
                        startY--;
                        contentWidth -= rowHeight;
                    } else if (scrollOffset < 0) {
                        lastVisible++;
                    }

                    contentWidth += scrollOffset;
                    g.setClip(0, clipTop, innerWidth, innerHeight - clipTop);

                    for (int row = startY; row < lastVisible; row++) {
                        g.drawString(lines[row], innerWidth / 2, contentWidth, Graphics.HCENTER | Graphics.TOP);
                        contentWidth += rowHeight;
                    }

                    g.setClip(-4, -4, this.width, this.height);
                    if (scrollTop > 0) {
                        game.arrowActor.setFrame(0);
                        contentWidth = (innerWidth - game.arrowActor.getFrameWidth()) / 2;
                        game.arrowActor.paint(g, contentWidth, clipTop + bobOffset - game.arrowActor.getFrameHeight());
                    }
                    if (this.scrollTop + visibleCount < lines.length) {
                        game.arrowActor.setFrame(1);
                        contentWidth = (innerWidth - game.arrowActor.getFrameWidth()) / 2;
                        // The down arrow sits at height - 8 relative to the inner top.
                        contentHeight = this.height - 8;
                        game.arrowActor.paint(g, contentWidth, contentHeight - bobOffset);
                    }
                    break;
                }

                case KIND_SKILL: {

                    int startX = gap;
                    int startY = rowSpacing + 8;
                    int itemIndex = 0;
                    for (int row = 0; row < rows && itemIndex < game.skillLevels.length; row++) {
                        for (int col = 0; col < cols && itemIndex < game.skillLevels.length; col++, itemIndex++) {

                            game.skillSprite.setFrame(itemIndex);
                            game.skillSprite.paint(g, startX, startY);
                            if (game.skillLevels[itemIndex] == 0) {
                                SpriteLoader.fillColorRect(g, startX, startY, game.itemActor.getFrameWidth(), game.itemActor.getFrameHeight(), 0xB0CCCC99);
                            }
                            GameScreen.drawText(g, "" + game.skillLevels[itemIndex], startX + 10, startY, 0);

                            if (itemIndex == selected) {
                                game.pointerSprite.draw(g, startX - game.pointerSprite.width + bobOffset, startY);
                            }

                            startX += gap + 16;
                        }
                        startX = gap;
                        startY += rowSpacing + 24;

                    }
                    break;
                }

                default:
                    break;
            }
        }
        // Undoes the translate before the screen-corner icons are drawn.
        g.translate(-innerX, -innerY);
        g.setClip(0, 0, 128, 128);
        // The icons go in the screen's bottom corners, not the panel's.
        if (state == STATE_ACTIVE) {
            if (this.showLeftArrow) {
                game.buttonsActor.setFrame(0);
                game.buttonsActor.paint(g, 0, 128 - game.buttonsActor.getFrameHeight());
            }
            if (this.showRightArrow) {
                game.buttonsActor.setFrame(1);
                game.buttonsActor.paint(g, 128 - game.buttonsActor.getFrameWidth(), 128 - game.buttonsActor.getFrameHeight());
            }
        }

    }

    /**
     * Fills the panel rectangle minus 4 pixel borders with 0xCCCC99, then tiles menuSprite frames
     * along each drawn edge (4 top, 5 bottom, 6 left, 7 right) and ends with the corner frames 0
     * to 3, placed 16 pixels in from the right and bottom. The clip set here trims tiles that
     * overhang the panel.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, int alignFlags) {
        Actor actor = game.menuSprite;

        g.setClip(x, y, w, h);

        g.setColor(0xCCCC99);
        int adjW = w;
        int adjH = h;
        int adjX = x;
        int adjY = y;
        int spanX2 = w;
        int spanY2 = h;
        if ((alignFlags & ALIGN_LEFT) == 0) {

            spanX2 -= actor.getFrameWidth();
            adjW -= 4;
            adjX += 4;

        }
        if ((alignFlags & ALIGN_RIGHT) == 0) {

            spanX2 -= actor.getFrameWidth();
            adjW -= 4;
        }
        if ((alignFlags & ALIGN_TOP) == 0) {

            spanY2 -= actor.getFrameHeight();
            adjH -= 4;
            adjY += 4;
        }
        if ((alignFlags & ALIGN_BOTTOM) == 0) {

            spanY2 -= actor.getFrameHeight();

            adjH -= 4;
        }
        g.fillRect(adjX, adjY, adjW, adjH);

        // Tile counts are rounded up, and the loops below run one more time than the count;
        // corners are drawn last so they cover the tile ends. Example with 16 pixel tiles and both
        // sides drawn on a 72-wide panel: spanX2 = 40 and tilesX = 3, so four tiles cover x to x +
        // 64 before the corner at x + 56.
        int tilesX = spanX2 / actor.getFrameWidth();
        int tilesY = spanY2 / actor.getFrameHeight();
        if (spanX2 % actor.getFrameWidth() > 0) {
            tilesX++;
        }
        if (spanY2 % actor.getFrameHeight() > 0) {
            tilesY++;
        }

        int spanX = x;
        int spanY = y + h - actor.getFrameHeight();

        for (int i = 0; i <= tilesX; i++) {
            if ((alignFlags & ALIGN_TOP) == 0) {

                actor.setFrame(4);
                actor.paint(g, spanX, y);
            }
            if ((alignFlags & ALIGN_BOTTOM) == 0) {
                actor.setFrame(5);
                actor.paint(g, spanX, spanY);
            }

            spanX += actor.getFrameWidth();
        }

        spanX = x + w - actor.getFrameWidth();
        spanY = y;

        for (int i = 0; i <= tilesY; i++) {
            if ((alignFlags & ALIGN_LEFT) == 0) {
                actor.setFrame(6);
                actor.paint(g, x, spanY);
            }

            if ((alignFlags & ALIGN_RIGHT) == 0) {
                actor.setFrame(7);
                actor.paint(g, spanX, spanY);
            }

            spanY += actor.getFrameHeight();
        }
        int cornerY;
        if ((alignFlags & ALIGN_TOP) == 0) {
            if ((alignFlags & ALIGN_LEFT) == 0) {
                actor.setFrame(0);
                actor.paint(g, x, y);
            }
            if ((alignFlags & ALIGN_RIGHT) == 0) {
                actor.setFrame(1);
                actor.paint(g, x + w - 16, y);
            }
        }

        cornerY = y + h - 16;
        if ((alignFlags & ALIGN_BOTTOM) == 0) {

            if ((alignFlags & ALIGN_LEFT) == 0) {
                actor.setFrame(2);
                actor.paint(g, x, cornerY);
            }
            if ((alignFlags & ALIGN_RIGHT) == 0) {
                actor.setFrame(3);
                actor.paint(g, x + w - 16, cornerY);

            }

        }
    }

    /**
     * Opens detail panels, positions the panel and starts the opening animation from the current
     * animMode and target, then registers the panel in game.dialogs once. Called from open, and
     * again on a parent when a child closes by back or timeout, so the parent replays its
     * slide-in.
     */
    private void startOpen() {
        switch (kind) {
            case KIND_GRID:
            case KIND_SHOP:
            case KIND_ITEM_GRID:
                // The detail panel goes at y 12 and the hud at y 0; the right slide docks both to
                // the right edge.
                subMenu.open(ANIM_SLIDE_RIGHT, 0, 12, null, 0);
                game.hudPanel.open(ANIM_SLIDE_RIGHT, 0, 0, null, 0);
                break;

            case KIND_PLAYER:
            case KIND_TEXT:
                // Text and player panels rest on the bottom edge; the player panel is 128 tall, so
                // it lands at y 0.
                targetY = 128 - height;
                break;

            case KIND_MAGIC:
            case KIND_SKILL:
                // A null items makes the detail panel draw plain lines. It takes the 128 - width
                // pixels to the right of this panel, 68 for a 60-wide panel.
                subMenu.items = null;
                subMenu.height = 128;
                subMenu.width = 128 - width;
                subMenu.open(ANIM_SLIDE_RIGHT, 0, 0, null, 0);
                break;

            case KIND_DIALOG:
                // Dialogs are centred, so width 90 gives x 19.
                targetX = (128 - width) / 2;
                targetY = (128 - height) / 2;
                game.currentDialog = this;
                break;

            default:
                break;
        }
        // Starts at the target, then each slide mode moves the start just off the matching screen
        // edge.
        curY = targetY;
        curX = targetX;
        state = STATE_OPENING;
        switch (animMode) {
            case ANIM_SLIDE_DOWN:
                curY = -height;
                break;
            case ANIM_SLIDE_UP:
                curY = 128;
                break;
            case ANIM_SLIDE_LEFT:
                curX = -width;
                targetX = 0;
                break;
            // The slide-in modes override the x given to open: right docks the panel to the right
            // screen edge, left docks it at x 0.
            case ANIM_SLIDE_RIGHT:

                targetX = 128 - width;
                curX = 128;
                break;
        }

        // Example for a 72-wide panel sliding right: target 56, start 128, stepX = -144 / 9 = -16
        // and remainX = -48. Updates move it to 96, then 80, and the third update finds remainX at
        // 0 and snaps it to 56.
        stepX = ((targetX - curX) << 1) / 9;
        stepY = ((targetY - curY) << 1) / 9;
        remainX = stepX * 3;
        remainY = stepY * 3;
        animStep = 0;
        // contains keeps a reopened parent from being listed twice.
        if (!game.dialogs.contains(this)) {
            game.dialogs.addElement(this);
        }
    }

    /**
     * Stores the target, parent and animation mode, then starts opening. With ANCHOR_CENTER the
     * point is the centre, so a 90-wide panel at x 64 gets targetX 19.
     */
    public void open(byte animationMode, int targetXPos, int targetYPos, MenuPanel parentMenu, int anchor) {
        if (anchor == ANCHOR_CENTER) {
            this.targetX = targetXPos - this.width / 2;
            targetY = targetYPos - this.height / 2;
        } else {
            this.targetX = targetXPos;
            this.targetY = targetYPos;
        }
        this.parent = parentMenu;
        this.animMode = animationMode;

        startOpen();
    }

    /**
     * Stores the records and loads the description of the selected entry if that slot is filled;
     * it reads items[selected], so selected has to be a valid index.
     */
    private void setItems(byte[][] items) {
        this.items = items;
        if (items[selected] != null) {
            lines = GameScreen.getItemDescription(items[selected]);
        }


    }

    /**
     * The title is optional. The panel is registered as game.activeMenu
     * even when showDirectly is false and the caller shows it later.
     */
    public static MenuPanel showMessage(String title, String text, int messageTimer, boolean showDirectly) {
        // Sizes the dialog to its text. The wrap width is the wider of text and title, capped at
        // 128 - 16 - 8 = 104, and the panel is that width plus 24. messageTimer -1 turns on both
        // soft keys so the dialog waits for confirm or back; any other value closes it after that
        // many milliseconds at 50 per update.
        MenuPanel panel = new MenuPanel(KIND_DIALOG, 0);
        panel.gap = 4;
        panel.messageTimer = messageTimer;
        if (messageTimer == -1) {
            panel.showLeftArrow = true;
            panel.showRightArrow = true;
        }
        int textWidthLimitH = 128 - panel.gap * 4 - 8;
        int size = font.stringWidth(text);
        int finalW = 0;
        if (title != null) {

            int titleWidth = font.stringWidth(title);
            if (titleWidth > size) {
                size = titleWidth;
            }
        }

        if (size > finalW) {
            finalW = size;
        }

        if (finalW > textWidthLimitH) {
            finalW = textWidthLimitH;
        }
        if (title != null) {
            panel.titleLines = GameScreen.wrapText(title, finalW, font);
        }
        panel.lines = GameScreen.wrapText(text, finalW, font);
        panel.visibleCount = panel.lines.length;
        int h = font.getHeight();
        panel.rowHeight = h + panel.gap;

        h = panel.visibleCount * panel.rowHeight + panel.gap;
        if (title != null) {
            h += panel.titleLines.length * panel.rowHeight + panel.gap;
        }
        panel.width = finalW + panel.gap * 4 + 8;
        panel.height = h + 8;

        // When it is too tall, rows are refitted into 120 pixels (116 with a title) at a 4 pixel
        // minimum gap and the height is rebuilt from them. The refit counts the title rows too, so
        // they are taken off visibleCount afterwards.
        if (panel.height > 128) {

            int h2 = 120;
            if (title != null) {
                h2 -= panel.gap;
            }
            layoutRows(panel, font.getHeight(), h2, 4);

            panel.height = 8 + panel.rowHeight * panel.visibleCount + panel.gap;
            if (title != null) {
                panel.height += panel.gap;
                panel.visibleCount -= panel.titleLines.length;

            }
        }
        if (showDirectly) {
            panel.open(ANIM_FADE, 0, 0, null, 0);
        }
        game.activeMenu = panel;
        return panel;
    }

    /**
     * The order of steps matters. Confirm keys are read and released first, then ACTIVE panels
     * handle their kind keys, the bob timer ticks, confirm or back closes the panel, and last the
     * open or close animation advances. Selection kinds return early on confirm, so the game
     * handler and not this method decides whether they close.
     */
    public void update() throws Exception {
        if (state == STATE_DEAD) {

            return;
        }
        boolean confirmPressed = false;
        // Confirm keys are consumed whenever the left soft key is enabled, even while the panel is
        // still opening.
        if (showLeftArrow && (game.isKeyDown(1024) || game.isKeyDown(16))) {
            confirmPressed = true;
            game.releaseKey(1024);
            game.releaseKey(16);
        }
        if (state == STATE_ACTIVE) {
            // An empty item grid is left out here, so confirm on it falls through to the close
            // below instead of selling.
            if (kind == KIND_LIST || kind == KIND_GRID || kind == KIND_SHOP || kind == KIND_MAGIC || (kind == KIND_ITEM_GRID && itemCount > 0) || kind == KIND_SKILL) {
                if (game.isKeyDown(2)) {
                    // Moving down by cols wraps to the top: itemCount 5, cols 2 and selected 4
                    // give 6 - 5 = 1 and scrollTop 0.
                    selected += cols;
                    if (selected >= itemCount) {
                        selected -= itemCount;
                        scrollTop = 0;
                    }

                    if (selected - scrollTop >= visibleCount) {
                        scrollTop++;
                    }

                    dirty = true;
                    game.releaseKey(2);
                } else if (game.isKeyDown(1)) {
                    // Moving up past 0 wraps to the end and scrolls to the last page: itemCount 5,
                    // cols 2 and selected 1 give -1 + 5 = 4.
                    selected -= cols;
                    if (selected < 0) {
                        selected = itemCount + selected;
                        scrollTop = (short) (itemCount - visibleCount);

                    }

                    if (selected < scrollTop) {
                        scrollTop--;
                    }

                    dirty = true;
                    game.releaseKey(1);
                } else if (game.isKeyDown(4)) {
                    // Left and right move only magic panels, one entry at a time with wraparound;
                    // other kinds just drop the key.
                    if (kind == KIND_MAGIC) {
                        selected--;
                        if (selected < 0) {
                            selected = itemCount - 1;
                        }
                        dirty = true;
                    }
                    game.releaseKey(4);
                } else if (game.isKeyDown(8)) {
                    if (kind == KIND_MAGIC) {
                        selected++;
                        if (selected >= itemCount) {
                            selected = 0;
                        }
                        dirty = true;
                    }
                    game.releaseKey(8);
                }

                if (confirmPressed) {

                    if (kind == KIND_GRID || kind == KIND_SHOP || kind == KIND_MAGIC || kind == KIND_ITEM_GRID || kind == KIND_SKILL) {
                        // Entries still at level 0 ignore confirm.
                        if (kind == KIND_MAGIC && game.magicLevels[selected] <= 0) {
                            return;
                        }
                        if (kind == KIND_SKILL && game.skillLevels[selected] <= 0) {
                            return;
                        }

                        if (kind == KIND_SHOP) {
                            game.buyItem(this, selected);
                            return;
                        }
                        if (kind == KIND_ITEM_GRID) {
                            if (itemCount > 0) {
                                game.sellItem(this, selected);
                            }
                            return;
                        }
                        // Grid kinds pass an empty string, and list kinds pass the chosen text.
                        game.onMenuSelect(selected, "", this);
                    } else {

                        game.onMenuSelect(selected, lines[selected], this);
                    }
                    // Returning skips the close below; the panel stays open unless the handler
                    // closes it.
                    return;
                }

                // Refreshes the detail panel whenever dirty is set, and the detail scroll starts
                // over.
                if (kind == KIND_GRID || kind == KIND_SHOP || kind == KIND_ITEM_GRID) {
                    if (dirty) {
                        messageTimer = 0;
                        byte[] item = items[selected];
                        if (item != null) {


                            subMenu.lines = GameScreen.getItemDescription(item);
                            subMenu.selected = selected;

                            subMenu.dirty = true;
                            subMenu.scrollTop = 0;
                        }
                    }
                } else if (kind == KIND_MAGIC) {
                    // Magic and skill detail text is rebuilt on every update from the selected
                    // entry, so level-ups and point changes show at once.
                    subMenu.lines = new String[]{GameScreen.MAGIC_NAMES[selected], "等级 " + game.magicLevels[selected], "剩余点数:" + game.stats[7], GameScreen.MAGIC_DESCRIPTIONS[selected]};
                    subMenu.scrollTop = 0;
                } else if (kind == KIND_SKILL) {
                    subMenu.lines = new String[]{GameScreen.SKILL_NAMES[selected], "等级 " + game.skillLevels[selected], "剩余点数:" + game.stats[7], GameScreen.SKILL_DESCRIPTIONS[selected]};
                    subMenu.scrollTop = 0;
                }

            }
            if (kind == KIND_TEXT) {

                if (state == STATE_ACTIVE) {
                    if (game.isKeyDown(16) || game.isKeyDown(2048) || game.isKeyDown(1024)) {
                        // Pages through the text: each press shows the next visibleCount rows, and
                        // the press on the last page slides the box out. All keys are cleared so
                        // the same press isn't read again.
                        if (this.scrollTop + this.visibleCount >= lines.length) {

                            close(false);
                        } else {
                            scrollTop += visibleCount;
                        }
                        game.keyState = 0;
                        dirty = true;
                    }
                }
            } else {
                if (kind == KIND_DIALOG) {
                    // A timed dialog counts down 50 per update and, at 0 or below, closes at once
                    // and reopens its parent.
                    if (this.messageTimer != -1) {
                        if (this.messageTimer > 0) {
                            messageTimer -= 50;
                        }

                        if (messageTimer <= 0) {
                            close(true);
                            if (parent != null) {
                                parent.startOpen();
                            }
                        }
                    }


                    // The row shift from the last scroll closes by 2 pixels per update, and new
                    // scrolls are taken only once it reaches 0, so with rowHeight 16 one row moves
                    // over 8 updates.
                    if (scrollOffset > 0) {
                        scrollOffset -= 2;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        this.dirty = true;
                    } else if (scrollOffset < 0) {
                        scrollOffset += 2;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        this.dirty = true;
                    }

                    if (scrollOffset == 0) {
                        if (game.isKeyDown(1)) {
                            if (scrollTop > 0) {
                                scrollOffset = -rowHeight;
                                scrollTop--;
                                dirty = true;
                            }
                        }
                        if (game.isKeyDown(2)) {
                            if (scrollTop + visibleCount < lines.length) {
                                scrollOffset = rowHeight;
                                scrollTop++;
                                dirty = true;
                            }
                        }
                    }

                } else if (kind == KIND_MAGIC) {
                    if (game.isKeyDown(256)) {
                        // Learning costs one point from stats[7]. Entries 0 and 1 have no
                        // prerequisite; the others need the entry two places earlier, the one
                        // above in the two-column grid, at level 1 or more. Levels stop at 3.
                        if (game.stats[7] > 0 && (selected == 0 || selected == 1 || game.magicLevels[selected - 2] > 0)) {
                            if (game.magicLevels[selected] < 3) {
                                game.magicLevels[selected]++;
                                game.stats[7]--;
                                dirty = true;
                            }
                        }
                        game.releaseKey(256);
                    }
                } else if (kind == KIND_SKILL) {
                    if (game.isKeyDown(256)) {
                        // Skills form a chain: each needs the one before it at level 1 or more.
                        if (game.stats[7] > 0 && (selected == 0 || game.skillLevels[selected - 1] > 0)) {
                            if (game.skillLevels[selected] < 3) {
                                game.skillLevels[selected]++;
                                game.stats[7]--;
                                dirty = true;
                            }
                        }
                        game.releaseKey(256);
                    }
                } else if (kind != KIND_ITEM && kind != KIND_PLAYER) {
                    // The gold panel repaints on every update so that it follows game.money.
                    if (kind == KIND_GOLD) {
                        dirty = true;
                    }
                } else {

                    // Item and player panels scroll their text one row per press, within the line
                    // count.
                    if (game.isKeyDown(1)) {

                        if (scrollTop > 0) {
                            scrollTop--;
                            dirty = true;
                        }

                        game.releaseKey(1);
                    }
                    if (game.isKeyDown(2)) {
                        if (scrollTop + visibleCount < lines.length) {
                            scrollTop++;
                            dirty = true;
                        }
                        game.releaseKey(2);
                    }

                }
            }
        }
        // Bob toggle every 150 ms of game.gameTime: 2 - 0 = 2 and 2 - 2 = 0.
        if (game.gameTime - lastBlinkTime >= 150L) {

            bobOffset = 2 - bobOffset;
            lastBlinkTime = game.gameTime;
            dirty = true;
        }

        // Confirm, or back with the right soft key enabled, removes the panel at once. After back
        // the parent reopens; after confirm it doesn't. A dialog's menuId actions run on confirm
        // and count as confirm, so the parent stays closed.
        if (state == STATE_ACTIVE && (confirmPressed || (showRightArrow && game.isKeyDown(2048)))) {
            if (showRightArrow && game.isKeyDown(2048)) {
                // The back key clears menuId, so backing out of a dialog never runs a reset.
                menuId = 0;
            }
            if (kind == KIND_DIALOG) {
                if (this.menuId == 3) {

                    game.resetSave();
                    confirmPressed = true;
                }
                if (this.menuId == 4) {

                    game.returnToMenu();
                    confirmPressed = true;
                }
            }

            game.releaseKey(2048);
            close(true);
            if (confirmPressed == false && parent != null) {
                parent.startOpen();

            }
            return;
        }

        // Advances the open or close animation, and both set game.needsRedraw.
        switch (state) {
            case STATE_OPENING:

                game.needsRedraw = true;
                // A fade takes three updates; paint draws its outline.
                if (animMode == ANIM_FADE) {
                    animStep++;
                    if (animStep >= 3) {
                        state = STATE_ACTIVE;
                    }
                } else {
                    remainX -= stepX;
                    remainY -= stepY;
                    curX += remainX;
                    curY += remainY;
                    // Only the axis of the slide is checked for the end, and then the panel snaps
                    // to its target.
                    if ((animMode == ANIM_SLIDE_LEFT && remainX == 0)
                            || (animMode == ANIM_SLIDE_RIGHT && remainX == 0)
                            || (animMode == ANIM_SLIDE_DOWN && remainY == 0)
                            || (animMode == ANIM_SLIDE_UP && remainY == 0)) {
                        curX = targetX;
                        curY = targetY;
                        state = STATE_ACTIVE;
                    }
                }

                dirty = true;
                break;

            case STATE_CLOSING:

                remainX -= stepX;
                remainY -= stepY;
                curX += remainX;
                curY += remainY;
                game.needsRedraw = true;
                // The closing slide ends once the panel lies wholly outside the 128 by 128 screen.
                if (curX > -width && curX < 128 && curY > -height && curY < 128) {
                    dirty = true;
                } else {

                    state = STATE_DEAD;
                    game.dialogs.removeElement(this);
                }
        }
    }
}
