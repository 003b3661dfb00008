/*
 * Loads the strings of the chosen language from a bundled resource into a table and hands them out
 * by key, with a fallback for missing keys. listLanguages reads /lang/index to turn SaveStorage's
 * language index into a file name. The constructor then keeps only entries whose key starts with
 * the caller's prefix, or with "." for shared strings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class LocalizedStrings {
    private Hashtable strings;

    public LocalizedStrings(String prefix) throws IOException {
        this.strings = new Hashtable();
        // With no language chosen (-1) the table stays empty, so getString returns every default
        // unchanged.
        if (SaveStorage.getLanguageIndex() == -1) {
            return;
        }

        // The language index selects a file name from the index list; for example, index 1 picks
        // the second name listed.
        String path = new StringBuffer().append("/lang/").append(listLanguages(true)[SaveStorage.getLanguageIndex()]).toString();
        InputStream stream = null;

        try {
            if ((stream = this.getClass().getResourceAsStream(path)) == null) {
                throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
            }

            DataInputStream in = new DataInputStream(stream);

            // Each entry is one readUTF record (a two-byte length, then modified UTF-8), read
            // until available() reports nothing left.
            while (in.available() > 0) {
                String line = in.readUTF();
                if (line.startsWith(prefix) || line.startsWith(".")) {
                    int space;
                    // Splits at the first space: "gamemenu.title Game menu" gives key
                    // "gamemenu.title" and value "Game menu". Lines without a space are skipped,
                    // and a repeated key keeps the later value.
                    if ((space = line.indexOf(' ')) != -1) {
                        String key = line.substring(0, space).trim();
                        String value = line.substring(space, line.length()).trim();
                        this.strings.put(key, value);
                    }
                }
            }
        } finally {
            if (stream != null) {
                stream.close();
            }

        }
    }

    // Returns the first token of each index line when fileNames is set, otherwise the rest of the line
    public static String[] listLanguages(boolean fileNames) {
        String path = "/lang/index";

        try {
            InputStream stream = null;
            try {
                Vector languages = new Vector();
                // The leading slash makes the lookup absolute, so String's class works as the
                // anchor.
                if ((stream = path.getClass().getResourceAsStream(path)) == null) {
                    throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
                }

                DataInputStream in = new DataInputStream(stream);

                while (in.available() > 0) {
                    String line = in.readUTF();
                    int space;
                    if ((space = line.indexOf(' ')) != -1) {
                        String fileName = line.substring(0, space).trim();
                        String displayName = line.substring(space, line.length()).trim();
                        if (fileNames) {
                            languages.addElement(fileName);
                        } else {
                            languages.addElement(displayName);
                        }
                    }
                }

                String[] result = new String[languages.size()];
                languages.copyInto(result);
                return result;
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println(new StringBuffer().append("WARNING: Can't load language list file: ").append(path).toString());
            return null;
        }
    }

    /**
     * A missing key returns defaultValue; a stored value is never null because Hashtable rejects
     * null values.
     */
    public final String getString(String key, String defaultValue) {
        String value;
        if ((value = (String) this.strings.get(key)) == null) {
            value = defaultValue;
        }

        return value;
    }
}
