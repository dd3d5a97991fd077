import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level of the started phone, loaded and ticked on the test thread by its own loader and
 * update, outside the screen stack, so that the rule tests can set up a situation and take one
 * step at a time.
 */
public class Bench {
    static final int PX = 4096;
    static Graphics screen;
    static GameLevel last;

    /**
     * Loads level {@code index} (0-3) through the level's own loading steps, after retiring the
     * previous one as the app does when a screen leaves (event 1, then clearSprites: its sprites
     * stop being the shared templates that later sprites of the same resource copy).
     */
    static GameLevel level(int index) {
        if (SWGGApp.instance == null)
            Phone.firstBoot();
        if (screen == null)
            screen = Image.createImage(128, 128).getGraphics();
        if (last != null) {
            last.handleEvent(last, 1, null, 0);
            last.clearSprites();
        }
        GameLevel level = last = new GameLevel();
        level.levelIndex = index;
        int step = 0;
        while (step != 100) {
            step = level.getPercent(step);
            if (step < 0)
                throw new AssertionError("level " + index + " failed to load");
        }
        level.paintSprites(screen);
        return level;
    }

    /** One frame of {@code ms} milliseconds: the level's update, then its paint (which moves the clip). */
    static void tick(GameLevel level, int ms) {
        level.update(ms);
        level.paintSprites(screen);
    }

    static void ticks(GameLevel level, int n, int ms) {
        for (int i = 0; i < n; i++)
            tick(level, ms);
    }

    /** Has a gunner fire at once, through its own firing rule; returns the shot it fired. */
    static Projectile fire(GameLevel level, Enemy gunner) {
        gunner.attackCooldown = 0;
        gunner.recoverCooldown = 0;
        gunner.fireProjectile();
        return (Projectile) level.sprites.lastElement();
    }

    /** Puts the wingman with the given health right ahead of the player, who fires. */
    static void shootWingman(GameLevel level, int health) {
        Tank player = level.player, wingman = level.wingman;
        wingman.health = health;
        wingman.setPosition(player.x, player.y - 20 * PX, wingman.depth);
        player.fire();
        tick(level, 0);
    }

    /** Takes a pickup from its pool and puts it in play, as spawnFromMap does. */
    static Layer pickup(GameLevel level, int x, int y) {
        Layer pickup = (Layer) level.pickupPool.lastElement();
        level.pickupPool.removeElement(pickup);
        pickup.flags |= 2;
        pickup.setPosition(x, y, y);
        level.addSprite(pickup);
        return pickup;
    }

    static int count(java.util.Vector sprites, int flag) {
        int n = 0;
        for (int i = 0; i < sprites.size(); i++)
            if ((((Layer) sprites.elementAt(i)).flags & flag) != 0)
                n++;
        return n;
    }

    /** Takes an enemy from a pool and puts it in play, as spawnFromMap does. */
    static Enemy spawn(GameLevel level, java.util.Vector pool, int x, int y) {
        Enemy enemy = (Enemy) pool.lastElement();
        pool.removeElement(enemy);
        enemy.resetState();
        enemy.setPosition(x, y, y);
        level.addSprite(enemy);
        return enemy;
    }
}
