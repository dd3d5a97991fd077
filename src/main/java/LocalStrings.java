/**
 * This class consists exclusively of static members holding the 
 * localized strings and related settings.
 * 
 */
public class LocalStrings extends GameConfig {
  
  /**
   * The generic button label for OK.
   */
  public static final String [] okLabels = {
    "OK",
    "OK",
    "OK",
    "OK",
    "OK"
  };

  /**
   * The generic button label for Back.
   */
  public static final String [] backLabels = {
    "Back",
    "Retour",
    "Indietro",
    "Zur\u00fcck",
    "Volver"
  };

  /**
   * The generic label for Loading.
   */
  public static final String [] loadingLabels = {
    "Loading...",
    "Chargement...",
    "Caricamento...",
    "Ladevorgang l\u00e4uft...",
    "Cargando..."
  };

  /**
   * The menu item or submenu label for High Scores.
   */
  public static final String [] highScoresLabels = {
    "High Scores",
    "Meilleurs scores",
    "Classifica",
    "Rekorde",
    "R\u00e9cords"
  };

  /**
   * The menu item or submenu label for Help.
   */
  public static final String [] helpLabels = {
    "Help",
    "Aide",
    "Guida",
    "Hilfe",
    "Ayuda"
  };
  
  /**
   * The label for Name input
   */
  public static final String [] nameLabels = {
    "Name:",
    "Nom:",
    "Nome:",
    "Name:",
    "Nombre:"
  };
  
  /**
   * The label for Password input
   */
  public static final String [] passwordLabels = {
    "Password:",
    "Mot de passe:",
    "Password:",
    "Passwort:",
    "Contrase\u00f1a:"
  };
  
  /**
   * The label for Connecting (or networking)
   */
  public static final String [] connectingLabels = {
    "Connecting...",
    "Connexion...",
    "Connessione in corso...",
    "Verbinde...",
    "Conectando..."
  };
  
  /**
   * The menu item or submenu label for Leader Board.
   */
  public static final String [] leaderBoardLabels = {
    "Leader Board",
    "Tableau des leaders",
    "Tabella leader",
    "Bestenliste",
    "Tabla de r\u00e9cords"
  };

  /**
   * The title of the language chooser page.
   */
  public static final String [] chooseLanguageLabels = {
    "Choose A Language",
    "Choisis une langue",
    "Scegli lingua",
    "Bitte Sprache w\u00e4hlen",
    "Selecciona un idioma"
  };

  /**
   * The exit label or command.
   */
  public static final String [] exitLabels = {
    "Exit",
    "Quitter",
    "Esci",
    "Beenden",
    "Salir"
  };

  /**
   * The select string.
   */
  public static final String [] selectLabels = {
    "Select",
    "S\u00e9lectionner",
    "Scegli",
    "Ausw\u00e4hlen",
    "Elegir"
  };

  /**
   * The results summary with times and scores.
   */
  public static String [] timeFormats = {
    "Completion time: %d:%d||Best time: %d:%d||Score: %d|Bonus: %d|Total: %d",
    "Temps: %d:%d||Le meilleur temps: %d:%d||Score: %d|Points de bonification: %d|Points Totaux: %d",
    "Tempo: %d:%d||Tempo migliore: %d:%d||Punti: %d|Punti di indennit\u00e0: %d|Punti Totali: %d",
    "Zeit: %d:%d||Beste Zeit: %d:%d||Punkte: %d|Punkte als bonus: %d|Gesamtpunkte: %d",
    "Tiempo: %d:%d||Mejor tiempo: %d:%d||Puntos: %d|Puntos de la prima: %d|Puntos Totales: %d"
  };  
  
  /**
   * The name of the paused label.
   */
  public static final String [] pauseLabels = {
    "Pause",
    "Pause",
    "Pausa",
    "Pause",
    "Pausa"
  };
  
   
  /**
   * Per-language codes.
   */
  public static int [] optionCodes = {
    GameConfig.configP,
    GameConfig.configQ,
    GameConfig.configS,
    GameConfig.configR,
    GameConfig.configT
  };

  /**
   * Used as the code when no per-language entry applies.
   */
  public static int defaultCode = 
      GameConfig.configUpperV;

  /**
   * Alternate per-language codes.
   */
  public static int [] altCodes = {
    GameConfig.configUpperX,
    GameConfig.configUpperY,
    GameConfig.configUpperZ,
    GameConfig.configUpperW,
    GameConfig.configAb
  };
  
  public static boolean flagOn = true;
  public static boolean flagOff = false; 
  
  /**
   * Layout metrics are in pixels. textColor is 0xRRGGBB.
   */
  public static int headerHeight = 26;
  public static int rowHeight = 22;
  public static int buttonHeight = 31;
  public static int footerY = 38;
  public static int fontSize = 24;
  public static int padding = 8;
  public static int textColor = 0x404040;
  
}
