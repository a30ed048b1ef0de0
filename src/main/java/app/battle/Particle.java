package app.battle;


public final class Particle {
}
