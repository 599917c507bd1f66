/*
 * Listeners live in a CopyOnWriteArraySet, which drops duplicates; current is volatile.
 */
package app.listeners;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerRegistry {
    public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    public volatile Context current;
}
