/*
 * Loads assets/settings.properties into a static Properties that getProperty reads. Before init
 * runs, every lookup returns null.
 */
package dfc.core.niocore;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * The build settings shipped in assets/settings.properties.
 */
public class BuildSettings {
    private static final String FILE_NAME = "settings.properties";
    private static Properties properties = new Properties();

    public static void init(Context context) {
        Properties loaded = new Properties();
        try {
            InputStream is = context.getAssets().open(FILE_NAME);
            try {
                loaded.load(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Swapped in only after loading. A failed open leaves an empty set, while a failure
        // partway keeps the keys read up to that point.
        properties = loaded;
    }

    public static String getProperty(String name) {
        return properties.getProperty(name);
    }
}
