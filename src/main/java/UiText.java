/**
 * Holds per-language UI labels, the text resource ids and menu layout values. Every label array
 * and textResources use one order, English, French, Italian, German, Spanish, so a language index
 * from 0 to 4 selects the same language in each. getPauseLabel follows that order, returning
 * "Pause" for 0, 1 and 3 and "Pausa" for any other value. Extending GameConstants lets the
 * resource ids be used here without qualification.
 */
public class UiText extends GameConstants {
    
    // Labels, one per language
    public static final String[] okLabels = new String[]{"OK", "OK", "OK"
            , "OK", "OK"};
    public static final String[] backLabels = new String[]{"Back", "Retour", "Indietro"
            , "Zurück", "Volver"};
    public static final String[] loadingLabels = new String[]{"Loading...", "Chargement...", "Caricamento..."
            , "Ladevorgang läuft...", "Cargando..."};
    public static final String[] exitLabels = new String[]{"Exit", "Quitter", "Esci"
            , "Beenden", "Salir"};
    public static final String[] selectLabels = new String[]{"Select", "Sélectionner", "Scegli"
            , "Auswählen", "Elegir"};

    /**
     * The resource ids come from GameConstants, so they follow any change there.
     */
    public static int menuData = menuResource;
    public static int[] textResources = new int[]{englishTextResource , frenchTextResource,
            italianTextResource , germanTextResource , spanishTextResource};


    public static String getPauseLabel(int language) {
        switch (language) {
		            case 0:
		            case 1:
		            case 3:
                return "Pause";
            default:
                return "Pausa";
        }
    }

    public static boolean okOnLeft = true;
    public static int margin = 5;
    public static int padding = 5;
    public static int borderWidth = 2;
    public static int labelHeight = 26;

    public static int titleOffset = 17;
    public static int startIndex = 0;
    public static int shadowColor = 0x404040;
}
