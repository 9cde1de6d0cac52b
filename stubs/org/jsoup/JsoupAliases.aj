package org.jsoup;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Stand-in for the renamed jsoup 1.11.3 the app's code was built against: the short names it calls
 * are woven into the real jsoup as aliases of jsoup's own members (see ../shared/JSOUP.md).
 */
public aspect JsoupAliases {

    // Jsoup
    public static Connection Jsoup.a(String url) { return Jsoup.connect(url); }
    public static Document Jsoup.b(String html) { return Jsoup.parse(html); }

    // Node
    public String Node.b(String key) { return attr(key); }
    public boolean Node.d(String key) { return hasAttr(key); }
    public void Node.s() { remove(); }
    public void Node.e(Node in) { replaceWith(in); }
    public String Node.e() { return baseUri(); }
    public String Node.o() { return outerHtml(); }

    // Element
    public Elements Element.i(String cssQuery) { return select(cssQuery); }
    public Element Element.c(int index) { return child(index); }
    public String Element.J() { return text(); }
    public String Element.E() { return ownText(); }
    public String Element.B() { return html(); }
    public String Element.C() { return id(); }
    public String Element.x() { return className(); }
    public Elements Element.w() { return children(); }
    public Elements Element.g(String tagName) { return getElementsByTag(tagName); }
    public Elements Element.f(String className) { return getElementsByClass(className); }
    public boolean Element.h(String className) { return hasClass(className); }
    public Element Element.a_7(String key, String value) { return attr(key, value); }
    public String Element.L() { return val(); }
    public Element Element.q_3() { return parent(); }

    // Document
    public String Document.N() { return location(); }
    public String Document.Q() { return title(); }

    // Elements
    public Elements Elements.b(String query) { return select(query); }
    public String Elements.a(String key) { return attr(key); }
    public String Elements.p() { return text(); }
    public String Elements.o() { return outerHtml(); }
    public String Elements.m() { return html(); }
    public String Elements.q() { return val(); }
    public Element Elements.l() { return first(); }
    public Element Elements.n() { return last(); }

    // Connection
    public Connection Connection.a(String key, String value) { return header(key, value); }
    public Connection Connection.b(String key, String value) { return data(key, value); }
    public Connection Connection.c(String userAgent) { return userAgent(userAgent); }
    public Connection Connection.b(String charset) { return postDataCharset(charset); }
    public Connection Connection.a(String body) { return requestBody(body); }
    public Connection Connection.a(int millis) { return timeout(millis); }
    public Connection Connection.a(Connection.Method method) { return method(method); }
    public Connection Connection.b(Map<String, String> data) { return data(data); }
    public Connection Connection.a(Map<String, String> cookies) { return cookies(cookies); }
    public Connection.Response Connection.a() throws IOException { return execute(); }
    public Connection Connection.b(boolean followRedirects) { return followRedirects(followRedirects); }
    public Connection Connection.c(boolean ignoreContentType) { return ignoreContentType(ignoreContentType); }
    public Connection Connection.a(boolean validate) { return validateTLSCertificates(validate); }

    // Connection.Response
    public Map<String, String> Connection.Response.a() { return cookies(); }
    public java.net.URL Connection.Response.b() { return url(); }
    public String Connection.Response.c(String name) { return cookie(name); }
    public String Connection.Response.f(String name) { return header(name); }
    public Document Connection.Response.h() throws IOException { return parse(); }
    public String Connection.Response.i() { return body(); }
    public int Connection.Response.m() { return statusCode(); }
}
