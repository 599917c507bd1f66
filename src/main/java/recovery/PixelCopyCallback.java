/*
 * Passes a PixelCopy result code back to a thread waiting on a latch.
 */
package recovery;

import android.view.PixelCopy;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
	public final Ref.IntRef result;
	public final CountDownLatch latch;

    public PixelCopyCallback(Ref.IntRef result, CountDownLatch latch) {
		this.result = result;
		this.latch = latch;
	}


	@Override
	public void onPixelCopyFinished(int copyResult) {
		// The code is stored before countDown, so a thread returning from await sees the code.
		PixelCopyCallback.this.result.element = copyResult;
		PixelCopyCallback.this.latch.countDown();
	}
}
