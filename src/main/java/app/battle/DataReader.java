package app.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The resource class and the game Canvas. Tables are Vectors holding one header pair plus two
 * elements a row; sprite sheets (iconSheet, uiImage, hudSprite, layoutTable, critDigits,
 * normalDigits) are Vectors too, so the sheet form of draw never clashes with the animation form
 * (a short[] animation).
 */
public class DataReader extends Canvas implements Runnable {
    static short screenWidth;
    static short screenHeight;
    /** The screen id the menu task returns to. */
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
    int gameState;
    int keyState;
    boolean pendingSave;
    boolean showHud;
    boolean menuOpen;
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

    // Static helpers

    static int readCell(Vector table, int row, int col, int defaultValue, String[] textOut, boolean flag) {
        return 0;
    }

    static String[] split(String text, char separator) {
        return null;
    }

    static int stepIndex(int value, int count, int key, int mode) {
        return 0;
    }

    static int stepIndex(int value, int count, int key, int mode, int page) {
        return 0;
    }

    static void sleep(int millis) {
    }

    static boolean intersects(short[] a, short[] b) {
        return false;
    }

    static void drawText(String text, int x, int y, Graphics g, int color, int outlineColor, int anchor) {
    }

    static String formatText(String text, String[] args) {
        return null;
    }

    static String formatIndexed(String text, int index) {
        return null;
    }

    static Object readArray(DataInputStream in, int length, int type) throws IOException {
        return null;
    }

    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
    }

    // Texts

    String getText(int group, int line) {
        return null;
    }

    String[] wrapText(String text, int width, boolean flag, int start, boolean keepBreaks) {
        return null;
    }

    // Frames and sheets

    int frameInfo(int frame) {
        return 0;
    }

    int getWord(int index) {
        return 0;
    }

    void getFrameBounds(int x, int y, int frame, short[] bounds, int flags) {
    }

    short[] layout(Graphics g, Vector sheet, int x, int y, int anim, int frame) {
        return null;
    }

    /** Sheet form: frame of animation anim of a sprite sheet. */
    void draw(Graphics g, Vector sheet, int x, int y, int anim, int frame, short[] clip) {
    }

    /** Animation form: frame frameIndex of an animation. */
    void draw(Graphics g, short[] anim, int x, int y, int frameIndex, int flags, short[] clip) {
    }

    void drawBox(Graphics g, int x, int y, int width, int height, int color, int arcWidth, int arcHeight, int borderWidth, int borderStep, int style) {
    }

    void drawDigits(Graphics g, int x, int y, String digits, boolean flag, short[] clip, int anim, int spacing) {
    }

    void drawNumber(Graphics g, Vector sheet, int x, int y, int frame, String digits, short[] clip) {
    }

    // Levels, menus and events

    boolean loadLevel(int level, GameLevel game, boolean flag) {
        return false;
    }

    void releaseLevel(GameLevel game) {
    }

    void showMenu() {
    }

    void start(boolean flag) {
    }

    void resetSlot(int slot) {
    }

    void clearKeys() {
    }

    void refresh() {
    }

    void beginEvent() {
    }

    void selectEvent(int startFrame, int endFrame) {
    }

    // Canvas and Runnable

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    protected void paint(Graphics g) {
    }

    public void run() {
    }
}
