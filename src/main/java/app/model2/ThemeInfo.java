/*
 * Plain mutable record of one theme's descriptive fields and enabled flag, filled through setters
 * after the no-argument constructor. No setter checks, trims or copies its argument.
 */
package app.model2;

public class ThemeInfo {

     private String title;
     private String url;
     private String path;
     private String label;
     private String author;
     private String version;
     /**
      * Starts false and each string starts null until its setter runs, so callers reading a
      * freshly built instance must allow for null text fields.
      */
     private boolean enabled;

    public ThemeInfo() {
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
