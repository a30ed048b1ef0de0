package app.battle;


public final class EffectManager {
}
