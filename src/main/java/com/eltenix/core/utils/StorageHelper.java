/*
 * Persists objects in the app's internal files directory with Java serialization. Every object
 * file name gets "1" appended, and perUser places it in a subdirectory named by the API key from
 * SdkController. loadObject falls back to a new instance built by the public no-arg constructor
 * whenever reading fails. saveObject overwrites the file, and deleteObject removes it. loadState
 * loads the session state and, when its level is 1, reads the level again from the raw bytes of
 * "b1". Every public method except hasSavedObject is static synchronized, so those calls do not
 * interleave with each other.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.Logger;
import com.eltenix.core.logic.SdkController;
import com.eltenix.core.logic.SessionStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

/**
 * Save and load objects from device storage.
 */
public class StorageHelper {
    public static final String TAG = "b";
    /**
     * Maps a nibble value 0–15 to its lowercase hex character for byteToHex.
     */
    private static final String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    private static int hexToInt(String hex) {
        // Parses into a signed int, so eight hex digits above 7fffffff throw
        // NumberFormatException.
        return Integer.parseInt(hex.toUpperCase(Locale.getDefault()), 16);
    }

    /**
     * Load object by file name.
     * @param context application context
     * @param clazz object class
     * @param fileName file name (uses like key for load)
     * @param perUser check true if some data separates by users
     * @param <T> object class
     * @return object
     */
    public static synchronized <T> T loadObject(Context context, Class<T> clazz, String fileName, boolean perUser) {
        Logger.debug("ElteNix", "Start load " + fileName);

        FileInputStream s;
        try {
            // The root of the files directory is checked first even when perUser is true, so a
            // root-level file takes precedence. For fileName "b" this is "<filesDir>/b1".
            File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName + "1");
            if (file.exists()) {
                s = new FileInputStream(file);
            } else {
                // Creates the API key subdirectory when perUser is true; otherwise only the files
                // directory itself.
                new File(context.getFilesDir().getAbsolutePath() + File.separator + (perUser ? SdkController.getInstance().getApiKey() + File.separator : "")).mkdirs();
                file = new File(context.getFilesDir().getAbsolutePath() + File.separator + (perUser ? SdkController.getInstance().getApiKey() + File.separator : "") + fileName + "1");
                if (!file.exists()) {
                    // An empty file is left behind. Later loads find it, see no bytes available,
                    // and again return a fresh instance.
                    file.createNewFile();
                    return createInstance(clazz);
                } else {
                    s = new FileInputStream(file);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return createInstance(clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return createInstance(clazz);
        }

        ObjectInputStream ois = null;
        Object in = null;

        try {
            try {
                //retrieve
                if (s.available() > 0) {
                    ois = new ObjectInputStream(s);
                    in = ois.readObject();
                }
            } catch (Exception ex) {
                // Any deserialization failure only logs; in stays null and a fresh instance is
                // returned below.
                Logger.error("ElteNix", ex.getMessage());
            } finally {
                if (ois != null) {
                    ois.close();
                }
                s.close();
            }
        } catch (IOException error) {
            Logger.error("ElteNix", error.getMessage());
        }

        try {
            if (in != null) {
                // An object of another class makes cast throw ClassCastException, which also
                // yields a fresh instance.
                T retrieved = clazz.cast(in);
                if (retrieved != null) {
                    return retrieved;
                } else {
                    return createInstance(clazz);
                }
            } else {
                return createInstance(clazz);
            }
        } catch (ClassCastException e) {
            return createInstance(clazz);
        }
    }

    /**
     * getConstructor finds only a public no-arg constructor. Without one, the caught exceptions
     * are logged and null is returned, so callers of loadObject can get null.
     */
    private static <T> T createInstance(Class<T> clazz) {
        Logger.debug("ElteNix", "Create new " + clazz.getName());

        //not retrieved, create new
        //use reflection for generics
        try {
            return clazz.getConstructor().newInstance();
        } catch (InstantiationException e) {
            Logger.debug("ElteNix", "", e);
        } catch (IllegalAccessException e) {
            Logger.debug("ElteNix", "", e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Load session storage object.
     * @param context application context
     * @return session storage object
     */
    public static synchronized SessionStorage loadState(Context context) {
        // The session state is always loaded from the root of the files directory, never per user.
        SessionStorage state = loadObject(context, SessionStorage.class, SessionStorage.TAG, false);

        if (state.getLevel() == 1) {
            FileInputStream s = null;
            try {
                // Rereads the file named "b1" from the root of the files directory as raw bytes,
                // outside serialization.
                s = new FileInputStream(new File(context.getFilesDir().getAbsolutePath() + File.separator + "b1"));
                int i;
                // The buffer is sized from available(), so a single read normally takes the whole
                // file and the loop body runs once.
                byte[] bytes = new byte[s.available()];

                while ((i = s.read(bytes)) != -1) {
                    // the level is taken from the four bytes following the "7870" marker in the raw file
                    String hex = bytesToHex(bytes);
                    int start = hex.indexOf("7870");
                    // Example: if "7870" starts at index k, characters k+4 to k+11 are parsed, so
                    // "0000000a" sets the level to 10. A parse or substring failure is caught
                    // below and the level stays 1.
                    i = hexToInt(hex.substring(start + 4, start + 12));
                    state.setLevel(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return state;
    }

    private static String byteToHex(byte b) {
        // Returns hexadecimal representation of byte 'b'
        return HEX_DIGITS[(b >>> 4) & 0x0f] + HEX_DIGITS[b & 0x0f];
    }

    private static String bytesToHex(byte[] b) {
        // Null and empty input both give "", so a later indexOf finds no marker.
        if (b == null || b.length == 0) {
            return "";
        }

        // Two hex characters per byte, so the builder never has to grow.
        StringBuilder buffer = new StringBuilder(b.length * 2);

        for (int i = 0; i < b.length; i++) {
            buffer.append(byteToHex(b[i]));
        }
        return buffer.toString();
    }

    /**
     * Read string by file name.
     * @param filename file name (uses like key for load)
     * @return string
     */
    public static synchronized String readString(File filename) {
        // Returns the first serialized object only if it is a String. A missing file, a corrupt
        // stream, an unknown class or a non-String object all give null.
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(filename);
            ois = new ObjectInputStream(fis);

            Object readObject = ois.readObject();

            if (readObject != null) {
                if (readObject instanceof String) {
                    return (String) readObject;
                } else {
                    return null;
                }
            } else {
                return null;
            }

        } catch (FileNotFoundException e) {
            Logger.error("ElteNix", "Couldn't open " + filename.getName());
        } catch (StreamCorruptedException e) {
            Logger.error("ElteNix", "StreamCorruptedException");
        } catch (IOException e) {
            Logger.error("ElteNix", "IOException while reading");
        } catch (ClassNotFoundException e) {
            Logger.error("ElteNix", "ClassNotFoundException");
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Logger.debug("ElteNix", "IOException while cleaning up", e);
            }
        }
        return null;
    }

    /**
     * Write string by file name.
     * @param context application context
     * @param filename file name (uses like key for save)
     * @param s string
     */
    public static synchronized void writeString(Context context, String filename,
                                                String s) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            // Writes to exactly filename in the files directory with no "1" appended; MODE_PRIVATE
            // replaces any existing contents.
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(s);

        } catch (IOException e) {
            Logger.error("ElteNix", "Couldn't open " + filename + "1 for writing");
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Logger.error("ElteNix", "IOException while cleaning up");
                e.printStackTrace();
            }

        }
    }

    /**
     * Save object by file name.
     * @param context application context
     * @param object container
     * @param fileName file name (uses like key for save)
     * @param perUser check true if some data separates by users
     * @return true if success
     */
    public static synchronized boolean saveObject(Context context, Object object, String fileName, boolean perUser) {
        Logger.debug("ElteNix", "Start save " + fileName);

        // Null is refused before the disk is touched, so an existing file is left as it is.
        if (object == null) {
            Logger.debug("ElteNix", fileName + ": nothing to save");
            return false;
        }

        FileOutputStream fos = null;
        // With perUser the file is written only under the API key directory, while loadObject
        // checks the root path first.
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + (perUser ? SdkController.getInstance().getApiKey() + File.separator : "") + fileName + "1");

        new File(context.getFilesDir().getAbsolutePath() + File.separator + (perUser ? SdkController.getInstance().getApiKey() + File.separator : "")).mkdirs();

        try {
            // Opening truncates any existing file. If opening fails, fos stays null and false is
            // returned.
            fos = new FileOutputStream(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (fos == null) {
            return false;
        }

        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(fos);
            out.writeObject(object);
            // reset clears the stream's table of written objects; true is returned after the
            // finally block closes both streams.
            out.reset();
            return true;
        } catch (IOException e) {
            Logger.error("ElteNix", e.getMessage());
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Find object by file name.
     * @param context application context
     * @param fileName file name
     * @return true if object found
     */
    public static boolean hasSavedObject(Context context, String fileName) {
        // Checks only the root path, so objects saved with perUser are not seen. Unlike the other
        // methods it is not synchronized.
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName + "1");
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Delete object by file name.
     * @param context application context
     * @param fileName file name (uses like key for delete)
     * @return true if success
     */
    public static synchronized boolean deleteObject(Context context, String fileName) {
        final String path = context.getFilesDir().getAbsolutePath() + File.separator;
        final String apiKey = SdkController.getInstance().getApiKey();

        // Tries the root path first and the API key subdirectory second, and deletes at most one
        // of them: for "x" and key "k", "<filesDir>/x1" before "<filesDir>/k/x1".
        File file = new File(path + fileName + "1");

        if (!file.exists()) {
            Logger.debug("ElteNix", "Old storage not found, try delete new...");
            file = new File(path + apiKey + File.separator + fileName + "1");
        }

        if (!file.exists()) {
            return false;
        }

        // The result of File.delete is passed straight back, so false can also mean the file could
        // not be removed.
        return file.delete();
    }
}
