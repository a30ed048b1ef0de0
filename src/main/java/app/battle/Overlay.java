package app.battle;


public final class Overlay {
    int flashTimer;
    byte effectType;
    boolean fadingOut;
    int fadeLevel;
    boolean fadePaused;
    boolean blackScreen;
    void follow(Unit unit) {
    }
    int shakeTime;
    int shakeX;
    int shakeY;
    Overlay(GameLevel level) {
    }
    void init() {
    }
    void paintGround(javax.microedition.lcdui.Graphics graphics) {
    }
    void paintActors(javax.microedition.lcdui.Graphics graphics) {
    }
    void paintTop(javax.microedition.lcdui.Graphics graphics) {
    }
    void paintEffects(javax.microedition.lcdui.Graphics graphics) {
    }
    boolean paintTransition(javax.microedition.lcdui.Graphics graphics) {
        return false;
    }
    boolean paintCurtain(javax.microedition.lcdui.Graphics graphics) {
        return false;
    }
    int effectFrame;
}
