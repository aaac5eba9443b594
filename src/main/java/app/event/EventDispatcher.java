/*
 * Declares an empty Listener interface nested in an otherwise empty EventDispatcher class.
 */
package app.event;

public class EventDispatcher {
    public interface Listener {
    }
}
