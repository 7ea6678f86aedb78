package com.quararex.tts.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Book-style record made of string fields, all of which start out null.
 */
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

    public final void setTitle(final String s) {
        title = s;
    }

    public final String getPublisher() {
        return publisher;
    }

    public final void setAuthor(final String s) {
        author = s;
    }

    public final String getUrl() {
        return url;
    }

    public final void setPages(final String s) {
        pages = s;
    }

    public final void setPublisher(final String option) {
        publisher = option;
    }

    public final void setIsbn(final String s) {
        isbn = s;
    }

    public final void setLanguage(final String s) {
        language = s;
    }

    public final void setFormat(final String s) {
        format = s;
    }

    public final void setSize(final String s) {
        size = s;
    }

    public final void setVersion(final String s) {
        version = s;
    }

    public final void setCover(final String s) {
        cover = s;
    }

    public final void setUrl(final String s) {
        url = s;
    }

    public final void setSummary(final String s) {
        summary = s;
    }

    public final void setCategory(final String s) {
        category = s;
    }

    public final void setNote(final String s) {
        note = s;
    }

    /**
     * Builds a "name: value" line for each declared field through a public no-argument getter
     * named "get" plus the field name. On the first field whose getter cannot be found or called,
     * it returns only the text built so far.
     */
    @Override
    public final String toString() {
        String result = "";
        try {
            final Class c = getClass();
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
