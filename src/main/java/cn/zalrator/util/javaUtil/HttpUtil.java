/*
 * Builds and sends one HTTP or HTTPS request through HttpURLConnection and returns the response
 * body decoded as UTF-8. Callers set the URL, an optional method, headers, one of three body
 * setters and an optional SSL socket factory, then call doUrl, which reads all of that state; the
 * static doUrl overloads do the same in a single call. Each body setter replaces the previous
 * body, and the form and JSON setters add Content-Type only when none was set before, so a header
 * set earlier wins. Any failure, including an HTTP status of 400 or above, surfaces as a
 * RuntimeException.
 */
package cn.zalrator.util.javaUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * @ClassName: HttpUtil
 * @Description: HTTP(S)请求工具类，响应体按UTF-8读取，状态码400及以上抛出RuntimeException
 */
public class HttpUtil {

    private String requestUrl;

    private String requestMethod;

    /**
     * Insertion-ordered, so headers reach the connection in the order first set; setting a name
     * again keeps its original position.
     */
    private Map<String, String> headers = new LinkedHashMap<>();

    private String body;

    private SSLSocketFactory socketFactory;

    public HttpUtil() {
    }

    public HttpUtil(String url) {
        this.requestUrl = url;
    }

    public void setRequestUrl(String url) {
        this.requestUrl = url;
    }

    public HttpUtil setRequestMethod(String method) {
        this.requestMethod = method;
        return this;
    }

    /**
     * @Description: 设置一个请求头，同名覆盖
     */
    public void setHeaders(String name, String value) {
        headers.put(name, value);
    }

    /**
     * @Description: 表单请求体 k=v&k=v，值按原样发送
     */
    public void setRequestParam(Map<String, String> param) {
        // An empty map yields an empty string, which still counts as a body and makes doUrl
        // default to POST; a null value is appended as the text null.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : param.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        this.body = sb.toString();
        headers.putIfAbsent("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
    }

    /**
     * @Description: JSON请求体
     */
    public HttpUtil setJsonRequestParam(Object param) {
        this.body = JsonUtil.beanToJson(param);
        headers.putIfAbsent("Content-Type", "application/json;charset=UTF-8");
        return this;
    }

    /**
     * @Description: 原样发送的请求体，如XML
     */
    public void setRequestBody(String body) {
        this.body = body;
    }

    /**
     * @Description: HTTPS请求使用的SSLSocketFactory，例如携带客户端证书
     */
    public void setSocketFactory(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * @Description: 发送请求，有请求体且未指定方法时为POST，否则为GET
     * @return: String 响应体
     */
    public String doUrl() {
        // Example: a body with no method gives POST, no body and no method gives GET, and an
        // explicit method always wins.
        String method = requestMethod != null ? requestMethod : (body != null ? "POST" : "GET");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            // The factory only applies to HTTPS connections and is ignored for a plain http URL.
            if (socketFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
            }
            conn.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body combined with GET is not written, because GET connections are not opened for
            // output here.
            if (body != null && !"GET".equals(method)) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // For a status of 400 or more the text comes from the error stream, which can be null
            // when the server sent none, giving an empty result.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String result = in == null ? "" : new String(IOUtil.inputToByte(in), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new RuntimeException("HTTP " + status + " " + requestUrl + " : " + result);
            }
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String doUrl(String url, String method) {
        return doUrl(url, method, null, null);
    }

    /**
     * Headers are copied into the new instance's map, and a null body leaves it bodiless, so a
     * null method then falls back to GET.
     */
    public static String doUrl(String url, String method, Map<String, String> headers, String body) {
        HttpUtil util = new HttpUtil(url);
        util.setRequestMethod(method);
        if (headers != null) {
            util.headers.putAll(headers);
        }
        util.setRequestBody(body);
        return util.doUrl();
    }
}
