/*
 * Holds the install and network backoff ladders and the version test that UpdateCheckTask applies
 * before acting.
 */
package app.installer;

import java.util.List;

public abstract class UpdateChecks {

    /**
     * Install backoff after 1 and 2 failed attempts: 6 h and 24 h, in milliseconds.
     */
    public static final List INSTALL_BACKOFF_MS = kotlin.collections.CollectionsKt.listOf(new Long[]{21600000L, 86400000L});

    /**
     * Network backoff by failure count: 30 min, 1 h, 2 h, 4 h and 6 h, in milliseconds.
     */
    public static final List NETWORK_BACKOFF_MS = kotlin.collections.CollectionsKt.listOf(new Long[]{1800000L, 3600000L, 7200000L, 14400000L, 21600000L});

    /** True when the pending version in the state is the given version. */
    public static final boolean matchesVersion(UpdaterState state, String currentVersionName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(currentVersionName, "currentVersionName");
        String pendingVersion = state.pendingVersion;
        // A null pendingVersion never matches, and the comparison is exact and case-sensitive.
        return pendingVersion != null && pendingVersion.equals(currentVersionName);
    }
}
