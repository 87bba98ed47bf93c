package cyvavo.engine.graphics;

public class FontRec {
    public String path;
    public String fontName;

    /**
     * An installed font gets its platform file path. Any other name is treated as a file under
     * lib/fonts/ with .ttf as the default extension; for example, "Foo" becomes lib/fonts/Foo.ttf.
     */
    public FontRec(String fontName) throws Exception {
        if (FontPreload.isInstalledFonts(fontName)) {
            this.path = FontPreload.getFontPath(fontName);
            this.fontName = fontName;
        }
        else
        {
            fontName = fontName.replace("\\", "/");
            // The first dot of the file name starts the extension, so "My.Font.otf" keeps the
            // extension ".Font.otf"; dots in the folders before the last slash don't count.
            int indexDot = fontName.indexOf(".", fontName.lastIndexOf("/"));
            int indexSlash = fontName.lastIndexOf("/");
            this.path = "lib/fonts/";
            String ext =".ttf";
            if (indexDot>-1) {
                ext=fontName.substring(indexDot);
                fontName=fontName.substring(0,indexDot);
            }
            // With a slash, the given path is used as is, not under lib/fonts/; for example,
            // "fonts/My.otf" gives path "fonts/My.otf" and fontName "My".
            if (indexSlash>-1)
            {
                this.path=fontName+ext;
                fontName=fontName.substring(indexSlash+1);
                this.fontName = fontName;
            }
            else
            {
                this.path += fontName + ext;
                this.fontName = fontName;
            }
        }
    }
}
