/*
 * Implements EventDispatcher.Listener without declaring any members of its own.
 */
package app.callback;

import app.event.EventDispatcher;

public class EmptyCallback implements EventDispatcher.Listener {
}
