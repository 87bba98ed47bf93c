/*
 * Collects the fonts a script needs and resolves where each font lives on disk. The constructor
 * indexes every installed font. parseText then finds the font names in the script and adds a
 * FontRec for each new one to a shared table. Both maps are static, so all instances share them,
 * and a new instance wipes the earlier results. The constructor must run first: until then
 * isInstalledFonts is false for every name. getFontPath reads the platform path by reflection on
 * internal sun.font classes.
 */
package cyvavo.engine.graphics;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontPreload {
    /**
     * Keyed by the font name exactly as written in the script, so one name maps to one FontRec for
     * the whole process.
     */
    static Hashtable<String, FontRec> allFonts = new Hashtable<>();

    static HashMap<String, java.awt.Font> allInstalledFonts = new HashMap<>();

    public FontPreload() throws Exception {
        FontPreload.allInstalledFonts.clear();
        FontPreload.allFonts.clear();

        var ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        var fonts = ge.getAllFonts();
        for (var font : fonts) {
            // The key is the US-locale face name, so lookups must use that exact spelling; fonts
            // that share a face name overwrite one another.
            allInstalledFonts.put(font.getFontName(Locale.US), font);
        }
    }

    public static boolean isInstalledFonts(String fontName) {
        return allInstalledFonts.containsKey(fontName);
    }

    public static String getFontPath(Font font) throws Exception {
        var font2D = Class.forName("sun.font.FontUtilities")
                .getDeclaredMethod("getFont2D", Font.class)
                .invoke(null, font);

        // platName is declared on PhysicalFont, so Field.get throws if the resolved Font2D is not
        // an instance of that class.
        Field platName = Class.forName("sun.font.PhysicalFont").getDeclaredField("platName");
        platName.setAccessible(true);
        return (String) platName.get(font2D);
    }

    public static String getFontPath(String fontName) throws Exception {
        try {
            var font = new Font(fontName, Font.PLAIN, 24);
            var font2D = Class.forName("sun.font.FontUtilities")
                    .getDeclaredMethod("getFont2D", Font.class)
                    .invoke(null, font);

            Field platName = Class.forName("sun.font.PhysicalFont").getDeclaredField("platName");
            platName.setAccessible(true);
            return (String) platName.get(font2D);
        } catch (Exception ex) {
            // Any failure, reflection errors included, is reported with only the font name and
            // without the original cause.
            throw new Exception("Can`t load font: " + fontName);
        }
    }

    public void addFont(String fontName) throws Exception {
        if (!allFonts.containsKey(fontName)) {
            allFonts.put(fontName, new FontRec(fontName));
        }
    }

    public Hashtable<String, FontRec> getFonts() {
        return allFonts;
    }

    public static boolean containsFont(String fontName) {
        return allFonts.containsKey(fontName);
    }

    public void parseText(String[] text) throws Exception {
        try {
            String s = String.join("\n", text);

            // Without DOTALL, .* stays on one line and is greedy, so group 2 runs to the last ");"
            // on that line; for setFont("Arial", 1, 24); group 2 is "Arial", 1, 24.
            Pattern p = Pattern.compile("\\s*(new\\s+|set)Font\\s*\\((.*)\\);");
            Matcher m = p.matcher(s);

            while (m.find()) {
                String[] arg = m.group(2).split(",");
                // The call needs exactly three comma-separated parts, so a name containing a
                // comma, or a second call on the same line, makes the whole parse fail.
                if (arg.length != 3) {
                    throw new Exception("argument count doesn`t match\n" + m.group(1));
                }

                // Quotes are removed and the name is trimmed, so "Arial" becomes Arial before it
                // is looked up or added.
                arg[0] = arg[0].replace("\"", "").trim();
                this.addFont(arg[0]);
            }
        } catch (Exception ex) {
            throw new Exception("FontPreload:\n" + ex.getMessage());
        }
    }
}
