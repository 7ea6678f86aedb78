/*
 * Static helpers that read a file as lines or as one string, write a string to a path after
 * creating its parent directories, and delete a path. JsonRecords keeps its record files through
 * readFile, writeFile and deleteFile.
 */
package com.quararex.tts.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class FileUtil {

    /**
     * Returns each line without its terminator, and an empty file gives an empty list. The readers
     * are closed even if reading throws.
     */
    public static List readLines(final File file) throws IOException {
        final FileReader r = new FileReader(file);
        final BufferedReader br = new BufferedReader(r);
        final List list = new ArrayList();
        try {
            while (true) {
                final String line = br.readLine();
                if (line == null) {
                    break;
                }
                list.add(line);
            }
        } finally {
            br.close();
            r.close();
        }
        return list;
    }

    public static void writeFile(final String filePath, final String content) throws IOException {
        final File f = new File(filePath);
        final String parentPath = f.getParent();
        final File parentDir = new File(parentPath);
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        if (!f.exists()) {
            f.createNewFile();
        }

        // Empty content leaves the file created but unwritten, so an existing file keeps its old
        // text. Otherwise FileWriter truncates the file and replaces its contents.
        if (!content.equals("")) {
            final FileWriter writer = new FileWriter(f);
            try {
                writer.write(content);
            } finally {
                writer.close();
            }
        }

        return;
    }

    public static boolean deleteFile(final String filePath) {
        final File f = new File(filePath);
        // Returns false when the path does not exist or cannot be removed.
        return f.delete();
    }
    
    /**
     * Reads with the platform default charset in 1024-char chunks. A missing file gives null and
     * an empty file gives an empty string.
     */
    public static String readFile(final String filePath) throws IOException {
        String result = null;
        final File f = new File(filePath);
        if (f.exists()) {
            final InputStream inputStream = new FileInputStream(f);

            StringBuilder content = new StringBuilder();
            char[] buffer = new char[1024];
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            int n;
            try {
                while ((n = reader.read(buffer)) != -1) {
                    content.append(buffer, 0, n);
                }
            } finally {
                inputStream.close();
                reader.close();
            }
            result = content.toString();
            return result;
        } else {
            result = null;
            return result;
        }
    }
}
