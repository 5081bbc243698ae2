/*
 * Reads and writes string values in INI-style files, with the caller passing a file path on each
 * call. Every public method is synchronized on the class and checks its arguments first. It then
 * gets a parsed IniFile from a per-path cache through LoadIniFile, which creates an empty file on
 * disk when none exists. Methods that change data call save right after the change, so the file on
 * disk is rewritten each time. Failures never reach the caller as exceptions: they come back as an
 * empty string or false, and a warning is logged.
 */
package com.norravo.tool;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IniFileHelper {
    private static final String TAG = "IniFileHelper";

    /**
     * Cache of parsed files keyed by File, so each path is parsed once per process. File equality
     * compares path strings, so "a.ini" and "./a.ini" get separate entries. Only synchronized
     * static methods touch it, and they run one at a time.
     */
    private static HashMap<File, IniFile> mIniFiles = new HashMap<File, IniFile>();

    /**
     * Returns the cached IniFile, or creates the file if it is absent and parses it. Returns null
     * when the file can't be created or parsing throws. Nothing is cached in that case, so the
     * next call tries again.
     */
    private static IniFile LoadIniFile(String fileName) {
        File file = new File(fileName);
        if (mIniFiles.containsKey(file)) {
            return mIniFiles.get(file);
        }
        Log.w(TAG, "LoadIniFile fileName:" + fileName);

        try {
            if (false == file.exists()) {
                // createNewFile returns false if the file appeared in the meantime, and that case
                // also yields null here.
                if (false == file.createNewFile()) {
                    return null;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "LoadIniFile fileName:" + fileName + " ex:" + e.getMessage());
            return null;
        }

        IniFile iniFile = null;
        try {
            iniFile = new IniFile(file);
            mIniFiles.put(file, iniFile);
        } catch (Exception e) {
            Log.w(TAG, "LoadIniFile Exception iniFile:" + iniFile + " fileName:" + fileName);
        }

        return iniFile;
    }

    public synchronized static String GetInifileString(String grpName, String keyName, String fileName) {
        // The empty string is the result for bad arguments, an unloadable file, a missing key and
        // errors alike, so callers can't tell these cases apart.
        String rslt = "";
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(grpName) || TextUtils.isEmpty(keyName)) {
            return rslt;
        }

        IniFile iniFile = LoadIniFile(fileName);
        if (null == iniFile) {
            return rslt;
        }

        try {
            Object obj = iniFile.get(grpName, keyName);
            if (null != obj) {
                // Stored values are objects, and toString gives their text form.
                rslt = obj.toString();
            }
        } catch (Exception e) {
            Log.w(TAG, "GetInifileString Exception iniFile:" + iniFile + " fileName:" + fileName);
        }

        return rslt;
    }

    public synchronized static boolean SetInifileString(final String grpName, final String keyName,
            final String val, final String fileName) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(grpName) || TextUtils.isEmpty(keyName)) {
            Log.w(TAG, "SetInifileString grpName:" + grpName + " keyName:" + keyName + " fileName:" + fileName);
            return false;
        }

        IniFile iniFile = LoadIniFile(fileName);
        if (null == iniFile) {
            Log.w(TAG, "SetInifileString iniFile:" + iniFile + " fileName:" + fileName);
            return false;
        }

        try {
            // val isn't checked, so a null or empty value reaches set as given. The method returns
            // true only when both set and save succeed.
            iniFile.set(grpName, keyName, val);
            iniFile.save();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "SetInifileString Exception iniFile:" + iniFile + " fileName:" + fileName);
        }

        return false;
    }

    public synchronized static boolean DelInifileKey(final String grpName, final String keyName, final String fileName) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(grpName) || TextUtils.isEmpty(keyName)) {
            return false;
        }

        IniFile iniFile = LoadIniFile(fileName);
        if (null == iniFile) {
            return false;
        }

        try {
            iniFile.remove(grpName, keyName);
            iniFile.save();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "DelInifileKey Exception iniFile:" + iniFile + " fileName:" + fileName);
        }

        return false;
    }

    public synchronized static boolean DelInifileSection(final String grpName, final String fileName) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(grpName)) {
            return false;
        }

        IniFile iniFile = LoadIniFile(fileName);
        if (null == iniFile) {
            return false;
        }

        try {
            // The one-argument remove drops the whole group named grpName, with all of its keys.
            iniFile.remove(grpName);
            iniFile.save();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "DelInifileSection Exception iniFile:" + iniFile + " fileName:" + fileName);
        }

        return false;
    }

    /**
     * Copies every key of the section into data as a string, overwriting keys already there and
     * leaving other keys in place. Any exception returns false, for example the one thrown by
     * values.get(key).toString() on a null value. Entries copied before the failure stay in data.
     */
    public synchronized static boolean GetIniFileSection(final String fileName, final String sectionName,
            final HashMap<String, String> data) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(sectionName)) {
            return false;
        }

        IniFile iniFile = LoadIniFile(fileName);
        if (null == iniFile) {
            return false;
        }

        try {
            Map<String, Object> values = iniFile.get(sectionName).getValues();
            Iterator<String> iter = values.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                data.put(key, values.get(key).toString());
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "GetIniFileSection Exception iniFile:" + iniFile + " fileName:" + fileName);
        }

        return false;
    }
}
