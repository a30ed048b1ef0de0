package app.battle;


public final class ChoiceDialog {
    static ChoiceDialog get(GameLevel level) {
        return null;
    }
    void show(String text, short[] portrait, int type) {
    }
    boolean confirm(String text, int defaultChoice) {
        return false;
    }
    int choose(String prompt, String[] options, boolean flag) {
        return 0;
    }
    static String speaker;
    byte portraitSide;
    static void release() {
    }
}
