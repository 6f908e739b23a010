/*
 * Turns a JSON description of a page into one complete HTML document string. getHtml reads the
 * optional "from" field and passes the whole object to one of two builders. The image layout joins
 * the supplied fragments with no defaults. The text layout adds MathJax settings, default styles
 * and a titled block per entry. Both emit head, body content, external scripts and then the inline
 * script, in that order.
 */
package com.test.ytb_webview_component.utils;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class HtmlHandle {

    public static String TAG = "HtmlHandle";

    /**
     * Only a "from" value of exactly "image" selects the image layout; a missing key or any other
     * value falls through to the text layout.
     */
    public static String getHtml(JSONObject jsonObject) {

        if (jsonObject.containsKey("from")) {
            String from = jsonObject.getString("from");
            if ("image".equals(from)) {
                return getHtmlForImage(jsonObject);
            }
        }
        return getHtmlForText(jsonObject);
    }

    /**
     * The js, css, style and html keys must hold arrays, while meta and js_txt are optional; meta
     * and style entries are appended verbatim, so each must already be finished markup or CSS.
     */
    public static String getHtmlForImage(JSONObject jsonObject) {
        StringBuilder sb = new StringBuilder();

        JSONArray js = jsonObject.getJSONArray("js");
        JSONArray css = jsonObject.getJSONArray("css");
        JSONArray style = jsonObject.getJSONArray("style");
        JSONArray html_arr = jsonObject.getJSONArray("html");
        JSONArray meta_arr = null;
        if (jsonObject.containsKey("meta")) {
            meta_arr = jsonObject.getJSONArray("meta");
        }

        String jsScript = null;
        if (jsonObject.containsKey("js_txt")) {
            jsScript = jsonObject.getString("js_txt");
        }

        sb.append("<!DOCTYPE html><html lang='en'><head>");

        if (meta_arr != null && meta_arr.size() > 0) {
            for (int i = 0; i < meta_arr.size(); i++) {
                sb.append(meta_arr.get(i));
            }
        }

        for (int i = 0; i < css.size(); i++) {
            sb.append("<link rel=\"stylesheet\" href=\"" + css.get(i) + "\">");
        }
        sb.append("<style>");
        if (style.size() > 0) {
            for (int i = 0; i < style.size(); i++) {
                sb.append(style.get(i));
            }
        }
        sb.append("</style></head><body>");

        // Only the content field of each html entry is used, and fragments are joined back to back
        // with no wrapper.
        for (int i = 0; i < html_arr.size(); i++) {
            JSONObject jo = html_arr.getJSONObject(i);
            String content = jo.getString("content");
            sb.append(content);
        }
        // External scripts go after all body content, and the inline js_txt follows them, so it
        // runs once those scripts have loaded.
        for (int i = 0; i < js.size(); i++) {
            sb.append(" <script src=\"" + js.get(i) + "\"></script>");
        }

        if (!TextUtils.isEmpty(jsScript)) {
            sb.append("<script>");
            sb.append(jsScript);
            sb.append("</script>");
        }

        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * Unlike the image layout, this ignores meta, requires a mathjaxConfig array and falls back to
     * default MathJax settings and styles when those arrays are empty.
     */
    public static String getHtmlForText(JSONObject jsonObject) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html lang='en'><head>");

        JSONArray js = jsonObject.getJSONArray("js");
        JSONArray css = jsonObject.getJSONArray("css");
        JSONArray style = jsonObject.getJSONArray("style");
        JSONArray html_arr = jsonObject.getJSONArray("html");
        JSONArray mathJaxConfig = jsonObject.getJSONArray("mathjaxConfig");

        String jsScript = null;
        if (jsonObject.containsKey("js_txt")) {
            jsScript = jsonObject.getString("js_txt");
        }

        for (int i = 0; i < css.size(); i++) {
            sb.append("<link rel=\"stylesheet\" href=\"" + css.get(i) + "\">");
        }
        sb
                .append("<link rel=\"dns-prefetch\" href=\"//cdn.bootcss.com\" />" +
                        "<link rel=\"dns-prefetch\" href=\"//cdn.mathjax.org\" />");

        // The default config marks inline math with $...$ or \(...\) and display math with $$...$$
        // or \[...\]; the doubled backslashes in the Java literal reach the page as an escaped
        // JavaScript string.
        if (mathJaxConfig.size()==0){
            sb.append("<script type=\"text/x-mathjax-config\">MathJax.Hub.Config({" +
                    "tex2jax: {" +
                    "inlineMath: [['$','$'], ['\\\\(','\\\\)']], " +
                    "displayMath: [['$$','$$'], ['\\\\[','\\\\]']]}," +
                    "'HTML-CSS': {" +
                    "availableFonts: ['STIX','TeX'],showMathMenu: false" +
                    "}" +
                    "});" +
                    "</script>");
        }else{
            // Supplied entries replace the default entirely, so each must carry its own script
            // tag.
            for (int i=0;i<mathJaxConfig.size();i++){
                sb.append(mathJaxConfig.get(i));
            }
            Log.i(TAG, "getHtml: mathjaxConfig lenght:"+mathJaxConfig.size());
        }

        // The margin and padding reset is always emitted, before either the default or the
        // supplied rules.
        sb.append("<style> " +
                "*{margin: 0;padding: 0;}");
        // Supplied styles replace the default container, title and content classes that the markup
        // below still uses.
        if (style.size()==0){
            sb.append(" ." +
                    "container{ " +
                    "font-size: 20px;" +
                    "padding-left: 14px; padding-right: 14px;height:100%} " +
                    ".title{padding-top: 14px;padding-bottom: 14px;margin: 0; } " +
                    ".content{padding-left: 14px; padding-right: 14px;}");
        }else{
            for (int i=0;i<style.size();i++){
                sb.append(style.get(i));
            }
            Log.i(TAG, "getHtml: style lenght:"+style.size());
        }

        sb.append("</style></head>" +
                "<body><div id=\"container\"  class=\"container\">");

        // Each entry becomes a div whose id is html_id, holding a bold title at 80% size and then
        // its content; {html_id:'q1', title:'Q1', content:'x'} yields <div id="q1">…<div
        // class="content">x</div></div>.
        for (int i = 0; i < html_arr.size(); i++) {
            JSONObject jo = html_arr.getJSONObject(i);
            sb.append("<div id=\"" + jo.getString("html_id") + "\">");
            sb.append("<strong><p class=\"title\" style=\"font-size:80%\">" + jo.getString("title") + "</p></strong>");
            sb.append("<div class=\"content\">");
            sb.append(jo.getString("content"));
            sb.append("</div></div>");
            Log.i(TAG, "html_arr lenght: " + html_arr.size());
        }

        sb.append("</div>");

        for (int i = 0; i < js.size(); i++) {
            sb.append(" <script src=\"" + js.get(i) + "\"></script>");
        }

        if (!TextUtils.isEmpty(jsScript)) {
            sb.append("<script>");
            sb.append(jsScript);
            sb.append("</script>");
        }
        sb.append("</body></html>");

        return sb.toString();
    }
}
