/*
 * Fixed watchdog limits plus a mutable restart history list.
 */
package recovery;

import java.util.ArrayList;
import java.util.List;

public final class RendererDeaths {
	public final ArrayList deaths = new ArrayList<>();

	public final int maxCrashes = 3;

	public final int maxRecent = 4;

	public final long windowMs = 600000L;
	/**
	 * Rebuild delays in milliseconds: 0, 2000 and 8000.
	 */
	public final List rebuildDelays = kotlin.collections.CollectionsKt.listOf(new Long[]{0L, 2000L, 8000L});
}
