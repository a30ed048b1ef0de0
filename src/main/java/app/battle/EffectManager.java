package app.battle;


public final class EffectManager {
    static boolean heroFrozen;
    short[][] origin;
    java.util.Vector drops;
    static byte skillKind(int skillId) {
        return 0;
    }
    void spawn(int x, int y, int direction, int graphic, int skillId, Unit owner) {
    }
    void runCommand(int action, int value, int mode) {
    }
    EffectManager(GameLevel level) {
    }
    java.util.Vector projectiles;
    void spawnEffectAt(int id, int a, int b, int tileX, int tileY, int c) {
    }
    boolean spawnEffect(int itemId, int limit, int count, boolean flag) {
        return false;
    }
    void onUnitKilled(Unit unit) {
    }
    boolean useSkill(Unit unit, byte[] skill, int direction, int slot, int mode) {
        return false;
    }
    void clearSkill(int direction) {
    }
}
