package com.jalrelin.voip.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Provides access to values stored in a properties file, with basic
 * conversion of values to numeric and boolean types.
 */
public final class Config implements Serializable {
    private volatile Properties backing = new Properties();

    /**
     * Unsets the given property.
     *
     * @param key
     */
    public void unset(String key) {
        backing.remove(key);
    }

    /**
     * Resets all properties.
     */
    public void clear() {
        backing.clear();
    }

    public void set(String key, int value) {
        backing.setProperty(key, String.valueOf(value));
    }

    public void set(String key, long value) {
        backing.setProperty(key, String.valueOf(value));
    }

    public void set(String key, float value) {
        backing.setProperty(key, String.valueOf(value));
    }

    public void set(String key, double value) {
        backing.setProperty(key, String.valueOf(value));
    }

    public void set(String key, boolean value) {
        backing.setProperty(key, String.valueOf(value));
    }

    /**
     * Sets a value that can not be represented by any other set method. A null
     * value unsets the property.
     *
     * @param key
     * @param value
     */
    public void set(String key, String value) {
        if (value == null) {
            unset(key);
        } else {
            backing.setProperty(key, value.trim());
        }
    }

    public Map<Object, Object> getProperties() {
        return Collections.unmodifiableMap(backing);
    }

    /**
     * Basic get method. It performs no validation, but trims all values.
     *
     * @param key
     * @return
     */
    public String get(String key) {
        String value = backing.getProperty(key);
        return value == null ? null : value.trim();
    }

    /**
     * Basic get method. It performs no validation, but trims all values.
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String get(String key, String defaultValue) {
        String value = backing.getProperty(key, defaultValue);
        return value == null ? null : value.trim();
    }

    public int getInt(String key, int defaultValue) {
        try {
            String s = get(key);
            return s == null ? defaultValue : Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            String s = get(key);
            return s == null ? defaultValue : Long.parseLong(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            String s = get(key);
            return s == null ? defaultValue : Float.parseFloat(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        try {
            String s = get(key);
            return s == null ? defaultValue : Double.parseDouble(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * returns true only if the value is specified and equals "true"
     *
     * @param key
     * @return
     */
    public boolean getBoolean(String key) {
        return "true".equals(get(key));
    }

    /**
     * returns defaultValue if the value is unspecified, otherwise true only if
     * the value equals "true"
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String s = get(key);
        return s == null ? defaultValue : "true".equals(s);
    }

    /**
     * Returns an instance with the contents read from the specified file. Will
     * automatically check for updates once a second and reload the file if it
     * has changed, if autoReload is true.
     *
     * @param fileName
     * @param autoReload
     * @return
     */
    public static Config getInstance(final String fileName, boolean autoReload) {
        final Config config = new Config();
        config.read(fileName);
        if (autoReload) {
            Thread reloadThread = new Thread() {
                @Override
                public void run() {
                    File file = new File(fileName);
                    long lastModified = file.lastModified();
                    while (true) {
                        if (file.lastModified() > lastModified) {
                            lastModified = file.lastModified();
                            config.read(fileName);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            };
            reloadThread.setName("configMonitor");
            reloadThread.setDaemon(true);
            reloadThread.start();
        }

        return config;
    }

    /**
     * Refreshes values from the file.
     *
     * @param filename
     */
    private synchronized void read(String filename) {
        FileInputStream in = null;
        try {
            Properties newBacking = new Properties();
            in = new FileInputStream(filename);
            newBacking.load(in);
            backing = newBacking;
        } catch (Exception e) {
            // ignore
        } finally {
            Util.safeClose(in);
        }
    }

    /**
     * Writes the contents of this object to disk under the given filename.
     *
     * @param filename
     * @return
     */
    public synchronized boolean write(String filename) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            backing.store(out, "");
            out.flush();
        } catch (IOException e) {
            return false;
        } finally {
            Util.safeClose(out);
        }
        return true;
    }
}
