/*
 * Drives the YtbWebview component as the page would, then checks what it does to its WebView
 * through Robolectric's shadow and what it tells the page. create() builds a fresh TestHost and
 * component before each test, so host.events holds only that test's events. The helpers read those
 * events back as onStatusChange details, whose type codes the tests assert. Layout, delays and
 * posted work advance only through page(), TestHost.runFor, until or the main looper. So each
 * assert after an action runs once the component's delayed steps have had time.
 */
package com.test.ytb_webview_component;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.test.ytb_webview_component.lib.Screenshot;
import com.test.ytb_webview_component.lib.callback.SimpleScreenshotListener;
import com.test.ytb_webview_component.utils.HtmlHandle;
import com.xxx.xyz.TestHost;
import com.xxx.xyz.TestHost.Answers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.xxx.xyz.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The YtbWebview component, created on the page as the host does, and the classes it rests on. */
@RunWith(RobolectricTestRunner.class)
public class YtbWebviewTest {
    private TestHost host;
    private YtbWebview web;
    private WebView webView;
    private ImageView cover;
    private ShadowWebView engine;

    @Before
    public void create() throws Exception {
        host = new TestHost();
        web = host.component("YtbWebview");
        // The host view is a FrameLayout holding the cover image first and the WebView second, and
        // the tests rely on that order to reach both children.
        FrameLayout page = web.getHostView();
        cover = (ImageView) page.getChildAt(0);
        webView = (WebView) page.getChildAt(1);
        engine = shadowOf(webView);
    }

