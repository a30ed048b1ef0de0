package app.battle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The resource class and the game Canvas: it loads the data files, runs the 50 ms game tick on a
 * kept back buffer, and shows the main menu while no level runs.
 *
 * Data files (src/main/resources; '#' starts a comment line, words are separated by spaces):
 * - texts.txt: "[n]" starts texts[n]; the lines after it, up to the next "[", are its lines.
 * - tables.txt: "table NAME" starts a table, the next line names its columns, each later line is
 *   a row of cells separated by '|'. A whole number is a number cell; any other cell is a text,
 *   which readCell hands out through textOut[0]. The Vector holds one header pair (column names,
 *   table name) and then two elements a row (int[] numbers, String[] texts).
 * - data.txt: the frame pool, objects, UI sheets and the default script, see its comments.
 * - levelN.txt: level N, see the comments in level0.txt.
 * Sheets (iconSheet, uiImage, layoutTable, hudSprite) are Vectors of short[] animations holding
 * parts of four shorts (x, y, width, height from the draw point); a part is drawn as a box.
 * critDigits and normalDigits hold [0] the digit box and [1] the rise of a damage number, one y
 * offset a frame. Frames of the pool are drawn as boxes in their colour.
 */
public class DataReader extends Canvas implements Runnable {
    static short screenWidth;
    static short screenHeight;
    /** 0 main menu, 1 a level runs, 103 the menu task the inn opened, -1 after Exit. */
    static int currentScreen;

    // Texts and settings
    String[] texts;
    Font font;
    byte lineHeight;
    int transparentColor;
    byte[] settings;
    byte[] records;
    byte[] sentMessages;

    // Game state and input
    int resumeState;
    int keyState;
    boolean pendingSave;
    boolean showHud;
    boolean menuTaskQueued;
    MenuTask menuTask;
    int previousScreen;
    int[] defaultScript;

    // Tables
    Vector equipData;
    Vector armorTable;
    Vector itemData;
    Vector gearData;
    Vector skillData;
    Vector unitData;
    Vector weaponData;
    Vector aiData;
    Vector shopTable;
    Vector questTable;

    // Animations and sheets
    short[][][] animations;
    int[] objectAttributes;
    Vector critDigits;
    Vector normalDigits;
    Vector iconSheet;
    Vector uiImage;
    Vector layoutTable;
    Vector hudSprite;

    /** Per frame of the pool: frameInfo word, box (4 shorts) and colour. */
    private int[] frameInfos;
    private short[] frameBoxes;
    private int[] frameColors;
    private int[] words;

    /** The running level; null in the main menu. */
    GameLevel level;
    private MIDlet midlet;
    Image backBuffer;
    private Graphics backGraphics;
    private String hints;
    private int menuIndex;
    private String notice;

    DataReader(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = (byte)(font.getHeight() + 1);
        transparentColor = 0xFFFFFFFF;
        settings = new byte[8];
        records = new byte[16];
        sentMessages = new byte[1];
        texts = readTexts();
        hints = texts[8];
        readTables();
        readData();
    }

    // Static helpers

    /**
     * Cell col of row in a table; a text cell goes to textOut[0] and gives defaultValue, and so
     * does a row or column the table does not have.
     */
    static int readCell(Vector table, int row, int col, int defaultValue, String[] textOut, boolean flag) {
        if (row < 0 || row >= table.size() / 2 - 1) {
            return defaultValue;
        }
        int[] numbers = (int[])table.elementAt(row * 2 + 2);
        String[] cells = (String[])table.elementAt(row * 2 + 3);
        if (col >= numbers.length) {
            return defaultValue;
        }
        if (cells[col] != null) {
            if (textOut != null) {
                textOut[0] = cells[col];
            }
            return defaultValue;
        }
        return numbers[col];
    }

