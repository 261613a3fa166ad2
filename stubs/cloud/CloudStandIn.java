/*
 * CloudStandIn: a LOCAL STAND-IN, not the real service. It stands in for the Alibaba Cloud vision
 * servers that the library's helpers reach through the real SDK (facebody20191230, imageseg20191230,
 * imageenhan20190930 and their *Advance upload path):
 *   openplatform.aliyuncs.com                  AuthorizeFileUpload (the upload grant);
 *   <bucket>.oss-cn-shanghai.aliyuncs.com      OSS: PostObject form upload, PUT, GET/HEAD, DELETE;
 *   facebody|imageseg|imageenhan.cn-shanghai.aliyuncs.com   the product actions (form POST).
 * Uploads are kept in memory. Each action is answered from the uploaded picture and the call's own
 * fields with plain image operations (skin-tone regions as faces, box blur, tints, warps, crops,
 * mean/variance scores); no reply is canned and none of it is the cloud's real model. Result pictures
 * are stored too and served at http://alysj-viapi-result.oss-cn-shanghai.aliyuncs.com/result/...
 * JDK only, headless. Listens on 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP); clients reach it
 * through -Djdk.net.hosts.file and a trust store made by tools/cloud-env.sh.
 * Run: java stubs/cloud/CloudStandIn.java <keystore.p12> <password>
 */
package cloud;

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.List;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.*;

