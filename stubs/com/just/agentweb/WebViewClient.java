// Stand-in for AgentWeb's WebViewClient: android.webkit.WebViewClient, so links open inside the WebView.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
