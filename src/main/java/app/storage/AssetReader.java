/*
 * Maps a file name to a file in the app's files directory and reads or writes it as text, with the
 * APK assets as a read-only fallback. fileFor is the single path builder and also records the
 * directory in basePath. readFile reports every failure as FileNotFoundException, while readAsset
 * rethrows failures unchecked.
 */
package app.storage;

import android.content.Context;

import app.core.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the downloaded config, translation and help files. They live in the app's
 * private files directory under their plain file names; a name not found there is looked up in
 * the APK assets.
 */
public final class AssetReader {

    /**
     * Empty until fileFor first runs; every read or write then sets it again.
     */
    private static String basePath = "";

    private AssetReader() {
    }

    /** The folder the downloaded files are written to (set on the first write or read). */
    public static String getBasePath() {
        return basePath;
    }

    private static File fileFor(Context context, String name) {
        File dir = context.getFilesDir();
        basePath = dir.getAbsolutePath();
        return new File(dir, name);
    }

    public static void writeFile(Context context, String name, String content) throws IOException {
        // FileOutputStream replaces any earlier content, and the text is written as UTF-8 bytes.
        FileOutputStream out = new FileOutputStream(fileFor(context, name));
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /** Reads a downloaded file; FileNotFoundException when it was never downloaded. */
    public static String readFile(Context context, String name) throws FileNotFoundException {
        File file = fileFor(context, name);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        try {
            return StringUtils.readStream(new FileInputStream(file));
        } catch (IOException e) {
            // A read failure is reported as FileNotFoundException carrying only the message, so
            // callers handle one exception type.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Reads a downloaded file, else the file of that name packed in the APK assets. An IOException
     * (a file that is in neither place) is thrown without being declared; callers catch it.
     */
    public static String readAsset(Context context, String name) {
        try {
            if (name == null) {
                // The null-name case is thrown inside the try, so it leaves through the same
                // unchecked rethrow below.
                throw new FileNotFoundException("no file name");
            }
            File file = fileFor(context, name);
            // A downloaded file wins over the asset of the same name.
            if (file.exists()) {
                return StringUtils.readStream(new FileInputStream(file));
            }
            InputStream in = context.getAssets().open(name);
            return StringUtils.readStream(in);
        } catch (IOException e) {
            // sneakyThrow lets the checked IOException leave without a throws clause. Callers must
            // catch Exception, because the compiler rejects catch (IOException) around this call
            // alone.
            throw AssetReader.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
