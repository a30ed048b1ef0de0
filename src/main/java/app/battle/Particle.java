package app.battle;


public final class Particle {
    Particle(int x, int y, GameLevel level, int kind) {
    }
    void update(int kind) {
    }
}
