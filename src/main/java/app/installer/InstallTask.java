/*
 * Runs one installUpdate call with the manifest and force flag given at construction. The finally
 * block clears owner.busy whether the install returns or throws, so later busy.compareAndSet calls
 * can succeed.
 */
package app.installer;

/** Runs installUpdate and then releases the busy flag. */
public final class InstallTask implements Runnable {
    public InstallTask(OtaUpdater owner, UpdateManifest manifest, boolean force) {
        this.owner = owner;
        this.manifest = manifest;
        this.force = force;
    }

    @Override
    public void run() {
        try {
            owner.installUpdate(manifest, force);
        } finally {
            owner.busy.set(false);
        }
    }

    public final OtaUpdater owner;
    public final UpdateManifest manifest;
    public final boolean force;
}
