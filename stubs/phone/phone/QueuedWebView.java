// Stands in for the phone's WebView engine, with Robolectric's own WebView: it keeps every script the
// app passes to evaluateJavascript, in order, so the browser relay (Phone) can run them in a page.
package phone;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class QueuedWebView extends ShadowWebView {
    public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
