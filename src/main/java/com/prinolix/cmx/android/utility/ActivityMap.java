package com.prinolix.cmx.android.utility;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class ActivityMap {
    /**
     * The fallback table is keyed by lowercase extension without the dot; it is filled once in the
     * constructor and only read afterwards.
     */
    private final Map<String, String> launcherAppList;

    public ActivityMap() {
        launcherAppList = new HashMap<String, String>();
        launcherAppList.put("png", "image/*");
        launcherAppList.put("gif", "image/*");
        launcherAppList.put("jpg", "image/*");
        launcherAppList.put("jpeg", "image/*");
        launcherAppList.put("bmp", "image/*");
        launcherAppList.put("mp3", "audio/*");
        launcherAppList.put("wav", "audio/*");
        launcherAppList.put("ogg", "audio/*");
        launcherAppList.put("mid", "audio/*");
        launcherAppList.put("midi", "audio/*");
        launcherAppList.put("amr", "audio/*");
        launcherAppList.put("mpeg", "video/*");
        launcherAppList.put("3gp", "video/*");
        launcherAppList.put("jar", "application/java-archive");
        launcherAppList.put("zip", "application/zip");
        launcherAppList.put("rar", "application/x-rar-compressed");
        launcherAppList.put("gz", "application/gzip");
        launcherAppList.put("pdf", "application/pdf");
        launcherAppList.put("doc", "application/doc");
        launcherAppList.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        launcherAppList.put("xls", "application/xls");
        launcherAppList.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        launcherAppList.put("html", "text/html");
        launcherAppList.put("php", "text/php");
        launcherAppList.put("plain", "text/plain");
        launcherAppList.put("txt", "text/*");
        launcherAppList.put("csv", "text/csv");
        launcherAppList.put("xml", "text/xml");
        launcherAppList.put("apk", "application/vnd.android.package-archive");

    }

    public String getMimeType(String extension) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime != null) {
            return mime;
        } else {
            return launcherAppList.get(extension.toLowerCase());
        }
    }
}