    /** Every field between separators, empty ones included: "a,,b" gives three. */
    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, i));
            start = i + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static int stepIndex(int value, int count, int key, int mode) {
        return stepIndex(value, count, key, mode, 1);
    }

    /**
     * Moves value by step on a key. Mode bit 0 takes left/right (-3/'4' back, -4/'6' on), bit 1
     * up/down (-1/'2' back, -2/'8' on), bit 2 wraps around count; without it the value stops at
     * 0 and count - 1.
     */
    static int stepIndex(int value, int count, int key, int mode, int step) {
        int move = 0;
        if ((mode & 1) != 0 && (key == -3 || key == KEY_NUM4)) {
            move = -step;
        }
        else if ((mode & 1) != 0 && (key == -4 || key == KEY_NUM6)) {
            move = step;
        }
        else if ((mode & 2) != 0 && (key == -1 || key == KEY_NUM2)) {
            move = -step;
        }
        else if ((mode & 2) != 0 && (key == -2 || key == KEY_NUM8)) {
            move = step;
        }
        value += move;
        if ((mode & 4) != 0) {
            return (value % count + count) % count;
        }
        return Math.max(0, Math.min(value, count - 1));
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
    }

    /** Boxes are left, top, right, bottom; touching edges do not overlap. */
    static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static void drawText(String text, int x, int y, Graphics g, int color, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Replaces each "%n" (n a digit) with args[n]: "level %0" with {"3"} gives "level 3". */
    static String formatText(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                out.append(args[text.charAt(++i) - '0']);
            }
            else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Line index of a text of lines. */
    static String lineAt(String text, int index) {
        return split(text, '\n')[index];
    }

    /** An array written by writeArray; length 0 reads the length from the stream. */
    static Object readArray(DataInputStream in, int length, int type) throws IOException {
        int count = length > 0 ? length : in.readInt();
        if (count < 0) {
            return null;
        }
        if (type == 1) {
            int[] values = new int[count];
            for (int i = 0; i < count; ++i) {
                values[i] = in.readInt();
            }
            return values;
        }
        short[] values = new short[count];
        for (int i = 0; i < count; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** Writes the length (-1 for null) and the values: type 1 an int[], type 2 a short[]. */
    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
        if (array == null) {
            out.writeInt(-1);
        }
        else if (type == 1) {
            int[] values = (int[])array;
            out.writeInt(values.length);
            for (int i = 0; i < values.length; ++i) {
                out.writeInt(values[i]);
            }
        }
        else {
            short[] values = (short[])array;
            out.writeInt(values.length);
            for (int i = 0; i < values.length; ++i) {
                out.writeShort(values[i]);
            }
        }
    }

    // Texts

    /** Line of texts[group], or the whole text for line -1. */
    String getText(int group, int line) {
        return line < 0 ? texts[group] : split(texts[group], '\n')[line];
    }

    /** Lines of text, from character start, no wider than width; keepBreaks also breaks at '\n'. */
    String[] wrapText(String text, int width, boolean flag, int start, boolean keepBreaks) {
        Vector lines = new Vector();
        int lineStart = start;
        for (int i = start; i < text.length(); ++i) {
            if (keepBreaks && text.charAt(i) == '\n') {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
            }
            else if (i > lineStart && font.substringWidth(text, lineStart, i + 1 - lineStart) > width) {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i;
            }
        }
        lines.addElement(text.substring(lineStart));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Frames and sheets

    /** Bits 19-22 delay, 8-18 first hit-box word (2047 none), 0-7 body-box word (255 none). */
    int frameInfo(int frame) {
        return frameInfos[frame];
    }

    /** Word i of the frame pool; 0 for -1. */
    int getWord(int index) {
        return index < 0 ? 0 : words[index];
    }

    /** The box a frame is drawn in at (x, y): left, top, right, bottom. */
    void getFrameBounds(int x, int y, int frame, short[] bounds, int flags) {
        bounds[0] = (short)(x + frameBoxes[frame * 4]);
        bounds[1] = (short)(y + frameBoxes[frame * 4 + 1]);
        bounds[2] = (short)(x + frameBoxes[frame * 4 + 2]);
        bounds[3] = (short)(y + frameBoxes[frame * 4 + 3]);
    }

    /** Part of animation anim of a sheet placed at (x, y): left, top, right, bottom; -1 when none. */
    short[] layout(Graphics g, Vector sheet, int x, int y, int anim, int part) {
        short[] parts = (short[])sheet.elementAt(anim);
        if (part * 4 + 3 >= parts.length) {
            return new short[] { -1, -1, -1, -1 };
        }
        x += parts[part * 4];
        y += parts[part * 4 + 1];
        return new short[] { (short)x, (short)y, (short)(x + parts[part * 4 + 2]), (short)(y + parts[part * 4 + 3]) };
    }

    /** Sheet form: part frame of animation anim filled, or every part outlined for frame -1. */
    void draw(Graphics g, Vector sheet, int x, int y, int anim, int frame, short[] clip) {
        if (anim >= sheet.size()) {
            return;
        }
        short[] parts = (short[])sheet.elementAt(anim);
        int[] old = clip(g, clip);
        g.setColor(colorOf(anim * 31 + frame));
        if (frame < 0) {
            for (int i = 0; i < parts.length; i += 4) {
                g.drawRect(x + parts[i], y + parts[i + 1], parts[i + 2], parts[i + 3]);
            }
        }
        else if (parts.length > 0) {
            int part = frame % (parts.length / 4) * 4;
            g.fillRect(x + parts[part], y + parts[part + 1], parts[part + 2], parts[part + 3]);
            if (sheet == iconSheet && anim == 7) {
                // The grab's prompt: frame n stands for the digit n to type.
                drawText(String.valueOf(frame), x, y - lineHeight / 2, g, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
            }
        }
        restore(g, old);
    }

    /** Animation form: the frame at frameIndex (wrapped) of an animation, as its box. */
    void draw(Graphics g, short[] anim, int x, int y, int frameIndex, int flags, short[] clip) {
        if (anim == null || anim.length == 0) {
            return;
        }
        int frame = anim[frameIndex % anim.length];
        short[] box = new short[4];
        getFrameBounds(x, y, frame, box, flags);
        int[] old = clip(g, clip);
        g.setColor(frameColors[frame]);
        g.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
        g.setColor(0);
        g.drawRect(box[0], box[1], box[2] - box[0] - 1, box[3] - box[1] - 1);
        restore(g, old);
    }

    void drawBox(Graphics g, int x, int y, int width, int height, int color, int arcWidth, int arcHeight, int borderWidth, int borderStep, int style) {
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < borderWidth; ++i) {
            g.drawRoundRect(x + i, y + i, width - 1 - i * 2, height - 1 - i * 2, arcWidth, arcHeight);
        }
    }

    /** Characters of digits drawn spacing pixels apart. */
    void drawDigits(Graphics g, int x, int y, String digits, boolean flag, short[] clip, int anim, int spacing) {
        int[] old = clip(g, clip);
        for (int i = 0; i < digits.length(); ++i) {
            drawText(digits.substring(i, i + 1), x + i * spacing, y, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        }
        restore(g, old);
    }

    /** A damage number centred on x, raised by the sheet's rise for frame. */
    void drawNumber(Graphics g, Vector sheet, int x, int y, int frame, String digits, short[] clip) {
        short[] rise = (short[])sheet.elementAt(1);
        int[] old = clip(g, clip);
        drawText(digits, x, y + rise[Math.min(frame, rise.length - 1)], g, sheet == critDigits ? 0xFF0000 : 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
        restore(g, old);
    }

    /** Clips to a left, top, right, bottom box; returns the clip to restore, null for no box. */
    private static int[] clip(Graphics g, short[] clip) {
        if (clip == null) {
            return null;
        }
        int[] old = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        return old;
    }

    private static void restore(Graphics g, int[] old) {
        if (old != null) {
            g.setClip(old[0], old[1], old[2], old[3]);
        }
    }

    private static int colorOf(int n) {
        return (n * 0x9E3779 ^ n * 0x45D9F3) & 0x7F7F7F | 0x404040;
    }

    // Levels, menus and events

    /**
     * Fills the level's map, tiles, objects, scripts and messages from levelN.txt; false when
     * there is no such file.
     */
    boolean loadLevel(int id, GameLevel game, boolean flag) {
        String text = read("/level" + id + ".txt");
        if (text == null) {
            return false;
        }
        Vector rows = new Vector();
        Vector tiles = new Vector();
        Vector statics = new Vector();
        Vector actors = new Vector();
        Vector scripts = new Vector();
        Vector messages = new Vector();
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; ++i) {
            String[] w = words(lines[i]);
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("params")) {
                int[] v = numbers(w, 1);
                game.mapParams = new byte[v.length];
                for (int j = 0; j < v.length; ++j) {
                    game.mapParams[j] = (byte)v[j];
                }
            }
            else if (w[0].equals("masks")) {
                game.bitMasks = numbers(w, 1);
            }
            else if (w[0].equals("tile")) {
                tiles.addElement(w);
            }
            else if (w[0].equals("layer0")) {
                game.objectLayers[0] = shorts(w, 1);
            }
            else if (w[0].equals("layer1")) {
                game.objectLayers[1] = shorts(w, 1);
            }
            else if (w[0].equals("map")) {
                while (!lines[++i].trim().equals("end")) {
                    rows.addElement(lines[i].trim());
                }
            }
            else if (w[0].equals("static")) {
                statics.addElement(numbers(w, 1));
            }
            else if (w[0].equals("actor")) {
                actors.addElement(numbers(w, 1));
            }
            else if (w[0].equals("script")) {
                scripts.addElement(w);
            }
            else if (w[0].equals("msg")) {
                StringBuffer message = new StringBuffer();
                while (!lines[++i].trim().equals("end")) {
                    message.append(message.length() > 0 ? "\n" : "").append(lines[i].trim());
                }
                messages.addElement(new Object[] { numbers(w, 1), message.toString() });
            }
        }
        byte[] p = game.mapParams;
        int cols = ((String)rows.elementAt(0)).length();
        game.mapGrid = new int[rows.size()][cols];
        game.tileInfo = new short[tiles.size() * 2 + 1];
        game.tileIds = new short[tiles.size() + 1];
        game.tileFlags = new short[tiles.size() + 1];
        for (int t = 1; t <= tiles.size(); ++t) {
            int[] tile = numbers((String[])tiles.elementAt(t - 1), 2);
            game.tileInfo[t * 2 - 1] = (short)(tile[0] | tile[1] + 31 << 4 | tile[2] + 31 << 10);
            game.tileIds[t] = (short)tile[3];
            game.tileFlags[t] = (short)tile[4];
        }
        for (int r = 0; r < rows.size(); ++r) {
            String row = (String)rows.elementAt(r);
            for (int c = 0; c < cols; ++c) {
                for (int t = 1; t <= tiles.size(); ++t) {
                    if (((String[])tiles.elementAt(t - 1))[1].charAt(0) == row.charAt(c)) {
                        game.mapGrid[r][c] = t << p[1];
                    }
                }
            }
        }
        for (int i = 0; i < statics.size(); ++i) {
            int[] s = (int[])statics.elementAt(i);
            game.mapGrid[s[1]][s[0]] |= s[2] << p[2];
        }
        for (int i = 0; i < actors.size(); ++i) {
            int[] a = (int[])actors.elementAt(i);
            game.mapGrid[a[1]][a[0]] |= a[2] << p[3] | a[3] << p[4];
        }
        int rowCount = 2;
        for (int i = 0; i < scripts.size(); ++i) {
            rowCount = Math.max(rowCount, Integer.parseInt(((String[])scripts.elementAt(i))[1]) + 1);
        }
        game.scriptRecords = new int[rowCount][0];
        for (int i = 0; i < scripts.size(); ++i) {
            String[] w = (String[])scripts.elementAt(i);
            game.scriptRecords[Integer.parseInt(w[1])] = records(w, 2);
        }
        // A record's message index has six bits.
        game.messageTexts = new String[game.scriptRecords.length][64];
        for (int i = 0; i < messages.size(); ++i) {
            Object[] m = (Object[])messages.elementAt(i);
            int[] at = (int[])m[0];
            game.messageTexts[at[0]][at[1]] = (String)m[1];
        }
        game.viewBounds[8] = (short)(cols * p[10]);
        game.viewBounds[9] = (short)(rows.size() * p[11]);
        game.viewBounds[10] = (short)cols;
        game.viewBounds[11] = (short)rows.size();
        return true;
    }

    void releaseLevel(GameLevel game) {
        game.mapGrid = null;
        game.tileInfo = null;
        game.tileIds = null;
        game.tileFlags = null;
        game.scriptRecords = null;
        game.messageTexts = null;
        game.objectLayers[0] = null;
        game.objectLayers[1] = null;
    }

    /** Back to the main menu (quitLevel calls it after releasing the level). */
    void showMenu() {
        level = null;
        currentScreen = 0;
        menuIndex = 0;
        clearKeys();
    }

    /** resetGame's last step: the level now runs the ticks. */
    void start(boolean levelRuns) {
        currentScreen = levelRuns ? 1 : 0;
        notice = null;
        clearKeys();
    }

    /** Nothing is kept per slot in this build. */
    void resetSlot(int slot) {
    }

    void clearKeys() {
        keyState = 0;
    }

    void refresh() {
        repaint();
    }

    /** A touch event starts: a held key must not walk on into it. */
    void beginEvent() {
        clearKeys();
    }

    /** Picks music for an event; this build has no sound. */
    void selectEvent(int firstArgument, int secondArgument) {
    }

    /** The back buffer the game paints into; blocking dialogs paint there too. */
    Graphics backGraphics() {
        return backGraphics;
    }

    /** Shows the back buffer now. */
    void flush() {
        repaint();
        serviceRepaints();
    }

    // Canvas and Runnable

    public void keyPressed(int keyCode) {
        keyState = keyCode;
    }

    public void keyReleased(int keyCode) {
        keyState = 0;
    }

    protected void hideNotify() {
        if (level != null) {
            level.suspended = true;
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** One tick every 50 ms: the level's update and paint, the inn's menu task, or the main menu. */
    public void run() {
        while (currentScreen >= 0) {
            long tickStart = System.currentTimeMillis();
            GameLevel game = level;
            int key = keyState;
            if (menuTaskQueued) {
                menuTaskQueued = false;
                menuTask.execute();
                menuTask = null;
                currentScreen = previousScreen;
            }
            else if (currentScreen == 1 && game != null) {
                // The left soft key opens the in-game menu from normal play.
                if (key == -6 && !game.isBusy()) {
                    game.packedValue(0, 6, true);
                    clearKeys();
                    key = 0;
                }
                // True: the level is over (a defeat, a level that failed to load, a stop-all
                // record), so the game goes back to its main menu.
                if (game.updateFrame(key)) {
                    showMenu();
                }
                // Only normal play acts on a held key; screens take one key a press. A key
                // that arrives during this tick is kept for the next.
                if (game.isBusy() && keyState == key) {
                    clearKeys();
                }
                if (currentScreen == 1) {
                    backGraphics.setClip(0, 0, screenWidth, screenHeight);
                    game.paint(backGraphics);
                }
            }
            else {
                runMenu(key);
            }
            flush();
            sleep((int)Math.max(1, 50 - (System.currentTimeMillis() - tickStart)));
        }
    }

    /** The main menu: texts[0] lines 0-2 are New game, Continue and Exit, line 3 the no-save notice. */
    private void runMenu(int key) {
        String[] menuLines = split(texts[0], '\n');
        if (key != 0) {
            clearKeys();
            menuIndex = stepIndex(menuIndex, 3, key, 6);
            if (key == -5 || key == -6 || key == KEY_NUM5) {
                if (menuIndex == 2) {
                    currentScreen = -1;
                    midlet.notifyDestroyed();
                    return;
                }
                texts[8] = hints;
                level = new GameLevel(this, split(texts[7], '\n').length);
                level.resetGame();
                if (menuIndex == 1 && !new MenuTask(level).load()) {
                    showMenu();
                    notice = menuLines[3];
                }
                return;
            }
        }
        Graphics g = backGraphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        for (int i = 0; i < 3; ++i) {
            drawText(menuLines[i], screenWidth / 2, screenHeight / 2 - lineHeight * 2 + i * lineHeight * 2, g, i == menuIndex ? 0xFFFF00 : 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
        }
        if (notice != null) {
            drawText(notice, screenWidth / 2, screenHeight - lineHeight * 2, g, 0xFF8080, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Loading

    private String read(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        }
        catch (IOException e) {
            return null;
        }
    }

    /** The words of a line; none for a blank or '#' comment line. */
    private static String[] words(String line) {
        Vector w = new Vector();
        if (!line.trim().startsWith("#")) {
            String[] parts = split(line.trim(), ' ');
            for (int i = 0; i < parts.length; ++i) {
                if (parts[i].length() > 0) {
                    w.addElement(parts[i]);
                }
            }
        }
        String[] result = new String[w.size()];
        w.copyInto(result);
        return result;
    }

    private static int[] numbers(String[] w, int from) {
        int[] values = new int[w.length - from];
        for (int i = from; i < w.length; ++i) {
            values[i - from] = Integer.parseInt(w[i]);
        }
        return values;
    }

    private static short[] shorts(String[] w, int from) {
        int[] values = numbers(w, from);
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; ++i) {
            result[i] = (short)values[i];
        }
        return result;
    }

    /** Script records "trigger.mode.opcode.argument" packed into ints. */
    private static int[] records(String[] w, int from) {
        int[] result = new int[w.length - from];
        for (int i = from; i < w.length; ++i) {
            String[] f = split(w[i], '.');
            result[i - from] = Integer.parseInt(f[0]) << 28 | Integer.parseInt(f[1]) << 24 | Integer.parseInt(f[2]) << 20 | Integer.parseInt(f[3]);
        }
        return result;
    }

    private String[] readTexts() {
        String[] lines = split(read("/texts.txt").trim(), '\n');
        // Quest texts run from 18 for the level's 50 regions.
        String[] result = new String[68];
        int group = -1;
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].startsWith("[")) {
                group = Integer.parseInt(lines[i].substring(1, lines[i].indexOf(']')));
            }
            else if (group >= 0 && !lines[i].startsWith("#")) {
                result[group] = result[group] == null ? lines[i] : result[group] + "\n" + lines[i];
            }
        }
        return result;
    }

    private void readTables() {
        String[] lines = split(read("/tables.txt"), '\n');
        Vector table = null;
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("table ")) {
                String name = line.substring(6);
                table = new Vector();
                table.addElement(split(lines[++i].trim(), '|'));
                table.addElement(name);
                if (name.equals("equipData")) {
                    equipData = table;
                }
                else if (name.equals("armorTable")) {
                    armorTable = table;
                }
                else if (name.equals("itemData")) {
                    itemData = table;
                }
                else if (name.equals("gearData")) {
                    gearData = table;
                }
                else if (name.equals("skillData")) {
                    skillData = table;
                }
                else if (name.equals("unitData")) {
                    unitData = table;
                }
                else if (name.equals("weaponData")) {
                    weaponData = table;
                }
                else if (name.equals("aiData")) {
                    aiData = table;
                }
                else if (name.equals("shopTable")) {
                    shopTable = table;
                }
                else if (name.equals("questTable")) {
                    questTable = table;
                }
                continue;
            }
            String[] cells = split(line, '|');
            int[] values = new int[cells.length];
            for (int c = 0; c < cells.length; ++c) {
                try {
                    values[c] = cells[c].length() == 0 ? 0 : Integer.parseInt(cells[c]);
                    cells[c] = null;
                }
                catch (NumberFormatException e) {
                }
            }
            table.addElement(values);
            table.addElement(cells);
        }
    }

    /** The frame pool, objects, sheets and default script of data.txt. */
    private void readData() {
        String[] lines = split(read("/data.txt"), '\n');
        Vector frames = new Vector();
        Vector objects = new Vector();
        Vector pool = new Vector();
        Vector sheet = null;
        for (int i = 0; i < lines.length; ++i) {
            String[] w = words(lines[i]);
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("frame")) {
                frames.addElement(w);
            }
            else if (w[0].equals("object")) {
                objects.addElement(w);
            }
            else if (w[0].equals("start")) {
                defaultScript = records(w, 1);
            }
            else if (w[0].equals("sheet")) {
                sheet = new Vector();
                if (w[1].equals("icon")) {
                    iconSheet = sheet;
                }
                else if (w[1].equals("ui")) {
                    uiImage = sheet;
                }
                else if (w[1].equals("layout")) {
                    layoutTable = sheet;
                }
                else if (w[1].equals("hud")) {
                    hudSprite = sheet;
                }
                else if (w[1].equals("crit")) {
                    critDigits = sheet;
                }
                else {
                    normalDigits = sheet;
                }
            }
            else if (w[0].equals("anim")) {
                int anim = Integer.parseInt(w[1]);
                while (sheet.size() <= anim) {
                    sheet.addElement(new short[0]);
                }
                sheet.setElementAt(shorts(w, 2), anim);
            }
        }
        frameInfos = new int[frames.size()];
        frameBoxes = new short[frames.size() * 4];
        frameColors = new int[frames.size()];
        for (int f = 0; f < frames.size(); ++f) {
            String[] w = (String[])frames.elementAt(f);
            int[] v = numbers(w, 3);
            frameColors[f] = Integer.parseInt(w[2], 16);
            for (int j = 0; j < 4; ++j) {
                frameBoxes[f * 4 + j] = (short)v[j];
            }
            int body = addWord(pool, v[4] + 128 << 24 | (v[5] + 128 & 255) << 16 | (v[6] + 128 & 255) << 8 | v[7] + 128 & 255, true);
            int hits = 2047;
            if (v.length > 8) {
                hits = pool.size();
                for (int j = 8; j < v.length; j += 4) {
                    addWord(pool, (j == 8 ? (v.length - 8) / 4 << 27 : 0) | v[j] + 512 << 16 | v[j + 1] + 512, false);
                    addWord(pool, v[j + 2] + 512 << 16 | v[j + 3] + 512, false);
                }
            }
            frameInfos[f] = Integer.parseInt(w[1]) << 19 | hits << 8 | body;
        }
        words = new int[pool.size()];
        for (int i = 0; i < words.length; ++i) {
            words[i] = ((Integer)pool.elementAt(i)).intValue();
        }
        animations = new short[objects.size()][][];
        objectAttributes = new int[objects.size()];
        for (int o = 0; o < objects.size(); ++o) {
            String[] w = (String[])objects.elementAt(o);
            objectAttributes[o] = Integer.parseInt(w[1]) << 4 | Integer.parseInt(w[2]);
            Vector anims = new Vector();
            for (int j = 3; j < w.length; ++j) {
                int star = w[j].indexOf('*');
                short[] anim = shorts(split(w[j].substring(star + 1), ','), 0);
                for (int k = star < 0 ? 1 : Integer.parseInt(w[j].substring(0, star)); k > 0; --k) {
                    anims.addElement(anim);
                }
            }
            animations[o] = new short[anims.size()][];
            anims.copyInto(animations[o]);
        }
    }

    /** Adds a word to the pool, or reuses an equal one when shared is set; returns its index. */
    private static int addWord(Vector pool, int word, boolean shared) {
        Integer value = new Integer(word);
        if (shared && pool.indexOf(value) >= 0) {
            return pool.indexOf(value);
        }
        pool.addElement(value);
        return pool.size() - 1;
    }
}
