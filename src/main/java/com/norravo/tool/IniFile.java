/*
 * Loads an INI file into ordered maps when it is constructed: section name to Section, then key to
 * value. Callers read and change those maps in memory, and save() rewrites the whole file from
 * them. Values read from disk are Strings, but set accepts any Object, which save writes through
 * string concatenation, so null becomes "null". Nothing reaches the disk until save is called.
 */
package com.norravo.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain INI file in UTF-8: "[section]" lines and "key=value" lines. Blank lines and lines that
 * start with ';' or '#' are skipped on read. Sections and keys keep their order.
 */
public class IniFile {

    public static class Section {
        private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

        /**
         * Returns the live map, so edits made through it are written by save.
         */
        public Map<String, Object> getValues() {
            return mValues;
        }
    }

    private final File mFile;
    private final Map<String, Section> mSections = new LinkedHashMap<String, Section>();

    /**
     * Reads the file at once. A missing or unreadable file throws an IOException, so no IniFile is
     * built.
     */
    public IniFile(File file) throws IOException {
        mFile = file;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            Section section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Comments are recognised only at the start of a trimmed line, so "a=1 ;x" keeps
                // "1 ;x" as its value.
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // "[ main ]" becomes "main". A repeated header reopens the same Section, so
                    // its keys merge.
                    section = getOrAdd(line.substring(1, line.length() - 1).trim());
                    continue;
                }
                int pos = line.indexOf('=');
                // Lines before any header are dropped, as are lines with no '=' or with '=' first
                // (pos 0). The split is at the first '=', so "a=b=c" gives key "a" and value
                // "b=c". A repeated key keeps the later value.
                if (section != null && pos > 0) {
                    section.mValues.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Creates the section on demand, so set on a new section appends it at the end of the order.
     */
    private Section getOrAdd(String section) {
        Section sec = mSections.get(section);
        if (sec == null) {
            sec = new Section();
            mSections.put(section, sec);
        }
        return sec;
    }

    public Section get(String section) {
        return mSections.get(section);
    }

    public Object get(String section, String key) {
        Section sec = mSections.get(section);
        // Gives null both for a missing section and for a missing key.
        return sec == null ? null : sec.mValues.get(key);
    }

    public void set(String section, String key, Object value) {
        getOrAdd(section).mValues.put(key, value);
    }

    public void remove(String section, String key) {
        Section sec = mSections.get(section);
        if (sec != null) {
            sec.mValues.remove(key);
        }
    }

    /**
     * Drops the section together with all its keys.
     */
    public void remove(String section) {
        mSections.remove(section);
    }

    /**
     * Truncates and rewrites the file. Comments and blank lines from the original are not kept,
     * and each section is followed by an empty line.
     */
    public void save() throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(mFile), StandardCharsets.UTF_8);
        try {
            for (Map.Entry<String, Section> section : mSections.entrySet()) {
                writer.write("[" + section.getKey() + "]\n");
                for (Map.Entry<String, Object> value : section.getValue().mValues.entrySet()) {
                    writer.write(value.getKey() + "=" + value.getValue() + "\n");
                }
                writer.write("\n");
            }
        } finally {
            writer.close();
        }
    }
}
