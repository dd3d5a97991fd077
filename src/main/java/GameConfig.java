/**
 * Holds a flat set of public static int settings that other classes read by name. LocalStrings
 * extends this class and copies several of them into its per-language code tables. The fields are
 * not final, so any code can reassign them at run time. A value already copied into an array when
 * LocalStrings is initialized does not follow such later changes. Most values are large numbers
 * whose meaning is not expressed here; only configHb, configMb, configNb, configPb, configRb and
 * configSb hold small values.
 */
public class GameConfig {
  public static int configA = 106496001;
  public static int configB = 272695298;
  public static int configC = 91553795;
  public static int configD = 80871428;
  public static int configE = 364576773;
  public static int configF = 777781254;
  public static int configG = 59703303;
  public static int configH = 91815944;
  public static int configI = 69468169;
  public static int configJ = 365625354;
  public static int configK = 231145483;
  public static int configL = 173211660;
  public static int configM = 18153485;
  public static int configN = 40304654;
  public static int configO = 19922959;
  /**
   * LocalStrings reads this as the first entry of optionCodes, followed by configQ, configS,
   * configR and configT in that order, so configS comes before configR.
   */
  public static int configP = 15925264;
  public static int configQ = 9830417;
  public static int configR = 9764882;
  public static int configS = 9830419;
  public static int configT = 12320788;
  public static int configU = 53542933;
  public static int configV = 47579158;
  public static int configW = 138084375;
  public static int configX2 = 18087960;
  public static int configY = 23134233;
  public static int configZ = 90832922;
  public static int configUpperA = 68223003;
  public static int configUpperB = 80871452;
  public static int configUpperC = 336396317;
  public static int configUpperD = 370999326;
  public static int configUpperE = 22478879;
  public static int configUpperF = 174981152;
  public static int configUpperG = 32243745;
  public static int configUpperH = 65077282;
  public static int configUpperI = 55509027;
  public static int configUpperJ = 95944740;
  public static int configUpperK = 33554469;
  public static int configUpperL = 67698726;
  public static int configUpperM = 74842151;
  public static int configUpperN = 270204968;
  public static int configUpperO = 283705385;
  public static int configUpperP = 28049450;
  public static int configUpperQ = 67698731;
  public static int configUpperR = 24903724;
  public static int configUpperS = 268107821;
  public static int configUpperT = 50855982;
  public static int configUpperU = 1183711279;
  /**
   * LocalStrings reads this as its defaultCode.
   */
  public static int configUpperV = 28704816;
  /**
   * This is the fourth altCodes entry in LocalStrings, after configUpperX, configUpperY and
   * configUpperZ, with configAb last.
   */
  public static int configUpperW = 261619761;
  public static int configUpperX = 266076210;
  public static int configUpperY = 278528051;
  public static int configUpperZ = 269680692;
  public static int configAb = 272695349;
  public static int configBb = 592445494;
  public static int configCb = 41025591;
  public static int configDb = 36372536;
  public static int configEb = 54984761;
  public static int configFb = 60358714;
  public static int configGb = 87949371;
  public static int configHb = 60;
  public static int configIb = 65404988;
  public static int configJb = 138018877;
  public static int configKb = 108331070;
  public static int configLb = 72876095;
  public static int configMb = 63;
  public static int configNb = 64;
  public static int configOb = 534446144;
  public static int configPb = 64;
  public static int configQb = 30343233;
  public static int configRb = 0;
  public static int configSb = 1;
  
  
}
