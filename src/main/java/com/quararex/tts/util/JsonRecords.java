/*
 * Keeps usage logs as JSON files: readJson loads a file through FileUtil, appendRecord tallies an
 * operation per day, and saveRecord appends an entry the caller has built. Both writers store the
 * whole object back with FileUtil.writeFile. A file holds header fields (app, imsi, imei,
 * versionCode), a "count" and entries under the keys "1" to count. When parsing fails, either
 * writer deletes the file and calls itself again to start a fresh one.
 */
package com.quararex.tts.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRecords {
    /**
     * Returns null for a missing, empty or unreadable file. Text that is not a JSON object throws
     * JSONException to the caller.
     */
    public static JSONObject readJson(final String fileName) throws JSONException {
        JSONObject jObject = null;
        String jString = null;
        try {
            jString = FileUtil.readFile(fileName);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        if (jString != null && !jString.equals("")) {
            jObject = new JSONObject(jString);
        }
        return jObject;
    }

    /**
     * Null or empty input gives null. A repeated name keeps the last value, and any JSONException
     * is rethrown unchecked.
     */
    public static JSONObject toJson(final List nameValuePairs) {
        try {
            if (nameValuePairs != null && nameValuePairs.size() != 0) {
                JSONObject jObject = new JSONObject();
                for (final NameValuePair nameValuePair : (List<NameValuePair>) nameValuePairs) {
                    final String name = nameValuePair.getName();
                    final String value = nameValuePair.getValue();
                    jObject.put(name, value);
                }
                return jObject;
            }
            return null;
        } catch (final JSONException e) {
            throw JsonRecords.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Scans entries 1..count for one with the same operation, today's yy-MM-dd date and the same
     * comments, and bumps its count. Otherwise it appends a new entry and refreshes the header
     * fields, which are left as they were when a match is found.
     */
    public static void appendRecord(final String fileName, final String operation, final String comments, final String app, String imsi, String imei, final int versionCode) {
        JSONObject jObjectlist = null;
        List names = new ArrayList();

        try {
            jObjectlist = readJson(fileName);
            JSONObject item;
            SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd");
            String date = format.format(new Date());
            String error_tag = "AppendPram2File " + fileName;
            if (imei == null) {
                imei = "";
            }
            if (imsi == null) {
                imsi = "";
            }
            if (jObjectlist != null) {
                // A missing count key throws JSONException, which leads to the delete-and-retry
                // path below.
                int value = ((Integer) jObjectlist.get("count")).intValue();
                int i = 1;
                while (true) {
                    if (i > value) {
                        break;
                    }
                    item = jObjectlist.getJSONObject(String.valueOf(i));
                    String operate = item.getString("operation");
                    String mdate = item.getString("date");
                    String mcomments = item.getString("comments");
                    if (operate.equals(operation) && mdate.equals(date) && mcomments.equals(comments)) {
                        // A new entry's count is stored as the string "1". getInt converts it, and
                        // the number is then written back as an int.
                        int count = item.getInt("count");
                        ++count;
                        item.put("count", count);
                        break;
                    }
                    ++i;
                }

                // The loop ends with i above value only when nothing matched. With count 3 and no
                // match, i ends at 4, so the entry goes under "4" and count becomes 4.
                if (i > value) {// no matching entry: append a new one
                    value += 1;
                    names.add(new BasicNameValuePair("operation", operation));
                    names.add(new BasicNameValuePair("date", format.format(new Date())));
                    names.add(new BasicNameValuePair("comments", comments));
                    names.add(new BasicNameValuePair("count", "1"));
                    item = toJson(names);
                    jObjectlist.put("app", app);
                    jObjectlist.put("imsi", imsi);
                    jObjectlist.put("imei", imei);
                    jObjectlist.put("versionCode", versionCode);
                    jObjectlist.put("version_data", "1");
                    jObjectlist.put("count", value);
                    jObjectlist.put(String.valueOf(value), item);
                }
            } else {
                jObjectlist = new JSONObject();
                names.add(new BasicNameValuePair("operation", operation));
                names.add(new BasicNameValuePair("date", format.format(new Date())));
                names.add(new BasicNameValuePair("comments", comments));
                names.add(new BasicNameValuePair("count", "1"));
                item = toJson(names);
                jObjectlist.put("app", app);
                jObjectlist.put("imsi", imsi);
                jObjectlist.put("imei", imei);
                jObjectlist.put("versionCode", versionCode);
                jObjectlist.put("version_data", "1");
                jObjectlist.put("count", 1);
                jObjectlist.put(String.valueOf(1), item);
            }
            String content = jObjectlist.toString();
            FileUtil.writeFile(fileName, content);

        } catch (final JSONException e) {
            e.printStackTrace();
            // A malformed file is removed, so that this record and later ones start a new one.
            if (FileUtil.deleteFile(fileName)) {
                // After the deletion readJson returns null, so the retry builds a new object in
                // the else branch. If the deletion fails, the record is not written.
                appendRecord(fileName, operation, comments, app, imsi, imei, versionCode);
            }
        } catch (final IOException e) {
            // Write failures are only printed, and the caller is not told.
            e.printStackTrace();
        }

    }

    /**
     * Unlike appendRecord, this always adds jObject as a new numbered entry without looking for a
     * match. It rewrites the header on every call and sets no version_data.
     */
    public static void saveRecord(final String fileName, final JSONObject jObject, final String app, final String imsi, final String imei, final int versionCode) throws IOException {
        JSONObject jObjectlist = null;
        try {
            jObjectlist = readJson(fileName);

            int value = 0;
            if (jObjectlist != null) {
                // For example, a stored count of 2 puts jObject under "3".
                value = (Integer) jObjectlist.get("count");
                value += 1;
            } else {
                jObjectlist = new JSONObject();
                value = 1;
            }

            String imeis = "";
            String imsis = "";
            if (imei == null) {
                imeis = "";
            } else {
                imeis = imei;
            }

            if (imsi == null) {
                imsis = "";
            } else {
                imsis = imsi;
            }

            jObjectlist.put("app", app);
            jObjectlist.put("imsi", imsis);
            jObjectlist.put("imei", imeis);
            jObjectlist.put("versionCode", versionCode);
            jObjectlist.put("count", value);
            jObjectlist.put(String.valueOf(value), jObject);
        } catch (final JSONException e) {
            // On malformed data, the stored file is removed and the record starts a new one.
            boolean deleted = FileUtil.deleteFile(fileName);
            e.printStackTrace();
            if (deleted) {
                saveRecord(fileName, jObject, app, imsi, imei, versionCode);
            }
            return;
        }
        // Kept outside the try, so a write IOException reaches the caller, unlike read errors,
        // which readJson swallows.
        String content = jObjectlist.toString();
        FileUtil.writeFile(fileName, content);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the original JSONException
        // propagates without being declared or wrapped. The return type only lets the caller write
        // throw.
        throw (T) thrown;
    }

}
