package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * One piece of weather in screen space: kind 1 snow, kind 2 rain. It falls speed px a tick (a
 * random speed between the two constructor values; snow at a quarter of it, drifting), and
 * starts again above the screen once it has left it.
 */
public final class Particle {
    private GameLevel level;
    private int kind;
    int x;
    int y;
    private int speed;

    Particle(int maxSpeed, int minSpeed, GameLevel level, int kind) {
        this.level = level;
        this.kind = kind;
        this.speed = minSpeed + level.randomInt(maxSpeed - minSpeed + 1);
        this.x = level.randomInt(DataReader.screenWidth);
        this.y = level.randomInt(DataReader.screenHeight);
    }

    void update(int kind) {
        if (kind == 1) {
            this.y += this.speed / 4 + 1;
            this.x += this.level.randomInt(3) - 1;
        }
        else {
            this.y += this.speed;
            this.x -= this.speed / 4;
        }
        if (this.y > DataReader.screenHeight || this.x < 0) {
            this.x = this.level.randomInt(DataReader.screenWidth + DataReader.screenHeight / 4);
            this.y = -this.level.randomInt(this.speed + 1);
        }
        // Weather moves every tick, so the world is redrawn every tick while it lasts.
        this.level.dirtyFlags |= 0x1;
    }

    /**
     * Draws the level's weather (null when the level has none) over the world.
     */
    static void paint(Particle[] particles, Graphics graphics) {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; ++i) {
            final Particle particle = particles[i];
            if (particle.kind == 1) {
                graphics.setColor(16777215);
                graphics.fillRect(particle.x, particle.y, 2, 2);
            }
            else {
                graphics.setColor(11184895);
                graphics.drawLine(particle.x, particle.y, particle.x + particle.speed / 4, particle.y - particle.speed);
            }
        }
    }
}
