/*
 * Keeps the app's configuration offline under a "config" folder in the app's files directory.
 * saveConfiguration writes an Instance and User pair with Java serialization to the file
 * "configurationData", and loadConfiguration reads it back. saveImage and loadImage store named
 * PNG bitmaps in the same folder. clearCache deletes the whole folder, which removes both the
 * configuration and the images.
 */
package com.telraren.eitvplay.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Serialization also writes the instance and user fields, so their types must be serializable for
 * saving to succeed.
 */
public class ConfigStore implements Serializable {

    public Instance instance;
    public User user;

    private ConfigStore(Instance instance, User user) {
        this.instance = instance;
        this.user = user;
    }

    public static void clearCache() {
        File directory = getConfigDirectory();
        deleteRecursively(directory);
    }

    /**
     * Deletes children depth-first and then the directory itself. A path that is not a directory,
     * including one that does not exist, is left untouched.
     */
    private static void deleteRecursively(File currentFile) {
        if (currentFile.isDirectory()) {
            String[] children = currentFile.list();
            for (String child : children) {
                File fileToDelete = new File(currentFile, child);
                if (fileToDelete.isDirectory()) {
                    deleteRecursively(fileToDelete);
                    fileToDelete.delete();
                } else {
                    fileToDelete.delete();
                }
            }
            currentFile.delete();
        }
    }

    /**
     * Returns null when the file is missing, cannot be read or deserialized, or holds some other
     * type, because every failure is caught and printed.
     */
    public static ConfigStore loadConfiguration() {

        try {
            File directory = getConfigDirectory();
            File file = new File(directory, "configurationData");
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream oss = new ObjectInputStream(fis);
            Object obj = oss.readObject();
            oss.close();
            if (obj instanceof ConfigStore) {
                return (ConfigStore) obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Bitmap loadImage(String name) {
        File directory = getConfigDirectory();
        if (directory.exists()) {
            File file = new File(directory, name);
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }

    private static File getConfigDirectory() {
        // Formatting "%s" with "config" simply yields "config".
        String dirName = String.format(Locale.getDefault(), "%s", "config");
        Context context = EitvApplication.getInstance();
        return new File(context.getFilesDir(), dirName);
    }

    public static void saveImage(Bitmap image, String name) {
        try {
            File directory = getConfigDirectory();
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(directory, name);

            FileOutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 90, outputStream);

            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any previous configuration file is overwritten. Errors are printed and not reported to the
     * caller.
     */
    public static void saveConfiguration(Instance instance , User user) {

        try {
            ConfigStore store = new ConfigStore(instance, user);

            File directory = getConfigDirectory();
            if (!directory.exists()) {
                directory.mkdirs();
            }

            File file = new File(directory, "configurationData");
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(store);
            oos.flush();
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
