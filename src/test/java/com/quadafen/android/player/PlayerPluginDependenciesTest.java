/*
 * Checks PlayerPluginManager.resolveDependencies with three bare plugins whose dependencies each
 * test sets: a chain must come back with every plugin after the ones it needs, and a cycle must
 * fail with a fatal plugin error.
 */
package com.quadafen.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.quadafen.android.player.api.VMNPlayerDelegate;
import com.quadafen.util.PlayerException;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** PlayerPluginManager.resolveDependencies: the order plugins are made in, and what it can't order. */
public class PlayerPluginDependenciesTest {

    /**
     * A stub whose only behaviour is its dependency set. needs adds a class and returns this, so a
     * plugin and its needs fit in one expression; the binding is null.
     */
    abstract static class Declared extends VMNPlayerPluginBase<Object> {
        final Set<Class<? extends VMNPlayerPlugin<?>>> dependencies = new HashSet<>();
        Declared() { super(null); }
        Declared needs(Class<? extends VMNPlayerPlugin<?>> plugin) { dependencies.add(plugin); return this; }
        @Override public Set<Class<? extends VMNPlayerPlugin<?>>> getDependencies() { return dependencies; }
        @Override public PlayerPluginBinding<Object> playerCreated(VMNVideoPlayerImpl p, VMNPlayerDelegate d, PlayerPluginManager m) { return null; }
        @Override public void close() { }
    }
    static class A extends Declared { }
    static class B extends Declared { }
    static class C extends Declared { }

    @Test
    public void eachPluginComesAfterThoseItDependsOn() {
        Declared a = new A().needs(B.class), b = new B().needs(C.class), c = new C();
        // The LinkedHashSet fixes the input order a, b, c, the reverse of what a needs b needs c
        // demands. Getting c, b, a therefore shows the method reorders rather than keeping
        // insertion order.
        assertEquals(List.of(c, b, a), PlayerPluginManager.resolveDependencies(new LinkedHashSet<>(List.of(a, b, c))));
    }

    @Test
    public void aDependencyCycleIsAFatalPluginError() {
        PlayerException e = assertThrows(PlayerException.class, () -> PlayerPluginManager.resolveDependencies(
                Set.of(new A().needs(B.class), new B().needs(A.class), new C())));
        assertSame(PlayerPluginManager.PLUGIN_ERROR, e.getErrorCode());
        assertEquals(PlayerException.Level.FATAL, e.getLevel());
    }
}
