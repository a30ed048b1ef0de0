package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one modal dialog: messages, yes/no questions and choice lists. Each call runs on the game
 * thread and loops itself (paint the box over the level's last frame, flush, read a key, sleep
 * 50 ms) until the player answers, so the caller uses the answer on the next line.
 */
public final class ChoiceDialog {
    static ChoiceDialog instance;
    /** The speaker label of the next dialogue line; shown once, then cleared. */
    static String speaker;
    /** 0: the portrait stands on the left, 1: on the right. */
    byte portraitSide;
    GameLevel game;
    /** The wrapped text of the open dialog; null while no dialog is open. */
    String[] lines;
    String[] options;
    short[] portrait;
    int selected;
    /** choose's flag: the options are drawn in the bold font. */
    boolean boldOptions;

    static ChoiceDialog get(GameLevel level) {
        if (instance == null) {
            instance = new ChoiceDialog();
        }
        instance.game = level;
        return instance;
    }

    static void release() {
        instance = null;
    }

    /** A message; any key closes it. The speaker and portrait go with dialogue lines (types 1, 2). */
    void show(String text, short[] portrait, int type) {
        this.portrait = portrait;
        this.open(text, null, 0);
        this.run(false);
    }

    /** Yes/no; defaultChoice is the option selected first (0 yes, 1 no). The right soft key answers no. */
    boolean confirm(String text, int defaultChoice) {
        this.open(text, new String[] { "是", "否" }, defaultChoice);
        return this.run(true) == 0;
    }

    /** A list under the prompt; returns the index of the picked option. */
    int choose(String prompt, String[] options, boolean boldOptions) {
        this.open(prompt, options, 0);
        this.boldOptions = boldOptions;
        return this.run(false);
    }

    private void open(String text, String[] options, int selected) {
        // The key that opened the dialog must not answer it.
        this.game.resources.clearKeys();
        this.lines = this.game.resources.wrapText(text, DataReader.screenWidth - 20, false, 0, true);
        this.options = options;
        this.selected = selected;
    }

    private int run(boolean canCancel) {
        DataReader resources = this.game.resources;
        int answer = -1;
        while (answer < 0) {
            this.paint(resources.backGraphics());
            resources.flush();
            int key = resources.keyState;
            if (key != 0) {
                resources.clearKeys();
                if (this.options == null) {
                    answer = 0;
                } else if (key == -1 || key == Canvas.KEY_NUM2) {
                    this.selected = (this.selected + this.options.length - 1) % this.options.length;
                } else if (key == -2 || key == Canvas.KEY_NUM8) {
                    this.selected = (this.selected + 1) % this.options.length;
                } else if (key == -5 || key == -6 || key == Canvas.KEY_NUM5) {
                    answer = this.selected;
                } else if (key == -7 && canCancel) {
                    answer = 1;
                }
            }
            DataReader.sleep(50);
        }
        this.lines = null;
        this.options = null;
        this.portrait = null;
        this.boldOptions = false;
        speaker = null;
        // The level redraws the world over the box on its next paint.
        this.game.dirtyFlags |= 1;
        return answer;
    }

    private void paint(Graphics g) {
        DataReader resources = this.game.resources;
        int lineHeight = resources.lineHeight;
        int rows = this.lines.length + (speaker != null ? 1 : 0) + (this.options != null ? this.options.length : 0);
        int width = DataReader.screenWidth - 8;
        int height = rows * lineHeight + 8;
        int x = 4;
        int y = DataReader.screenHeight - 4 - height;
        g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        g.setFont(resources.font);
        if (this.portrait != null) {
            // The portrait's first frame stands on the box.
            short[] bounds = new short[4];
            resources.getFrameBounds(0, 0, this.portrait[0], bounds, -1);
            resources.draw(g, this.portrait, this.portraitSide == 0 ? x + 30 : x + width - 30, y - bounds[3], 0, -1, null);
        }
        resources.drawBox(g, x, y, width, height, 1248525, 12, 12, 1, 8, 0);
        int lineY = y + 4;
        if (speaker != null) {
            DataReader.drawText(speaker, x + 6, lineY, g, 16776960, 0, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
        }
        for (int i = 0; i < this.lines.length; ++i) {
            DataReader.drawText(this.lines[i], x + 6, lineY, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
        }
        if (this.options != null) {
            if (this.boldOptions) {
                g.setFont(Font.getFont(resources.font.getFace(), Font.STYLE_BOLD, resources.font.getSize()));
            }
            for (int i = 0; i < this.options.length; ++i) {
                DataReader.drawText(this.options[i], x + 18, lineY, g, i == this.selected ? 16776960 : 16777215, 0, Graphics.TOP | Graphics.LEFT);
                lineY += lineHeight;
            }
        }
    }
}
