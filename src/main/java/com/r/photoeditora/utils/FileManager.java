/*
 * Gives one shared object, built from the application context, that resolves app storage
 * locations. It creates the "db" and "header" folders under internal files and a dot-named folder
 * on external storage when they are missing. It also saves and loads a single integer count as
 * decimal text in a file inside that external folder.
 */
package com.r.photoeditora.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager {
    /**
     * volatile plus the second null check inside the lock means at most one instance is created,
     * even when several threads call getInstance together.
     */
    private static volatile FileManager instance;

    private Context context;

    public static FileManager getInstance(Context context) {
        if (instance==null) {
            synchronized (FileManager.class) {
                if (instance==null) {
                    // Keeping the application context means the singleton never holds on to the
                    // Activity that first asked for it.
                    instance = new FileManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private FileManager(Context context) {
        this.context = context;
    }

    public File dbDir() {
        File dir = new File(context.getFilesDir(), "db");
        if (!dir.exists() || !dir.isDirectory()) {
            // The result of mkdirs is not checked, so the returned File may still not exist if
            // creation failed.
            dir.mkdirs();
        }
        return dir;
    }

    public File getDB() {
        return new File(dbDir(), "data.db");
    }

    public File headerDir() {
        File dir = new File(context.getFilesDir(), "header");
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File hideDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), ".com.r.photoeditora");
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Reads the whole file as text and parses it as an int. Any exception, such as a missing file
     * or non-numeric text, is printed and gives 0.
     */
    public int getFreeCount() {
        FileInputStream fInputStream = null;
        try {
            File cc = new File(hideDir(), "com.r.photoeditora");
            fInputStream = new FileInputStream(cc);
            // available() sets the buffer size, so the whole file is read in one go.
            byte[] buffer = new byte[fInputStream.available()];
            fInputStream.read(buffer);
            fInputStream.close();
            return Integer.parseInt(new String(buffer));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (fInputStream!=null) {
                try {
                    fInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setFreeCount(int count) {
        FileOutputStream outputStream = null;
        try {
            File file = new File(hideDir(), "com.r.photoeditora");
            // Deleting and recreating means the new count fully replaces the old contents. For
            // example, 42 is written as the text "42", which getFreeCount parses back to 42.
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            if (!file.exists() || !file.isFile()) {
                file.createNewFile();
            }
            outputStream = new FileOutputStream(file);
            outputStream.write((count+"").getBytes());
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream!=null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
