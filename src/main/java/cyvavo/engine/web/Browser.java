/*
 * Opens a page in the system browser as a side effect of construction. Non-localhost names are
 * resolved as files inside htmlViewTemp under the working directory, and localhost URLs are
 * converted to a URI. Desktop.browse is used where supported except on Linux; otherwise xdg-open
 * runs on Linux and the open command elsewhere. Every failure is printed rather than thrown.
 */
package cyvavo.engine.web;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URL;

import org.lwjgl.system.Platform;

public class Browser {
	URI uri;
	
    public Browser(String url){
        // If a localhost url, keep url, otherwise, use local file in htmlViewTemp.
        if (!url.startsWith("http://localhost")){
            url = new File("").getAbsolutePath() + "/htmlViewTemp/" + url;
            uri = new File(url).toURI();
        }
        else { 
        	try {
                // Only spaces are percent-encoded; any other character must already be valid for
                // URL.toURI.
                url = url.replace(" ", "%20"); 
                uri = new URL(url).toURI();
            }
            catch (Exception ex) {
                System.out.println("Can't open/convert url: " + url + "\n" + ex.getMessage());
            }
        }

        if(Desktop.isDesktopSupported() && Platform.get() != Platform.LINUX) {
            Desktop desktop = Desktop.getDesktop();

            try {
                desktop.browse(uri);
            }
            catch (Exception ex){
                System.out.println("Can't open htmlViewTemp file: " + url + "\n" + ex.getMessage());
            }
        }
        else {
            try {
                if (Platform.get() == Platform.LINUX) {
                    Runtime runtime = Runtime.getRuntime();
                    // The command gets the url string rather than uri, and the process is not
                    // waited for.
                    runtime.exec(new String[] {"xdg-open", url});
                }
                else {
                    ProcessBuilder pb = new ProcessBuilder ("open", url);
                    Process p = pb.start();

                    // A nonzero exit status from open is turned into an exception, which the catch
                    // below prints.
                    if (p.waitFor() != 0){
                        throw new Exception("Can't open file: " + url);
                    }
                }
            }
            catch (Exception ex){
                System.out.println("Can't open htmlViewTemp file: " + url + "\n" + ex.getMessage());
            }
        }
    }
}
