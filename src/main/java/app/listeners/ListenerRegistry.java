/*
 * Listeners live in a CopyOnWriteArraySet, which drops duplicates; current is volatile.
 */
package app.listeners;

import app.lifecycle.g_2;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerRegistry {
    public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    public volatile g_2 current;
}
