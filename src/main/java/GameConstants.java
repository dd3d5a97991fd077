/**
 * Holds integer identifiers shared across the game as public static fields: resource ids for the
 * preload, music, splash and menu data, maps, tile sets, enemy kinds and the five language text
 * tables, then a few small coordinate and type values. None of the fields is final, so any code
 * can reassign them. UiText copies menuResource and the text ids when it is initialized, so a
 * value assigned here after that point does not reach those copies.
 */
public class GameConstants {
    public static int preloadResource = 1572865;
public static int ENEMY_APC = 75235330;
public static int musicResource = 111411203;
public static int MAP_1 = 297074692;
public static int TILE_SET_1 = 230359045;
public static int ENEMY_TURRET_SHOT = 19922950;
public static int ENEMY_ROBOT = 111542279;
public static int MAP_2 = 201916424;
public static int splashResource = 174981129;
public static int ENEMY_WAGON_MINE = 26148874;
public static int ENEMY_TANK = 63635467;
public static int ENEMY_BATTALION = 18677772;
public static int ENEMY_GUN = 32047117;
public static int MAP_3 = 202702862;
public static int TILE_SET_2 = 132644879;
public static int ENEMY_BULLET = 14417936;
public static int MAP_4 = 201130001;
public static int menuResource = 27918354;
public static int germanTextResource = 91881491;
public static int englishTextResource = 83886100;
public static int frenchTextResource = 99745813;
public static int italianTextResource = 93323286;
public static int spanishTextResource = 94699543;

public static int constantX = 0;
public static int constantY = -1;
public static int constantZ = 0;
public static int constantAltA = -1;
public static int TYPE_EFFECT = 14090264;
public static int ENEMY_MISSILE = 0;
public static int ENEMY_ROCKET = 1;
public static int MAP_EXTRA_LAYER = 2;
public static int EXPLOSION_SMALL = 3;

}
