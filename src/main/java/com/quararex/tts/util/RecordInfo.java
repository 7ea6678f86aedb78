/*
 * Holds fourteen string fields describing a published item. Every field has a setter, but only
 * title, publisher and url have getters, and toString lists the fields by reflection.
 */
package com.quararex.tts.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class RecordInfo {
    private String title;
    private String author;
    private String pages;
    private String publisher;
    private String isbn;
    private String language;
    private String format;
    private String size;
    private String version;
    private String cover;
    private String url;
    private String summary;
    private String category;
    private String note;

    public RecordInfo() {
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(final String value) {
        title = value;
    }

    public final String getPublisher() {
        return publisher;
    }

    public final void setAuthor(final String value) {
        author = value;
    }

    public final String getUrl() {
        return url;
    }

    public final void setPages(final String value) {
        pages = value;
    }

    public final void setPublisher(final String value) {
        publisher = value;
    }

    public final void setIsbn(final String value) {
        isbn = value;
    }

    public final void setLanguage(final String value) {
        language = value;
    }

    public final void setFormat(final String value) {
        format = value;
    }

    public final void setSize(final String value) {
        size = value;
    }

    public final void setVersion(final String value) {
        version = value;
    }

    public final void setCover(final String value) {
        cover = value;
    }

    public final void setUrl(final String value) {
        url = value;
    }

    public final void setSummary(final String value) {
        summary = value;
    }

    public final void setCategory(final String value) {
        category = value;
    }

    public final void setNote(final String value) {
        note = value;
    }

    /**
     * Builds one "name: value" line per declared field by calling the matching public getX method,
     * so a null value prints as "null".
     */
    @Override
    public final String toString() {
        String result = "";
        try {
            final Class c = getClass();
            // getDeclaredFields returns fields in no specified order, and a field without a public
            // getter makes getMethod throw. The empty catch then ends the loop and returns the
            // lines built so far.
            for (final Field f : c.getDeclaredFields()) {
                final Method m = c.getMethod("get" + Character.toUpperCase(f.getName().charAt(0))
                        + f.getName().substring(1));
                result += f.getName() + ": " + (String) m.invoke(this);
                result += "\n";
            }

        } catch (final Exception e) {
        }

        return result;
    }

}
