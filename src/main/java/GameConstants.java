/**
 * Integer values read by name elsewhere. Change them only together with the code that reads them.
 */
public class GameConstants {
    public static int constantA = 1572865;
public static int constantB = 75235330;
public static int constantC = 111411203;
public static int constantD = 297074692;
public static int constantE = 230359045;
public static int constantF = 19922950;
public static int constantG = 111542279;
public static int constantH = 201916424;
public static int constantI = 174981129;
public static int constantJ = 26148874;
public static int constantK = 63635467;
public static int constantL = 18677772;
public static int constantM = 32047117;
public static int constantN = 202702862;
public static int constantO = 132644879;
public static int constantP = 14417936;
public static int constantQ = 201130001;
public static int constantR = 27918354;
public static int constantS = 91881491;
public static int constantT = 83886100;
public static int constantU = 99745813;
public static int constantV = 93323286;
public static int constantW = 94699543;
public static int constantX = 0;
public static int constantY = -1;
public static int constantZ = 0;
public static int constantAltA = -1;
public static int constantAltB = 14090264;
public static int constantAltC = 0;
public static int constantAltD = 1;
public static int constantAltE = 2;
public static int constantAltF = 3;

}
