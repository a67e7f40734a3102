/*
 * Lazily created singleton that forwards reset to a strategy obtained once from the factory at
 * construction; if the factory returned null, reset does nothing.
 */
package reset;

import app.sync.FeatureStrategyFactory;

public final class ResetManager implements Resettable {
    public static ResetManager instance;
    public final Resettable delegate = FeatureStrategyFactory.createFeatureStrategy();

    @Override // reset.Resettable
    public final void reset() {
        if (this.delegate != null) {
            this.delegate.reset();
        }
    }

    public static synchronized ResetManager getInstance() {
        ResetManager resetManager;
        synchronized (ResetManager.class) {
            if (instance == null) {
                instance = new ResetManager();
            }
            resetManager = instance;
        }
        return resetManager;
    }
}
