/*
 * The player WebView's client: injects the bridge bootstrap on page start where document-start
 * injection is missing, hands a main-frame load error and a gone renderer to KioskActivity's
 * handlers, and reports a finished page.
 */
package web

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PlayerWebViewClient(
    private val documentStartInjected: Boolean,
    private val bridgeScript: () -> String,
    private val onMainFrameError: (String) -> Any?,
    private val onPageFinished: (String) -> Unit,
    private val isRebuilding: () -> Boolean,
    private val onRendererGone: (Boolean) -> Any?,
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (!documentStartInjected) view.evaluateJavascript(bridgeScript(), null)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        onPageFinished(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource errors leave the page as it is.
        if (request.isForMainFrame) onMainFrameError(error.description.toString())
    }

    /** Always handled, so the app survives its renderer; a death during a rebuild is ignored. */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        if (!isRebuilding()) onRendererGone(detail.didCrash())
        return true
    }
}