public class CloudStandIn {
    static final String OSS = "oss-cn-shanghai.aliyuncs.com", UPLOAD_BUCKET = "alysj-viapi", RESULT_BUCKET = "alysj-viapi-result";
    /** bucket + "/" + object key -> bytes; the least recently used are dropped beyond 600 objects. */
    static final Map<String, byte[]> STORE = Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
        // Unlike OSS, which keeps an object until it is deleted, an object here can vanish once
        // 600 others have been stored or read more recently, so a later GET, or an action naming
        // its URL, then gets NoSuchKey or InvalidFile.Download.
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) { return size() > 600; }
    });

    static class ApiError extends RuntimeException {
        final int status; final String code;
        ApiError(int status, String code, String msg) { super(msg); this.status = status; this.code = code; }
    }

    static ApiError bad(String code, String msg) { return new ApiError(400, code, msg); }

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (a.length < 2) { System.err.println("usage: CloudStandIn <keystore.p12> <password>"); System.exit(2); }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[0])) { ks.load(in, a[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("cloud.https.port", 443)), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("cloud.http.port", 80)), 64);
        for (HttpServer s : new HttpServer[]{https, http}) { s.createContext("/", CloudStandIn::handle); s.setExecutor(Executors.newCachedThreadPool()); s.start(); }
        System.out.println("cloud stand-in on 127.0.0.1: https " + https.getAddress().getPort() + ", http " + http.getAddress().getPort());
    }

    // ------------------------------------------------------------------ HTTP
    static void handle(HttpExchange ex) throws IOException {
        String rid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        String log = ex.getRequestMethod() + " " + host + ex.getRequestURI().getRawPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (host.equals("openplatform.aliyuncs.com")) json(ex, 200, grant(params(ex, body), rid));
            else if (host.endsWith("." + OSS)) oss(ex, host.substring(0, host.length() - OSS.length() - 1), body, rid);
            else if (host.matches("(facebody|imageseg|imageenhan)\\.cn-shanghai\\.aliyuncs\\.com")) {
                // The product call runs without checking AccessKeyId, Signature or any other
                // signing field, so any key is accepted, whereas the real endpoints verify the
                // request signature before running an action.
                Map<String, String> p = params(ex, body);
                log += " " + p.get("Action");
                json(ex, 200, map("RequestId", rid, "Data", action(p)));
            } else if (host.equals("localhost") || host.equals("127.0.0.1")) send(ex, 200, "text/plain", "cloud stand-in\n".getBytes(UTF_8));
            else throw new ApiError(404, "InvalidHost", "The stand-in serves no host named " + host);
        } catch (ApiError e) {
            log += " " + e.code + ": " + e.getMessage();
            json(ex, e.status, map("RequestId", rid, "Code", e.code, "Message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, map("RequestId", rid, "Code", "InternalError", "Message", String.valueOf(e)));
        } finally {
            System.out.println(log + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    /** Query string plus, unless multipart, the form body. */
    static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new LinkedHashMap<>();
        boolean multipart = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
        for (String s : new String[]{ex.getRequestURI().getRawQuery(), multipart ? null : new String(body, UTF_8)})
            if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        return p;
    }

    static Map<String, Object> grant(Map<String, String> p, String rid) {
        String key = "upload/" + p.getOrDefault("Product", "viapi") + "/" + UUID.randomUUID();
        String policy = Base64.getEncoder().encodeToString(("{\"expiration\":\"" + new Date(System.currentTimeMillis() + 1800_000L).toInstant()
                + "\",\"conditions\":[[\"eq\",\"$key\",\"" + key + "\"]]}").getBytes(UTF_8));
        // AccessKeyId and Signature are slices of the request id, not values derived from a key
        // and the encoded policy, and the OSS handler below never checks them; real OSS rejects a
        // PostObject whose signature does not match its policy.
        return map("RequestId", rid, "AccessKeyId", "STS.standin" + rid.substring(0, 8), "Bucket", UPLOAD_BUCKET, "Endpoint", OSS,
                "ObjectKey", key, "EncodedPolicy", policy, "Signature", rid.substring(9, 27), "UseAccelerate", false);
    }

    static void oss(HttpExchange ex, String bucket, byte[] body, String rid) throws Exception {
        String m = ex.getRequestMethod(), key = ex.getRequestURI().getPath().replaceFirst("^/", ""), id = bucket + "/" + key;
        ex.getResponseHeaders().set("x-oss-request-id", rid);
        if (m.equals("POST") && key.isEmpty()) { // PostObject: fields OSSAccessKeyId, policy, Signature, key, success_action_status, file
            Map<String, byte[]> f = multipart(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), body);
            if (!f.containsKey("key") || !f.containsKey("file")) { ossError(ex, 400, "InvalidArgument", "key and file are required", rid); return; }
            // The file is stored under whatever key the form names, without verifying
            // OSSAccessKeyId, policy or Signature and without enforcing the policy's key condition
            // or expiration, all of which real OSS checks.
            STORE.put(bucket + "/" + new String(f.get("key"), UTF_8), f.get("file"));
            ex.getResponseHeaders().set("ETag", etag(f.get("file")));
            String st = new String(f.getOrDefault("success_action_status", "204".getBytes()), UTF_8).trim();
            // A 201 status gets an empty body here, while real OSS answers success_action_status
            // 201 with an XML document describing the stored object.
            send(ex, st.matches("200|201|204") ? Integer.parseInt(st) : 204, null, new byte[0]);
        } else if (!key.isEmpty() && m.equals("PUT")) {
            // Only the body is kept: the request's Content-Type and any x-oss-meta headers are
            // dropped, so a later GET cannot return them as OSS does.
            STORE.put(id, body);
            ex.getResponseHeaders().set("ETag", etag(body));
            ex.getResponseHeaders().set("x-oss-hash-crc64ecma", crc64(body));
            send(ex, 200, null, new byte[0]);
        } else if (!key.isEmpty() && (m.equals("GET") || m.equals("HEAD"))) {
            byte[] d = STORE.get(id);
            if (d == null) { ossError(ex, 404, "NoSuchKey", "The specified key does not exist.", rid); return; }
            ex.getResponseHeaders().set("ETag", etag(d));
            ex.getResponseHeaders().set("x-oss-hash-crc64ecma", crc64(d));
            // The content type is guessed from the first byte (JPEG or PNG), and any other object
            // comes back as application/octet-stream, whereas OSS returns the Content-Type that
            // was set at upload.
            send(ex, 200, d.length > 2 && (d[0] & 0xff) == 0xFF ? "image/jpeg" : d.length > 2 && (d[0] & 0xff) == 0x89 ? "image/png" : "application/octet-stream", d);
        } else if (!key.isEmpty() && m.equals("DELETE")) { STORE.remove(id); send(ex, 204, null, new byte[0]); }
        else ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", rid);
    }

    static void ossError(HttpExchange ex, int st, String code, String msg, String rid) throws IOException {
        send(ex, st, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + msg
                + "</Message><RequestId>" + rid + "</RequestId><HostId>stand-in</HostId></Error>").getBytes(UTF_8));
    }

    /** multipart/form-data fields by name; ISO-8859-1 maps bytes 1:1 to chars, so binary content survives. */
    static Map<String, byte[]> multipart(String ctype, byte[] body) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
        if (!bm.find()) return out;
        String b = new String(body, ISO_8859_1), delim = "--" + bm.group(1);
        for (int pos = b.indexOf(delim), hEnd, next; pos >= 0 && !b.startsWith("--", pos + delim.length()); pos = next) {
            if ((hEnd = b.indexOf("\r\n\r\n", pos)) < 0 || (next = b.indexOf(delim, hEnd)) < 0) break;
            Matcher nm = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(b.substring(pos, hEnd));
            if (nm.find()) out.put(nm.group(1), b.substring(hEnd + 4, Math.max(hEnd + 4, next - 2)).getBytes(ISO_8859_1));
        }
        return out;
    }

    static String etag(byte[] d) throws Exception { return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(d)) + "\""; }

    /** CRC-64/ECMA-182, as OSS reports it in x-oss-hash-crc64ecma. */
    static String crc64(byte[] d) {
        long c = -1L;
        for (byte x : d) { c ^= x & 0xff; for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1; }
        return Long.toUnsignedString(~c);
    }

    static void send(HttpExchange ex, int st, String type, byte[] d) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(d.length));
        ex.sendResponseHeaders(st, head || d.length == 0 ? -1 : d.length);
        if (!head && d.length > 0) ex.getResponseBody().write(d);
    }

    static void json(HttpExchange ex, int st, Object o) throws IOException { send(ex, st, "application/json;charset=utf-8", js(o).getBytes(UTF_8)); }

    static String js(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringJoiner j;
        if (o instanceof Map) { j = new StringJoiner(",", "{", "}"); for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(js(e.getKey()) + ":" + js(e.getValue())); return j.toString(); }
        if (o instanceof Collection) { j = new StringJoiner(",", "[", "]"); for (Object v : (Collection<?>) o) j.add(js(v)); return j.toString(); }
        StringBuilder s = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return s.append('"').toString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ------------------------------------------------------------------ actions
    static final Set<String> ACTIONS = Set.of("DetectFace", "FaceBeauty", "FaceMakeup", "FaceTidyup", "FaceFilter", "EnhanceFace", "BlurFace",
            "SwapFacialFeatures", "SegmentBody", "SegmentHead", "SegmentFace", "SegmentHair", "ParseFace", "AssessComposition", "AssessExposure",
            "AssessSharpness", "MakeSuperResolutionImage", "RecolorHDImage", "EnhanceImageColor", "RemoveImageWatermark", "ChangeImageSize",
            "RemoveImageSubtitles", "IntelligentComposition");

    static Object action(Map<String, String> p) throws Exception {
        String act = p.getOrDefault("Action", ""), src = p.getOrDefault("ImageURL", p.getOrDefault("Url", p.get("SourceImageURL")));
        if (!ACTIONS.contains(act)) throw bad("InvalidAction.NotFound", "The stand-in does not offer action " + act + ".");
        if (src == null || src.isEmpty()) throw bad("InvalidParameter", "The image URL of " + act + " is mandatory.");
        Pic pic = picture(src);
        switch (act) {
            case "DetectFace": return detect(pic);
            case "FaceBeauty": return url(save(beauty(pic, num(p, "Sharp", 0, 0, 1), num(p, "Smooth", 0, 0, 1), num(p, "White", 0, 0, 1)), "jpg", act));
            case "FaceMakeup": return url(save(makeup(pic, p.getOrDefault("MakeupType", "whole"), p.getOrDefault("ResourceType", "0"), num(p, "Strength", .5, 0, 1)), "jpg", act));
            case "FaceTidyup": return url(save(tidyup(pic, (int) num(p, "ShapeType", -1, 0, 21), num(p, "Strength", .5, -1, 1)), "jpg", act));
            case "FaceFilter": return url(save(filter(pic, p.getOrDefault("ResourceType", ""), num(p, "Strength", .5, 0, 1)), "jpg", act));
            case "EnhanceFace": return url(save(enhanceFace(pic), "jpg", act));
            case "BlurFace": return url(save(blurFace(pic), "jpg", act));
            case "SwapFacialFeatures":
                if (p.getOrDefault("TargetImageURL", "").isEmpty()) throw bad("InvalidParameter", "TargetImageURL is mandatory.");
                return url(save(swap(pic, picture(p.get("TargetImageURL")), p.getOrDefault("EditPart", "")), "jpg", act));
            case "SegmentBody": { int[] fg = foreground(pic); return url(save((Pic) cut(pic, false, i -> B(fg[i]))[0], "png", act)); }
            case "SegmentHead": case "SegmentFace": case "SegmentHair": return map("Elements", segment(pic, act));
            case "ParseFace": return map("OriginImageURL", src, "Elements", parseFace(pic));
            case "AssessComposition": return map("Score", composition(pic));
            case "AssessExposure": return map("Exposure", exposure(pic));
            case "AssessSharpness": return map("Sharpness", sharpness(pic));
            case "MakeSuperResolutionImage": return map("Url", save(superRes(pic), "jpg", act));
            case "RecolorHDImage": return map("ImageList", recolor(pic, p, act));
            case "EnhanceImageColor": return url(save(saturate(autoLevel(pic), 1.2), "png".equalsIgnoreCase(p.get("OutputFormat")) ? "png" : "jpg", act));
            case "RemoveImageWatermark": return url(save(unwatermark(pic), "jpg", act));
            case "ChangeImageSize": return changeSize(pic, (int) num(p, "Width", -1, 1, 5000), (int) num(p, "Height", -1, 1, 5000), act);
            case "RemoveImageSubtitles": return url(save(unsubtitle(pic, num(p, "BX", 0, 0, 1), num(p, "BY", .75, 0, 1), num(p, "BW", 1, 0, 1), num(p, "BH", .25, 0, 1)), "jpg", act));
            case "IntelligentComposition": return map("Elements", compose(pic, (int) num(p, "NumBoxes", 5, 1, 10)));
            default: throw new IllegalStateException(act);
        }
    }

    static Map<String, Object> url(String u) { return map("ImageURL", u); }

    /** A numeric field within [lo, hi]; def < lo means it is mandatory. */
    static double num(Map<String, String> p, String k, double def, double lo, double hi) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) { if (def < lo) throw bad("MissingParameter", k + " is mandatory."); return def; }
        try { double d = Double.parseDouble(v.trim()); if (d >= lo && d <= hi) return d; } catch (NumberFormatException ignored) { }
        throw bad("InvalidParameter", k + " must be a number from " + lo + " to " + hi + ", was " + v + ".");
    }

    /** The stored picture an http(s)://<bucket>.oss-cn-shanghai.aliyuncs.com/<key> URL names (query ignored), decoded. */
    static Pic picture(String url) throws IOException {
        URI u;
        try { u = new URI(url.trim()); } catch (URISyntaxException e) { throw bad("InvalidParameter", "Not a URL: " + url); }
        String host = String.valueOf(u.getHost()).toLowerCase(Locale.ROOT);
        if (!host.endsWith("." + OSS) || u.getPath() == null) throw bad("InvalidFile.Download", "Can not download " + url + " (the stand-in serves only its own OSS objects).");
        byte[] d = STORE.get(host.substring(0, host.length() - OSS.length() - 1) + "/" + u.getPath().replaceFirst("^/", ""));
        if (d == null) throw bad("InvalidFile.Download", "The file does not exist: " + url);
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(d));
        if (im == null) throw bad("InvalidImage.Content", "The file is not a decodable image: " + url);
        if ((long) im.getWidth() * im.getHeight() > 30_000_000L) throw bad("InvalidImage.Resolution", "The image is too large.");
        return new Pic(im);
    }

    /** Stores a result picture (png keeps alpha) and returns its http URL, which ends in .png or .jpg. */
    static String save(Pic pic, String fmt, String action) throws IOException {
        String key = "result/" + action.toLowerCase(Locale.ROOT) + "/" + UUID.randomUUID() + "." + fmt;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(pic.image(fmt.equals("png")), fmt, bo);
        STORE.put(RESULT_BUCKET + "/" + key, bo.toByteArray());
        return "http://" + RESULT_BUCKET + "." + OSS + "/" + key;
    }

    // ------------------------------------------------------------------ pixels
    static final class Pic {
        final int w, h; final int[] p;
        Pic(int w, int h, int[] p) { this.w = w; this.h = h; this.p = p; }
        Pic(BufferedImage im) { this(im.getWidth(), im.getHeight(), im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth())); }
        Pic copy() { return new Pic(w, h, p.clone()); }
        int at(double x, double y) { return p[ci((int) y, 0, h - 1) * w + ci((int) x, 0, w - 1)]; }
        BufferedImage image(boolean alpha) {
            BufferedImage b = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            b.setRGB(0, 0, w, h, p, 0, w);
            return b;
        }
    }

    static int R(int c) { return c >> 16 & 255; }
    static int G(int c) { return c >> 8 & 255; }
    static int B(int c) { return c & 255; }
    static double lum(int c) { return 0.299 * R(c) + 0.587 * G(c) + 0.114 * B(c); }
    static int cl(double v) { return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5); }
    static int ci(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
    static double cd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
    static double r4(double v) { return Math.round(v * 10000) / 10000.0; }
    static int rgb(double r, double g, double b) { return 0xff000000 | cl(r) << 16 | cl(g) << 8 | cl(b); }
    static int mix(int a, int b, double t) { return rgb(R(a) + (R(b) - R(a)) * t, G(a) + (G(b) - G(a)) * t, B(a) + (B(b) - B(a)) * t); }
    static Pic each(Pic pic, IntUnaryOperator f) { Pic o = pic.copy(); for (int i = 0; i < o.p.length; i++) o.p[i] = f.applyAsInt(o.p[i]); return o; }

    static boolean skin(int c) { // YCbCr skin rule
        double r = R(c), g = G(c), b = B(c), cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b, cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
        return lum(c) > 45 && cb >= 77 && cb <= 127 && cr >= 135 && cr <= 173;
    }

    /** Weight inside an ellipse, 1 at the centre falling to 0 at the rim. */
    static double ell(double x, double y, double cx, double cy, double rx, double ry) {
        double dx = (x - cx) / rx, dy = (y - cy) / ry, d = dx * dx + dy * dy;
        return d >= 1 ? 0 : (1 - d) * (1 - d);
    }

    interface Px { void at(int x, int y, int i, double weight); }

    /** Visits the pixels of o inside an ellipse with their weight (see ell). */
    static void inEllipse(Pic o, double cx, double cy, double rx, double ry, Px f) {
        for (int y = ci((int) (cy - ry), 0, o.h - 1); y <= ci((int) (cy + ry), 0, o.h - 1); y++)
            for (int x = ci((int) (cx - rx), 0, o.w - 1); x <= ci((int) (cx + rx), 0, o.w - 1); x++) {
                double k = ell(x, y, cx, cy, Math.max(rx, 1), Math.max(ry, 1));
                if (k > 0) f.at(x, y, y * o.w + x, k);
            }
    }

    /** Separable box blur of radius r over the colour channels (result opaque); masks are grey pictures. */
    static int[] blur(int[] s, int w, int h, int r) {
        if (r < 1) return s.clone();
        int[] t = new int[s.length], o = new int[s.length];
        pass(s, t, h, w, 1, w, r);
        pass(t, o, w, h, w, 1, r);
        return o;
    }

    static void pass(int[] s, int[] d, int lines, int n, int step, int lineStep, int r) {
        for (int l = 0, win = 2 * r + 1; l < lines; l++) {
            int base = l * lineStep;
            long sr = 0, sg = 0, sb = 0;
            for (int k = -r; k <= r; k++) { int c = s[base + ci(k, 0, n - 1) * step]; sr += R(c); sg += G(c); sb += B(c); }
            for (int i = 0; i < n; i++) {
                d[base + i * step] = 0xff000000 | (int) (sr / win) << 16 | (int) (sg / win) << 8 | (int) (sb / win);
                int out = s[base + ci(i - r, 0, n - 1) * step], in = s[base + ci(i + r + 1, 0, n - 1) * step];
                sr += R(in) - R(out); sg += G(in) - G(out); sb += B(in) - B(out);
            }
        }
    }

    static Pic sharpen(Pic pic, double k) {
        int[] b = blur(pic.p, pic.w, pic.h, 1);
        Pic o = pic.copy();
        for (int i = 0; i < o.p.length; i++) { int c = o.p[i], d = b[i]; o.p[i] = rgb(R(c) + k * (R(c) - R(d)), G(c) + k * (G(c) - G(d)), B(c) + k * (B(c) - B(d))); }
        return o;
    }

    /** Stretches the brightness so its 1st..99th percentile fills 0..255. */
    static Pic autoLevel(Pic pic) {
        int[] hist = new int[256];
        for (int c : pic.p) hist[cl(lum(c))]++;
        int a = 0, b = 255;
        for (int n = 0; a < 255 && (n += hist[a]) < pic.p.length / 100; ) a++;
        for (int n = 0; b > 0 && (n += hist[b]) < pic.p.length / 100; ) b--;
        double lo = a, k = b > a + 10 ? 255.0 / (b - a) : 1;
        return each(pic, c -> rgb((R(c) - lo) * k, (G(c) - lo) * k, (B(c) - lo) * k));
    }

    static Pic saturate(Pic pic, double s) {
        return each(pic, c -> { double l = lum(c); return rgb(l + (R(c) - l) * s, l + (G(c) - l) * s, l + (B(c) - l) * s); });
    }

    /** Blends toward colour col (keeping the pixel's own shading) with weight a inside an ellipse. */
    static void tint(Pic o, double cx, double cy, double rx, double ry, int col, double a) {
        inEllipse(o, cx, cy, rx, ry, (x, y, i, k) -> {
            double l = lum(o.p[i]) / (lum(col) + 1);
            o.p[i] = mix(o.p[i], rgb(R(col) * l, G(col) * l, B(col) * l), a * k);
        });
    }

    static int bilinear(Pic s, double x, double y) {
        x = cd(x, 0, s.w - 1); y = cd(y, 0, s.h - 1);
        int x0 = (int) x, y0 = (int) y, x1 = Math.min(x0 + 1, s.w - 1), y1 = Math.min(y0 + 1, s.h - 1);
        return mix(mix(s.p[y0 * s.w + x0], s.p[y0 * s.w + x1], x - x0), mix(s.p[y1 * s.w + x0], s.p[y1 * s.w + x1], x - x0), y - y0);
    }

    static Pic scaled(Pic pic, int x, int y, int w, int h, int W, int H) {
        BufferedImage o = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = o.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(pic.image(false), 0, 0, W, H, x, y, x + w, y + h, null);
        g.dispose();
        return new Pic(o);
    }

    static long[] integral(Pic pic, IntToLongFunction v) {
        int S = pic.w + 1;
        long[] ii = new long[S * (pic.h + 1)];
        for (int y = 0; y < pic.h; y++)
            for (int x = 0; x < pic.w; x++) ii[(y + 1) * S + x + 1] = ii[y * S + x + 1] + ii[(y + 1) * S + x] - ii[y * S + x] + v.applyAsLong(y * pic.w + x);
        return ii;
    }

    static long box(long[] ii, int w, int x0, int y0, int x1, int y1) { int S = w + 1; return ii[y1 * S + x1] - ii[y0 * S + x1] - ii[y1 * S + x0] + ii[y0 * S + x0]; }

    // ------------------------------------------------------------------ faces
    static final class Face {
        double x, y, w, h, yaw, pitch, roll, prob;
        final double[] pu = new double[6]; // left x, y, r, right x, y, r
        double cx() { return x + w / 2; }
        double cy() { return y + h / 2; }
    }

    /** Faces = the larger skin-tone regions on a coarse grid (largest first); with no skin, the brightest tenth of the picture. */
    static List<Face> faces(Pic pic) {
        int st = Math.max(1, (int) Math.ceil(Math.max(pic.w, pic.h) / 240.0)), gw = Math.max(1, pic.w / st), gh = Math.max(1, pic.h / st), n = gw * gh;
        boolean[] g = new boolean[n], seen = new boolean[n];
        for (int i = 0; i < n; i++) g[i] = skin(pic.at((i % gw + 0.5) * st, (i / gw + 0.5) * st));
        List<double[]> comps = new ArrayList<>(); // count, minx, miny, maxx, maxy, sx, sy, sxx, syy, sxy
        int[] queue = new int[n];
        for (int s = 0; s < n; s++) {
            if (!g[s] || seen[s]) continue;
            double[] c = {0, gw, gh, -1, -1, 0, 0, 0, 0, 0};
            int qh = 0, qt = 0;
            queue[qt++] = s; seen[s] = true;
            while (qh < qt) {
                int i = queue[qh++], x = i % gw, y = i / gw;
                c[0]++; c[1] = Math.min(c[1], x); c[2] = Math.min(c[2], y); c[3] = Math.max(c[3], x); c[4] = Math.max(c[4], y);
                c[5] += x; c[6] += y; c[7] += x * (double) x; c[8] += y * (double) y; c[9] += x * (double) y;
                for (int j : new int[]{x > 0 ? i - 1 : -1, x < gw - 1 ? i + 1 : -1, y > 0 ? i - gw : -1, y < gh - 1 ? i + gw : -1})
                    if (j >= 0 && g[j] && !seen[j]) { seen[j] = true; queue[qt++] = j; }
            }
            comps.add(c);
        }
        comps.sort((a, b) -> Double.compare(b[0], a[0]));
        List<Face> out = new ArrayList<>();
        for (double[] c : comps) {
            if (out.size() == 8 || c[0] < Math.max(12, 0.004 * n) || c[0] < 0.2 * comps.get(0)[0] || c[3] - c[1] < 3 || c[4] - c[2] < 3) continue;
            Face f = new Face();
            f.x = c[1] * st; f.y = c[2] * st; f.w = Math.min(pic.w - f.x, (c[3] - c[1] + 1) * st);
            f.h = Math.min(Math.min(pic.h - f.y, (c[4] - c[2] + 1) * st), 1.35 * f.w); // a neck joined below does not count
            double mx = c[5] / c[0], my = c[6] / c[0], mu20 = c[7] / c[0] - mx * mx, mu02 = c[8] / c[0] - my * my, mu11 = c[9] / c[0] - mx * my;
            double th = Math.toDegrees(0.5 * Math.atan2(2 * mu11, mu20 - mu02)); // main axis of the region
            f.roll = r4(th - 90 * Math.round(th / 90));
            f.yaw = r4(cd(((mx + 0.5) * st - f.cx()) / (f.w / 2) * 60, -60, 60));
            f.pitch = r4(cd(((my + 0.5) * st - f.cy()) / (f.h / 2) * 45, -45, 45));
            f.prob = r4(0.55 + 0.45 * Math.min(1, c[0] / ((c[3] - c[1] + 1) * (c[4] - c[2] + 1) * Math.PI / 4)));
            out.add(f);
        }
        if (out.isEmpty()) {
            double[] l = new double[n];
            for (int i = 0; i < n; i++) l[i] = lum(pic.at((i % gw + 0.5) * st, (i / gw + 0.5) * st));
            double thr = Arrays.stream(l).sorted().toArray()[(int) (n * 0.9)], sx = 0, sy = 0, k = 0;
            for (int i = 0; i < n; i++) if (l[i] >= thr) { sx += i % gw; sy += i / gw; k++; }
            Face f = new Face();
            f.w = f.h = Math.max(2, Math.min(pic.w, pic.h) / 3.0);
            f.x = cd((sx / k + 0.5) * st - f.w / 2, 0, pic.w - f.w); f.y = cd((sy / k + 0.5) * st - f.h / 2, 0, pic.h - f.h);
            f.prob = 0.5;
            out.add(f);
        }
        long[] ii = integral(pic, i -> (long) lum(pic.p[i]));
        for (Face f : out) pupils(pic, f, ii);
        return out;
    }

    /** Pupils = the darkest small window in each upper quarter of the face box. */
    static void pupils(Pic pic, Face f, long[] ii) {
        int r = Math.max(1, (int) (f.w / 30)), step = Math.max(1, (int) (f.w / 120));
        for (int e = 0; e < 2; e++) {
            int x0 = (int) (f.x + f.w * (e == 0 ? 0.12 : 0.52)), x1 = (int) (f.x + f.w * (e == 0 ? 0.48 : 0.88));
            int y0 = (int) (f.y + f.h * 0.25), y1 = (int) (f.y + f.h * 0.55), bx = (x0 + x1) / 2, by = (y0 + y1) / 2;
            double best = Double.MAX_VALUE;
            for (int y = y0; y < y1; y += step)
                for (int x = x0; x < x1; x += step) {
                    int a = ci(x - r, 0, pic.w - 1), b = ci(y - r, 0, pic.h - 1), c = ci(x + r + 1, a + 1, pic.w), d = ci(y + r + 1, b + 1, pic.h);
                    double m = box(ii, pic.w, a, b, c, d) / (double) ((c - a) * (d - b));
                    if (m < best) { best = m; bx = x; by = y; }
                }
            f.pu[e * 3] = bx; f.pu[e * 3 + 1] = by; f.pu[e * 3 + 2] = r4(Math.max(1, f.w * 0.045));
        }
    }

    static Map<String, Object> detect(Pic pic) {
        List<Face> fs = faces(pic);
        List<Object> rects = new ArrayList<>(), prob = new ArrayList<>(), pose = new ArrayList<>(), marks = new ArrayList<>(), pupils = new ArrayList<>();
        for (Face f : fs) {
            Collections.addAll(rects, (int) f.x, (int) f.y, (int) f.w, (int) f.h);
            Collections.addAll(pose, f.yaw, f.pitch, f.roll);
            for (double v : f.pu) pupils.add(v);
            prob.add(f.prob);
            for (int i = 0; i < 105; i++) { // 33 on the jaw, 18 round each eye, 36 round the mouth
                int e = (i - 33) / 18;
                double a = i < 33 ? Math.PI * i / 32 : 2 * Math.PI * (i < 69 ? (i - 33) % 18 / 18.0 : (i - 69) / 36.0);
                double[] q = i < 33 ? new double[]{f.cx(), f.cy(), f.w / 2, f.h / 2} : i < 69 ? new double[]{f.pu[e * 3], f.pu[e * 3 + 1], f.w * .11, f.h * .05}
                        : new double[]{f.cx(), f.y + f.h * .8, f.w * .17, f.h * .06};
                Collections.addAll(marks, r4(cd(q[0] + q[2] * Math.cos(a), 0, pic.w - 1)), r4(cd(q[1] + q[3] * Math.sin(a), 0, pic.h - 1)));
            }
        }
        return map("FaceCount", fs.size(), "LandmarkCount", 105, "FaceRectangles", rects, "FaceProbabilityList", prob,
                "PoseList", pose, "Landmarks", marks, "Pupils", pupils);
    }

    // ------------------------------------------------------------------ face edits
    /** Smooths skin pixels (not edges) by Smooth, lifts them toward white by White, sharpens by Sharp. */
    static Pic beauty(Pic pic, double sharp, double smooth, double white) {
        int[] m = blur(each(pic, c -> skin(c) ? -1 : 0).p, pic.w, pic.h, 1), sm = blur(pic.p, pic.w, pic.h, Math.max(1, (int) Math.round(smooth * Math.min(pic.w, pic.h) / 120)));
        Pic o = pic.copy();
        for (int i = 0; i < o.p.length; i++) {
            double k = B(m[i]) / 255.0 * Math.max(0, 1 - Math.abs(lum(o.p[i]) - lum(sm[i])) / 40), wk = white * 0.35 * (0.4 + 0.6 * k); // edges stay
            int c = mix(o.p[i], sm[i], smooth * k);
            o.p[i] = rgb(R(c) + (255 - R(c)) * wk, G(c) + (255 - G(c)) * wk, B(c) + (255 - B(c)) * wk);
        }
        return sharp > 0 ? sharpen(o, sharp * 1.5) : o;
    }

    static final int[][] MAKEUP = {{0xC8505A, 0xF09090, 0xA07870}, {0xD06060, 0xF0A0A0, 0xB09080}, {0xF06080, 0xFFA0B0, 0xE0A0C0},
            {0xF05030, 0xFFA080, 0xF0B060}, {0xA03040, 0xE09090, 0x907080}, {0xB01020, 0xE07070, 0x604050}, {0x802050, 0xD080A0, 0x805080}};

    /** Lips, blush and eye shadow in the style's colours (ResourceType picks them) over light smoothing, all scaled by Strength. */
    static Pic makeup(Pic pic, String type, String res, double s) {
        if (!type.equals("whole")) throw bad("InvalidParameter", "MakeupType " + type + " is not supported (whole).");
        int[] col = MAKEUP[Math.floorMod(res.matches("\\d{1,6}") ? Integer.parseInt(res) : res.hashCode(), MAKEUP.length)];
        Pic o = beauty(pic, 0, 0.3 * s, 0.2 * s);
        for (Face f : faces(pic)) {
            tint(o, f.cx(), f.y + f.h * 0.8, f.w * 0.17, f.h * 0.065, col[0], 0.65 * s);
            for (int e = 0; e < 2; e++) {
                tint(o, f.x + f.w * (e == 0 ? 0.25 : 0.75), f.y + f.h * 0.62, f.w * 0.13, f.h * 0.08, col[1], 0.35 * s);
                tint(o, f.pu[e * 3], f.pu[e * 3 + 1] - f.h * 0.05, f.w * 0.1, f.h * 0.035, col[2], 0.35 * s);
            }
        }
        return o;
    }

    /** Per ShapeType 0..21: centre x, y (fractions of the face box; x -1 = each eye, -2 = eyes mirrored), radius, kx, ky (scale), dx, dy (shift). */
    static final double[][] SHAPES = {
            {.5, .5, .55, -.25, 0, 0, 0}, {.5, .6, .7, -.2, -.2, 0, 0}, {.5, .7, .6, -.3, 0, 0, 0}, {.5, .85, .45, 0, .25, 0, 0},
            {.5, .95, .35, 0, -.25, 0, 0}, {.5, .95, .35, 0, .25, 0, 0}, {.5, .92, .3, -.3, 0, 0, 0}, {.5, .8, .5, -.3, 0, 0, 0},
            {-1, 0, .15, .35, .35, 0, 0}, {-1, 0, .15, .15, -.15, 0, 0}, {-2, 0, .16, 0, 0, -.05, 0}, {-2, 0, .16, 0, 0, .05, 0},
            {-1, 0, .15, .1, 0, 0, -.03}, {-1, 0, .16, 0, 0, 0, -.04}, {.5, .6, .15, -.35, 0, 0, 0}, {.5, .68, .12, -.3, 0, 0, 0},
            {.5, .58, .18, 0, .25, 0, 0}, {.5, .68, .1, 0, .3, 0, 0}, {.5, .8, .22, .3, 0, 0, 0}, {.5, .8, .2, .3, .3, 0, 0},
            {.5, .8, .2, 0, 0, 0, -.03}, {.5, .72, .12, 0, -.3, 0, 0}};

    static Pic tidyup(Pic pic, int shape, double s) {
        double[] t = SHAPES[shape];
        Pic o = pic.copy();
        for (Face f : faces(pic))
            for (int e = 0; e < (t[0] >= 0 ? 1 : 2); e++)
                o = t[0] >= 0 ? warp(o, f.x + t[0] * f.w, f.y + t[1] * f.h, t[2] * f.w, t[3] * s, t[4] * s, t[5] * s * f.w, t[6] * s * f.h)
                        : warp(o, f.pu[e * 3], f.pu[e * 3 + 1], t[2] * f.w, t[3] * s, t[4] * s, (t[0] == -2 && e == 0 ? -1 : 1) * t[5] * s * f.w, t[6] * s * f.h);
        return o;
    }

    /** Local warp inside a circle: k > 0 enlarges, k < 0 shrinks, (dx, dy) shifts the content. */
    static Pic warp(Pic src, double cx, double cy, double rad, double kx, double ky, double dx, double dy) {
        Pic o = src.copy();
        inEllipse(o, cx, cy, rad, rad, (x, y, i, k) -> o.p[i] = bilinear(src, cx + (x - cx) * (1 - k * kx) - k * dx, cy + (y - cy) * (1 - k * ky) - k * dy));
        return o;
    }

    /** Colour grade per filter name (r, g, b gains, saturation, lift, contrast) mixed in by Strength; other names get a grade of their own. */
    static Pic filter(Pic pic, String name, double s) {
        double[] k = Map.of("\u9ed8\u8ba4", new double[]{1.03, 1, .97, 1.05, 4, 1.02}, "\u6854\u6897", new double[]{.97, .95, 1.1, .95, 2, 1},
                "\u5411\u65e5\u8475", new double[]{1.1, 1.05, .85, 1.15, 6, 1.04}, "\u5927\u7406", new double[]{.95, 1.03, 1.08, 1.1, 8, 1.02},
                "\u4e3d\u6c5f", new double[]{1.08, 1, .9, .85, 0, .95}, "\u57a6\u4e01", new double[]{1.05, 1.02, 1.05, 1.25, 0, 1.1})
                .getOrDefault(name, new Random(name.hashCode()).doubles(4, .85, 1.15).boxed().mapToDouble(d -> d).toArray());
        double sat = k[3], lift = k.length > 4 ? k[4] : 0, con = k.length > 5 ? k[5] : 1;
        return each(pic, c -> {
            double r = R(c) * k[0], g = G(c) * k[1], b = B(c) * k[2], l = 0.299 * r + 0.587 * g + 0.114 * b;
            return mix(c, rgb((l + (r - l) * sat - 128) * con + 128 + lift, (l + (g - l) * sat - 128) * con + 128 + lift, (l + (b - l) * sat - 128) * con + 128 + lift), s);
        });
    }

    static Pic enhanceFace(Pic pic) {
        Pic o = sharpen(autoLevel(pic), 0.6);
        for (Face f : faces(pic)) tint(o, f.cx(), f.cy(), f.w * 0.55, f.h * 0.55, 0xFFE8DC, 0.12);
        return o;
    }

    static Pic blurFace(Pic pic) {
        Pic o = pic.copy();
        for (Face f : faces(pic)) {
            int[] b = blur(pic.p, pic.w, pic.h, Math.max(2, (int) (f.w / 10)));
            inEllipse(o, f.cx(), f.cy(), f.w * .6, f.h * .6, (x, y, i, k) -> o.p[i] = mix(o.p[i], b[i], Math.min(1, 3 * k)));
        }
        return o;
    }

    static final Map<String, double[]> PARTS = Map.of("eyes", new double[]{.1, .25, .9, .55}, "mouth", new double[]{.28, .7, .72, .9},
            "nose", new double[]{.36, .45, .64, .75}, "chin", new double[]{.25, .85, .75, 1}, "brows", new double[]{.08, .15, .92, .35});

    /** Copies the part's box from the target's face onto the source's face, colour-matched and feathered. */
    static Pic swap(Pic src, Pic tgt, String part) {
        double[] b = PARTS.get(part);
        if (b == null) throw bad("InvalidParameter", "EditPart must be one of " + new TreeSet<>(PARTS.keySet()) + ", was " + part + ".");
        Face s = faces(src).get(0), t = faces(tgt).get(0);
        double sx = s.x + b[0] * s.w, sy = s.y + b[1] * s.h, sw = (b[2] - b[0]) * s.w, sh = (b[3] - b[1]) * s.h;
        double tx = t.x + b[0] * t.w, ty = t.y + b[1] * t.h, tw = (b[2] - b[0]) * t.w, th = (b[3] - b[1]) * t.h;
        double[] d = new double[3]; // mean colour difference source - target over the part
        for (double v = 0.05; v < 1; v += 0.1)
            for (double u = 0.05; u < 1; u += 0.1) {
                int a = src.at(sx + u * sw, sy + v * sh), c = tgt.at(tx + u * tw, ty + v * th);
                d[0] += (R(a) - R(c)) / 100.0; d[1] += (G(a) - G(c)) / 100.0; d[2] += (B(a) - B(c)) / 100.0;
            }
        Pic o = src.copy();
        inEllipse(o, sx + sw / 2, sy + sh / 2, sw / 2, sh / 2, (x, y, i, k) -> {
            int c = bilinear(tgt, tx + (x - sx) / sw * tw, ty + (y - sy) / sh * th);
            o.p[i] = mix(o.p[i], rgb(R(c) + 0.7 * d[0], G(c) + 0.7 * d[1], B(c) + 0.7 * d[2]), Math.min(1, 2.5 * k));
        });
        return o;
    }

    // ------------------------------------------------------------------ segmentation
    /** Foreground = pixels far in colour from the mean of the picture's border, or skin; a soft-edged grey mask. */
    static int[] foreground(Pic pic) {
        int band = Math.max(1, Math.min(pic.w, pic.h) / 40);
        double[] s = new double[5]; // r, g, b, lum^2, count over the border
        for (int i = 0; i < pic.p.length; i++) {
            int x = i % pic.w, y = i / pic.w, c = pic.p[i];
            if (x >= band && y >= band && x < pic.w - band && y < pic.h - band) continue;
            s[0] += R(c); s[1] += G(c); s[2] += B(c); s[3] += lum(c) * lum(c); s[4]++;
        }
        double r = s[0] / s[4], g = s[1] / s[4], b = s[2] / s[4], thr = Math.max(28, 2.2 * Math.sqrt(Math.max(0, s[3] / s[4] - Math.pow(0.299 * r + 0.587 * g + 0.114 * b, 2))));
        Pic m = each(pic, c -> Math.sqrt(Math.pow(R(c) - r, 2) + Math.pow(G(c) - g, 2) + Math.pow(B(c) - b, 2)) > thr || skin(c) ? -1 : 0);
        if (Arrays.stream(m.p).filter(v -> v == -1).count() < m.p.length / 100) // nothing stands out: a centred ellipse
            for (int i = 0; i < m.p.length; i++) m.p[i] = ell(i % pic.w, i / pic.w, pic.w / 2.0, pic.h / 2.0, pic.w * .4, pic.h * .45) > 0 ? -1 : 0;
        return blur(m.p, pic.w, pic.h, Math.max(1, Math.min(pic.w, pic.h) / 250));
    }

    /** The picture with alpha(i) as alpha, cut (if crop) to the box of pixels with alpha > 8; {Pic, x, y}, or null when none. */
    static Object[] cut(Pic pic, boolean crop, IntUnaryOperator alpha) {
        int W = pic.w, x0 = W, y0 = pic.h, x1 = -1, y1 = -1;
        int[] a = new int[pic.p.length];
        for (int i = 0; i < a.length; i++)
            if ((a[i] = alpha.applyAsInt(i)) > 8) { x0 = Math.min(x0, i % W); x1 = Math.max(x1, i % W); y0 = Math.min(y0, i / W); y1 = Math.max(y1, i / W); }
        if (x1 < 0) return null;
        if (!crop) { x0 = 0; y0 = 0; x1 = W - 1; y1 = pic.h - 1; }
        Pic c = new Pic(x1 - x0 + 1, y1 - y0 + 1, new int[(x1 - x0 + 1) * (y1 - y0 + 1)]);
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) c.p[(y - y0) * c.w + x - x0] = (pic.p[y * W + x] & 0xffffff) | a[y * W + x] << 24;
        return new Object[]{c, x0, y0};
    }

    /** One element per face: the head, face or hair pixels cut to their box (PNG with alpha) and where the box lies. */
    static List<Object> segment(Pic pic, String act) throws IOException {
        int[] fg = foreground(pic);
        int W = pic.w;
        List<Object> els = new ArrayList<>();
        for (Face f : faces(pic)) {
            IntPredicate keep = act.equals("SegmentFace") ? i -> ell(i % W, i / W, f.cx(), f.cy(), f.w * .55, f.h * .55) > 0
                    : act.equals("SegmentHead") ? i -> ell(i % W, i / W, f.cx(), f.cy() - f.h * .1, f.w * .8, f.h * .85) > 0
                    : i -> !skin(pic.p[i]) && lum(pic.p[i]) < 170 && ell(i % W, i / W, f.cx(), f.cy() - f.h * .15, f.w * .85, f.h * .8) > 0
                    && ell(i % W, i / W, f.cx(), f.cy() + f.h * .1, f.w * .45, f.h * .5) == 0;
            Object[] c = cut(pic, true, i -> keep.test(i) ? B(fg[i]) : 0);
            if (c != null) els.add(map("ImageURL", save((Pic) c[0], "png", act), "X", c[1], "Y", c[2], "Width", ((Pic) c[0]).w, "Height", ((Pic) c[0]).h));
        }
        return els;
    }

    /** Named pieces of the largest face (skin, brows, eyes, nose, lips, hair, background), each a PNG of just that piece. */
    static List<Object> parseFace(Pic pic) {
        Face f = faces(pic).get(0);
        int[] fg = foreground(pic);
        int W = pic.w;
        double my = f.y + f.h * .8;
        Map<String, double[]> el = new LinkedHashMap<>(); // ellipses: cx, cy, rx, ry
        el.put("l_brow", new double[]{f.pu[0], f.pu[1] - f.h * .1, f.w * .12, f.h * .03});
        el.put("r_brow", new double[]{f.pu[3], f.pu[4] - f.h * .1, f.w * .12, f.h * .03});
        el.put("l_eye", new double[]{f.pu[0], f.pu[1], f.w * .11, f.h * .05});
        el.put("r_eye", new double[]{f.pu[3], f.pu[4], f.w * .11, f.h * .05});
        el.put("nose", new double[]{f.cx(), f.y + f.h * .6, f.w * .08, f.h * .12});
        el.put("u_lip", new double[]{f.cx(), my, f.w * .17, f.h * .065});
        BiPredicate<Integer, double[]> in = (i, q) -> ell(i % W, i / W, q[0], q[1], q[2], q[3]) > 0;
        IntPredicate face = i -> ell(i % W, i / W, f.cx(), f.cy(), f.w * .55, f.h * .55) > 0;
        Map<String, IntPredicate> parts = new LinkedHashMap<>();
        parts.put("skin", i -> face.test(i) && skin(pic.p[i]) && el.values().stream().noneMatch(q -> in.test(i, q)));
        el.forEach((k, q) -> parts.put(k, i -> in.test(i, q) && (!k.equals("u_lip") || i / W < my)));
        parts.put("l_lip", i -> in.test(i, el.get("u_lip")) && i / W >= my);
        parts.put("hair", i -> B(fg[i]) > 127 && !face.test(i) && !skin(pic.p[i]) && ell(i % W, i / W, f.cx(), f.cy() - f.h * .15, f.w * .85, f.h * .8) > 0);
        parts.put("background", i -> B(fg[i]) <= 127);
        return parts.entrySet().parallelStream().map(e -> {
            Object[] c = cut(pic, true, i -> e.getValue().test(i) ? 255 : 0);
            try { return c == null ? null : map("Name", e.getKey(), "ImageURL", save((Pic) c[0], "png", "ParseFace")); } catch (IOException x) { throw new UncheckedIOException(x); }
        }).filter(Objects::nonNull).collect(java.util.stream.Collectors.toList());
    }

    // ------------------------------------------------------------------ imageenhan
    /** 0..1: mean brightness near mid-grey, less the share of clipped pixels. */
    static double exposure(Pic pic) {
        double s = 0, clip = 0;
        for (int c : pic.p) { double l = lum(c); s += l; if (l < 10 || l > 245) clip++; }
        return r4(cd(1 - Math.abs(s / pic.p.length - 125) / 125 - clip / pic.p.length, 0, 1));
    }

    /** 0..1 from the variance of the Laplacian. */
    static double sharpness(Pic pic) {
        double s = 0, ss = 0, n = 0;
        for (int y = 1; y < pic.h - 1; y += Math.max(1, (int) Math.sqrt(pic.p.length / 1e6)))
            for (int x = 1, i = y * pic.w + 1; x < pic.w - 1; x++, i++) {
                double l = lum(pic.p[i - 1]) + lum(pic.p[i + 1]) + lum(pic.p[i - pic.w]) + lum(pic.p[i + pic.w]) - 4 * lum(pic.p[i]);
                s += l; ss += l * l; n++;
            }
        return n == 0 ? 0 : r4(1 - Math.exp(-(ss / n - Math.pow(s / n, 2)) / 250));
    }

    /** Closeness (0..1) of point (x, y), relative to a box, to the nearest rule-of-thirds point. */
    static double thirds(double x, double y) {
        double d = 9;
        for (double tx = 1 / 3.0; tx < 1; tx += 1 / 3.0) for (double ty = 1 / 3.0; ty < 1; ty += 1 / 3.0) d = Math.min(d, Math.hypot(x - tx, y - ty));
        return Math.max(0, 1 - d / 0.47);
    }

    /** 0..10: subject near a rule-of-thirds point, left/right balance of the foreground, subject size. */
    static double composition(Pic pic) {
        Face f = faces(pic).get(0);
        int[] fg = foreground(pic);
        double left = 1, right = 1, cover = 0;
        for (int i = 0; i < pic.p.length; i++) { double l = lum(pic.p[i]) * B(fg[i]) / 255.0; if (i % pic.w < pic.w / 2) left += l; else right += l; cover += B(fg[i]) / 255.0 / pic.p.length; }
        return Math.round(1000 * (0.5 * thirds(f.cx() / pic.w, f.cy() / pic.h) + 0.25 * (1 - Math.abs(left - right) / (left + right)) + 0.25 * (1 - Math.abs(cover - 0.35) / 0.65))) / 100.0;
    }

    static Pic superRes(Pic pic) {
        double k = Math.max(1, Math.min(2, 4000.0 / Math.max(pic.w, pic.h)));
        return sharpen(scaled(pic, 0, 0, pic.w, pic.h, (int) Math.round(pic.w * k), (int) Math.round(pic.h * k)), 0.5);
    }

    /** Each pixel's hue pulled toward hue `to` by amount. */
    static Pic hue(Pic pic, float to, double amount) {
        return each(pic, c -> { float[] h = Color.RGBtoHSB(R(c), G(c), B(c), null); float n = (float) (h[0] + (to - h[0]) * amount); return Color.HSBtoRGB(n - (float) Math.floor(n), h[1], h[2]); });
    }

    /** Mode AUTO: ColorCount (1..8) palettes, hues spread from the picture's saturation-weighted main hue; Degree LOW/HIGH sets how far. */
    static List<Object> recolor(Pic pic, Map<String, String> p, String act) throws IOException {
        String mode = p.getOrDefault("Mode", "AUTO").toUpperCase(Locale.ROOT), deg = String.valueOf(p.get("Degree")).toUpperCase(Locale.ROOT);
        if (!mode.equals("AUTO")) throw bad("InvalidParameter", "The stand-in offers Mode AUTO only, was " + mode + ".");
        double amount = deg.contains("LOW") ? 0.35 : deg.contains("HIGH") ? 0.9 : 0.6, x = 0, y = 0;
        for (int i = 0; i < pic.p.length; i += 7) { float[] h = Color.RGBtoHSB(R(pic.p[i]), G(pic.p[i]), B(pic.p[i]), null); x += h[1] * Math.cos(2 * Math.PI * h[0]); y += h[1] * Math.sin(2 * Math.PI * h[0]); }
        double main = Math.atan2(y, x) / (2 * Math.PI) + 1;
        List<Object> out = new ArrayList<>();
        for (int i = 1, n = (int) num(p, "ColorCount", 1, 1, 8); i <= n; i++) out.add(save(hue(pic, (float) ((main + (double) i / (n + 1)) % 1), amount), "jpg", act));
        return out;
    }

    /** Thin marks brighter than their surroundings (light text, logos) are replaced by the surroundings. */
    static Pic unwatermark(Pic pic) {
        int[] b = blur(pic.p, pic.w, pic.h, Math.max(3, Math.min(pic.w, pic.h) / 150));
        Pic o = pic.copy();
        for (int i = 0; i < o.p.length; i++) {
            int c = o.p[i];
            double d = lum(c) - lum(b[i]);
            if (d > 25 || (d > 12 && Math.abs(R(c) - G(c)) + Math.abs(G(c) - B(c)) < 24)) o.p[i] = b[i];
        }
        return o;
    }

    /** Crops the largest Width:Height box around the subject and scales it to Width x Height. */
    static Map<String, Object> changeSize(Pic pic, int W, int H, String act) throws IOException {
        int cw = pic.w, ch = pic.h;
        if ((double) pic.w / pic.h > (double) W / H) cw = Math.max(1, (int) Math.round(pic.h * (double) W / H)); else ch = Math.max(1, (int) Math.round(pic.w * (double) H / W));
        Face f = faces(pic).get(0);
        int x = ci((int) (f.cx() - cw / 2.0), 0, pic.w - cw), y = ci((int) (f.cy() - ch / 2.0), 0, pic.h - ch);
        return map("Url", save(scaled(pic, x, y, cw, ch, W, H), "jpg", act), "RetainLocation", map("X", x, "Y", y, "Width", cw, "Height", ch));
    }

    /** Fills the box (fractions of the picture) by blending the rows just above and below it (columns beside it if it spans the height), then softens it. */
    static Pic unsubtitle(Pic pic, double bx, double by, double bw, double bh) {
        if (bx + bw > 1.0001 || by + bh > 1.0001 || bw <= 0 || bh <= 0) throw bad("InvalidParameter", "The box BX, BY, BW, BH must lie inside the picture.");
        int x0 = (int) (bx * pic.w), y0 = (int) (by * pic.h), x1 = ci((int) Math.ceil((bx + bw) * pic.w), x0 + 1, pic.w), y1 = ci((int) Math.ceil((by + bh) * pic.h), y0 + 1, pic.h);
        boolean rows = y0 > 0 || y1 < pic.h;
        Pic o = pic.copy();
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                int a = rows ? pic.at(x, y0 > 0 ? y0 - 1 : y1) : pic.at(x0 > 0 ? x0 - 1 : x1, y), b = rows ? pic.at(x, y1 < pic.h ? y1 : y0 - 1) : pic.at(x1 < pic.w ? x1 : x0 - 1, y);
                o.p[y * pic.w + x] = mix(a, b, rows ? (y - y0 + 1.0) / (y1 - y0 + 1) : (x - x0 + 1.0) / (x1 - x0 + 1));
            }
        int[] b = blur(o.p, o.w, o.h, 2);
        for (int y = y0; y < y1; y++) System.arraycopy(b, y * o.w + x0, o.p, y * o.w + x0, x1 - x0);
        return o;
    }

    /** Candidate crops scored by subject on a thirds point, foreground kept and edge detail inside; the best NumBoxes that do not overlap much. */
    static List<Object> compose(Pic pic, int n) {
        Face f = faces(pic).get(0);
        int[] fg = foreground(pic);
        int W = pic.w, H = pic.h;
        long[] ifg = integral(pic, i -> B(fg[i])), ied = integral(pic, i -> (long) (Math.abs(lum(pic.p[i]) - lum(pic.p[i % W < W - 1 ? i + 1 : i]))
                + Math.abs(lum(pic.p[i]) - lum(pic.p[i / W < H - 1 ? i + W : i]))));
        double sx = f.cx(), sy = f.cy(), allFg = Math.max(1, box(ifg, W, 0, 0, W, H)), allEd = Math.max(1, box(ied, W, 0, 0, W, H)) / ((double) W * H);
        List<double[]> cands = new ArrayList<>(), picked = new ArrayList<>();
        for (double sc : new double[]{.5, .6, .7, .8, .9})
            for (double asp : new double[]{(double) W / H, 1, 4 / 3.0, 3 / 4.0, 16 / 9.0, 9 / 16.0}) {
                double bw = Math.sqrt(sc * sc * W * H * asp), k = Math.min(1, Math.min(W / bw, H / (bw / asp)));
                int cw = Math.max(1, (int) (bw * k)), ch = Math.max(1, (int) (bw / asp * k));
                for (int g = 0; g < 49; g++) {
                    int x = (W - cw) * (g % 7) / 6, y = (H - ch) * (g / 7) / 6;
                    double th = sx >= x && sx <= x + cw && sy >= y && sy <= y + ch ? thirds((sx - x) / cw, (sy - y) / ch) : 0;
                    double kept = box(ifg, W, x, y, x + cw, y + ch) / allFg, detail = Math.min(1, box(ied, W, x, y, x + cw, y + ch) / ((double) cw * ch) / allEd);
                    cands.add(new double[]{r4(0.45 * th + 0.35 * kept + 0.2 * detail), x, y, x + cw, y + ch});
                }
            }
        cands.sort((a, b) -> Double.compare(b[0], a[0]));
        for (double[] c : cands)
            if (picked.size() < n && picked.stream().noneMatch(q -> {
                double inter = Math.max(0, Math.min(c[3], q[3]) - Math.max(c[1], q[1])) * Math.max(0, Math.min(c[4], q[4]) - Math.max(c[2], q[2]));
                return inter / ((c[3] - c[1]) * (c[4] - c[2]) + (q[3] - q[1]) * (q[4] - q[2]) - inter) > 0.6;
            })) picked.add(c);
        List<Object> out = new ArrayList<>();
        for (double[] c : picked) out.add(map("MinX", (int) c[1], "MinY", (int) c[2], "MaxX", (int) c[3], "MaxY", (int) c[4], "Score", c[0]));
        return out;
    }
}
