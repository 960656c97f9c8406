package com.lanteren.datingpro.modules.users;

import java.net.URLConnection;

/**
 * File name helpers of the uploads.
 */
public class UploadsAdapter {

    /**
     * The text after the last dot, "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String getMimeType(String fileName) {
        String mime = URLConnection.guessContentTypeFromName(fileName.toLowerCase());
        return mime == null ? "application/octet-stream" : mime;
    }
}
