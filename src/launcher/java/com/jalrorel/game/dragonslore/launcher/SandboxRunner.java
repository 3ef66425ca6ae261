/*
 * Extends Robolectric's runner so the sandbox class loader loads the
 * javax.microedition.marketbilling and javax.microedition.util packages itself, as it does for
 * other acquired classes.
 */
package com.jalrorel.game.dragonslore.launcher;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, letting the sandbox load the game's javax.microedition classes too
 * (Robolectric leaves every javax. class outside it).
 */
public class SandboxRunner extends RobolectricTestRunner {
    public SandboxRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The builder is seeded from the default configuration, so every other setting stays the
        // same. The subclass only widens shouldAcquire, and the trailing dots limit the match to
        // those packages and their subpackages.
        InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
                b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire,
                b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
                b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.marketbilling.")
                        || name.startsWith("javax.microedition.util.")
                        || super.shouldAcquire(name);
            }
        };
    }
}
