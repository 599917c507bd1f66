/*
 * Passes a PixelCopy result code back to a thread waiting on a latch.
 */
package recovery;

import android.view.PixelCopy;

import java.util.concurrent.CountDownLatch;

import r0.o_2;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
	public final o_2 result;
	public final CountDownLatch latch;

    public PixelCopyCallback(o_2 result, CountDownLatch latch) {
		this.result = result;
		this.latch = latch;
	}


	@Override
	public void onPixelCopyFinished(int copyResult) {
		// The code is stored before countDown, so a thread returning from await sees the code.
		PixelCopyCallback.this.result.a = copyResult;
		PixelCopyCallback.this.latch.countDown();
	}
}