    /** The detail of each onStatusChange event, in order. */
    private List<Map<String, Object>> details() {
        // Fails the test if any recorded event has another name, so every event in these tests
        // comes through onStatusChange.
        List<Map<String, Object>> details = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> event : host.events) {
            assertEquals("onStatusChange", event.getKey());
            details.add((Map<String, Object>) event.getValue().get("detail"));
        }
        return details;
    }

    /**
     * The newest detail; it throws an index error when nothing has been sent yet.
     */
    private Map<String, Object> last() {
        List<Map<String, Object>> details = details();
        return details.get(details.size() - 1);
    }

    /**
     * Only the type codes, in order; the first is 1, sent on creation.
     */
    private List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (Map<String, Object> detail : details()) {
            types.add((Integer) detail.get("type"));
        }
        return types;
    }

    /**
     * Gives the WebView a rendered page of the given content size, then waits until layout has
     * settled and the view has a height, so size and picture calls see the new page.
     */
    private void page(int width, int height) throws Exception {
        RenderedPage.load(webView, width, height);
        until(() -> !webView.isLayoutRequested() && webView.getHeight() > 0);
    }

    /**
     * Decodes only the image header and returns {width, height}.
     */
    private static int[] imageSize(Object path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void createdThenPageFinishedWithTheViewsHeight() throws Exception {
        // Creation alone has sent one event, type 1.
        assertEquals(Arrays.asList(1), types());
        page(320, 1000);
        // The finished load comes from the engine's client callbacks; the short run lets the
        // component post type 2, whose height is the view's 414 rather than the content's 1000.
        engine.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("https://example.org/a");
        TestHost.runFor(20);
        assertEquals(2, last().get("type"));
        assertEquals(webView.getHeight(), last().get("height"));
        assertEquals(414, webView.getHeight());
    }

    @Test
    public void loadUrlAndDisableCacheAndLoadUrlLoadOnlyAGivenUrl() {
        web.loadUrl("https://example.org/a");
        assertEquals("https://example.org/a", engine.getLastLoadedUrl());
        // An empty or null URL loads nothing, so the last loaded URL stays the first one.
        web.loadUrl("");
        web.disableCacheAndLoadUrl(null);
        assertEquals("https://example.org/a", engine.getLastLoadedUrl());
        web.disableCacheAndLoadUrl("https://example.org/b");
        assertEquals("https://example.org/b", engine.getLastLoadedUrl());
        // Only a given URL switches the cache mode to no-cache and clears the cache.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertTrue(engine.wasClearCacheCalled());
    }

    @Test
    public void showHtmlLoadsTheTemplatesHtmlWithTheBaseUrl() {
        // A question template with its own base URL; the data passed on is exactly what HtmlHandle
        // builds from the same object.
        JSONObject text = JSONObject.parseObject("{js:[], css:[], style:[], mathjaxConfig:[], html:[{html_id:'q1', title:'Question', content:'1 + 1 = ?'}], base_url:'file:///android_asset/'}");
        web.showHtml(text);
        assertEquals(HtmlHandle.getHtml(text), engine.getLastLoadDataWithBaseURL().data);
        assertEquals("file:///android_asset/", engine.getLastLoadDataWithBaseURL().baseUrl);
        // After this page is shown, file URLs may reach neither other files nor other origins.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // The image template carries no base_url, so its page loads with a null base URL.
        JSONObject image = JSONObject.parseObject("{from:'image', js:[], css:[], style:['img{width:100%}'], html:[{content:'<img src=\"a.png\">'}]}");
        web.showHtml(image);
        assertEquals(HtmlHandle.getHtml(image), engine.getLastLoadDataWithBaseURL().data);
        assertNull(engine.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void htmlTemplatesFillTheirPartsOrTheirDefaults() {
        // Empty mathjaxConfig and style lists get default content; js entries become script tags,
        // and js_txt becomes an inline script after them that closes the page.
        String text = HtmlHandle.getHtml(JSONObject.parseObject("{js:['a.js'], css:['a.css'], style:[], mathjaxConfig:[], js_txt:'go()', html:[{html_id:'q1', title:'T', content:'C'}]}"));
        assertTrue(text.contains("<link rel=\"stylesheet\" href=\"a.css\">"));
        assertTrue(text.contains("MathJax.Hub.Config"));
        assertTrue(text.contains(".container{ font-size: 20px;"));
        assertTrue(text.contains("<div id=\"q1\"><strong><p class=\"title\" style=\"font-size:80%\">T</p></strong><div class=\"content\">C</div></div>"));
        assertTrue(text.endsWith("</div> <script src=\"a.js\"></script><script>go()</script></body></html>"));
        // A given config replaces the default one, and given styles follow the reset rule inside
        // the same style element.
        String given = HtmlHandle.getHtml(JSONObject.parseObject("{js:[], css:[], style:['p{}'], mathjaxConfig:['<script>cfg</script>'], html:[]}"));
        assertTrue(given.contains("<script>cfg</script>") && !given.contains("MathJax.Hub.Config"));
        assertTrue(given.contains("*{margin: 0;padding: 0;}p{}</style>"));
        // The image template is the bare page: meta, an empty style, the contents joined with no
        // separator, then the scripts, with no title or container parts.
        String image = HtmlHandle.getHtml(JSONObject.parseObject("{from:'image', meta:['<meta charset=\"utf-8\">'], js:['b.js'], css:[], style:[], html:[{content:'<img>'}, {content:'<br>'}]}"));
        assertEquals("<!DOCTYPE html><html lang='en'><head><meta charset=\"utf-8\"><style></style></head><body><img><br> <script src=\"b.js\"></script></body></html>", image);
    }

    @Test
    public void currentUrlSizeAndHistory() throws Exception {
        web.loadUrl("https://example.org/b");
        // The answer comes on the event channel as type 4, not through a callback.
        web.getCurrentUrl();
        assertEquals(4, last().get("type"));
        assertEquals("https://example.org/b", last().get("current_url"));
        // Two history entries let back and forword step between them.
        engine.pushEntryToHistory("https://example.org/a");
        engine.pushEntryToHistory("https://example.org/b");
        web.back();
        assertEquals("https://example.org/a", webView.getUrl());
        web.forword();
        assertEquals("https://example.org/b", webView.getUrl());
        // The size reported is the rendered content, 320×1000, as type 5.
        page(320, 1000);
        web.getCurrentSize();
        assertEquals(5, last().get("type"));
        assertEquals(320, last().get("width"));
        assertEquals(1000, last().get("height"));
    }

    @Test
    public void scriptsReachThePageAndEvaluateJavascriptAnswersItsValue() {
        // Font size is set in pixels through a javascript: URL load.
        web.changeFontSize("24");
        assertEquals("javascript:$(\"#container\").css('fontSize','24px')", engine.getLastLoadedUrl());
        web.execJavascript("javascript:go()");
        assertEquals("javascript:go()", engine.getLastLoadedUrl());
        Answers answers = new Answers();
        // An empty script answers code -1 at once; any other script is evaluated, and its result
        // reaches the callback unparsed, quotes included, with code 0.
        web.evaluateJavascript("", answers);
        assertEquals(-1, answers.last().getIntValue("code"));
        web.evaluateJavascript("document.title", answers);
        assertEquals("document.title", engine.getLastEvaluatedJavascript());
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Page\"");
        assertEquals(0, answers.last().getIntValue("code"));
        assertEquals("\"Page\"", answers.last().getString("value"));
    }

    @Test
    public void toTopThenLoadmoreScrollsAfterEachDelay() throws Exception {
        webView.scrollTo(0, 300);
        // toTop reports type 35 first; after a delay it scrolls to the top and reports 34.
        web.toTop();
        assertEquals(Arrays.asList(1, 35), types());
        until(() -> types().contains(34));
        assertEquals(0, webView.getScrollY());
        // Two rounds, 100 apart: each evaluates the same scroll-to-bottom script, and until waits
        // for a fresh callback each time.
        web.loadmore(2, 100);
        until(() -> engine.getLastEvaluatedJavascriptCallback() != null);
        assertEquals("(function() { window.scrollTo(0, document.body.scrollHeight); })();", engine.getLastEvaluatedJavascript());
        ValueCallback<String> first = engine.getLastEvaluatedJavascriptCallback();
        until(() -> engine.getLastEvaluatedJavascriptCallback() != first);
        // Answering the first round alone sends no type 36; it comes only with the last round's
        // answer.
        first.onReceiveValue("null");
        assertFalse(types().contains(36));
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(36, last().get("type"));
        // Destroying during a pending load-more delay and then letting the delay pass runs the
        // delayed step on a destroyed component, and any exception there fails the test.
        web.loadmore(1, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        web.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void capturePictureRefusesPagesTooHighAndScalesHighPagesDown() throws Exception {
        // Content 100001 high is refused with type 301 and no picture.
        page(320, 100001);
        web.getCurrentSize();
        web.getCapturePicture();
        assertEquals(301, last().get("type"));
        // Each step is content width, content height, expected scale_width and expected image
        // height. The short page keeps its width, while heights of 65000, 75000, 85000 and 95000
        // give widths of 900, 800, 700 and 600. The image keeps the page's ratio, so 100000×65000
        // becomes 900×585.
        int[][] steps = {{500, 800, 500, 800}, {100000, 65000, 900, 585}, {100000, 75000, 800, 600}, {100000, 85000, 700, 595}, {100000, 95000, 600, 570}};
        for (int[] step : steps) {
            page(step[0], step[1]);
            web.getCapturePicture();
            assertEquals(3, last().get("type"));
            assertEquals(String.valueOf(step[2]), last().get("scale_width"));
            assertEquals(step[2] + "x" + step[3], imageSize(last().get("path"))[0] + "x" + imageSize(last().get("path"))[1]);
        }
        // A short page keeps its own width, reported as a string.
        page(320, 700);
        web.getFullPicture();
        assertEquals("320", last().get("scale_width"));
    }

    @Test
    public void capturePicture2And3SaveTheContentOrTheVisiblePage() throws Exception {
        // _2 saves the whole content size, and _3 only the visible view, 414 high.
        page(320, 600);
        web.getCapturePicture_2();
        assertEquals(3, last().get("type"));
        assertEquals("320x600", imageSize(last().get("path"))[0] + "x" + imageSize(last().get("path"))[1]);
        web.getCapturePicture_3();
        assertEquals("320x414", imageSize(last().get("path"))[0] + "x" + imageSize(last().get("path"))[1]);
        // The current picture is type 3 with a real file behind its path.
        web.getCurrentPicture();
        assertEquals(3, last().get("type"));
        assertTrue(new File((String) last().get("path")).isFile());
    }

    @Test
    public void fullPictureByScrollJoinsThePagesBehindACover() throws Exception {
        page(320, 1000);
        // The scroll offset doesn't change the result: the joined image covers the whole 320×1000
        // content.
        webView.scrollTo(0, 200);
        web.getFullPictureByScroll();
        // The cover shows while the page scrolls under it and is gone once type 3 arrives.
        until(() -> cover.getVisibility() == View.VISIBLE);
        until(() -> types().contains(3));
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals("320x1000", imageSize(last().get("path"))[0] + "x" + imageSize(last().get("path"))[1]);
        // Hiding the cover on request reports type 33.
        web.hideCoverView();
        assertEquals(33, last().get("type"));
    }

    @Test
    public void screenshotFailsWithoutASizeOrAWritableFile() throws Exception {
        // A one-cell array lets the anonymous listener record the failure code.
        int[] failure = new int[1];
        SimpleScreenshotListener listener = new SimpleScreenshotListener() {
            @Override
            public void onFail(int code, String error) {
                failure[0] = code;
            }

            @Override
            public void onSuccess(android.graphics.Bitmap bitmap, boolean hasCover) {
            }

            @Override
            public void showCoverImage(android.graphics.Bitmap bitmap) {
            }

            @Override
            public void hideCoverImage() {
            }
        };
        View view = new View(host.activity);
        // A view that was never laid out has no size, so start fails with ERROR_NO_SIZE before it
        // returns.
        new Screenshot.Builder(host.activity).setTarget(view).setScreenshotType(true).setFilePath("x.jpg").setScreenshotListener(listener).build().start();
        assertEquals(Screenshot.ERROR_NO_SIZE, failure[0]);
        // With a size, saving to a path that can't be written fails later, so the test waits for
        // ERROR_SAVE.
        view.layout(0, 0, 10, 10);
        new Screenshot.Builder(host.activity).setTarget(view).setFilePath("/missing/x.jpg").setScreenshotListener(listener).build().start();
        until(() -> failure[0] == Screenshot.ERROR_SAVE);
        assertEquals(Screenshot.ERROR_SAVE, failure[0]);
    }

    @Test
    public void pagePromptsReportAHeightChangeOrTheirMessage() throws Exception {
        page(320, 800);
        boolean[] confirmed = new boolean[1];
        // JsResult reports confirm or cancel to its ResultReceiver; this proxy stores getResult so
        // the test can see that the prompt was confirmed.
        Object receiver = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{JsResult.ResultReceiver.class}, (proxy, method, args) -> {
            confirmed[0] = ((JsResult) args[0]).getResult();
            return null;
        });
        // The result is built through reflection around the proxy receiver.
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class, ReflectionHelpers.ClassParameter.from(JsResult.ResultReceiver.class, receiver));
        assertTrue(engine.getWebChromeClient().onJsPrompt(webView, "https://example.org", "wtx://heightChange", "", result));
        assertEquals(5, last().get("type"));
        assertEquals(800, last().get("height"));
        assertTrue(confirmed[0]);
        confirmed[0] = false;
        assertTrue(engine.getWebChromeClient().onJsPrompt(webView, "https://example.org", "wtx://printDone", "", result));
        assertEquals(6, last().get("type"));
        assertEquals("printDone", last().get("authority"));
        assertTrue(confirmed[0]);
    }

    @Test
    public void destroyEmptiesAndReleasesTheWebView() {
        web.loadUrl("https://example.org/a");
        // Destroy destroys the engine, clears history, loads empty data and takes the host view
        // out of its parent.
        web.destroy();
        assertTrue(engine.wasDestroyCalled());
        assertTrue(engine.wasClearHistoryCalled());
        assertEquals("", engine.getLastLoadDataWithBaseURL().data);
        assertNull(web.getHostView().getParent());
    }
}
