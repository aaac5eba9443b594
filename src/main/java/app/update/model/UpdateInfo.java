/*
 * The server's newest version: the code compared with the installed one, the name, the download
 * URL and the notes.
 */
package app.update.model;

import java.io.Serializable;

/**
 * 服务器上的最新版本
 */
public class UpdateInfo implements Serializable {
    public int versionCode;
    public String versionName;
    public String downloadUrl;
    public String description;
}
