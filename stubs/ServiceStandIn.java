/*
 * A stand-in for the remote analysis web service that WSStubConnections talks to, which can't be had
 * here. It answers every call the client makes and does the file work for real under a data root on
 * this machine: it stores uploaded segments, assembles them and unpacks tar.gz archives. Two things
 * are not rebuilt: the bam-to-sff conversion (its status only tells whether the bam file is there)
 * and the analyses the service runs on other machines (they are only recorded in analyses.txt).
 * The billing call always answers a balance of 0.
 *
 * Start: java stubs/ServiceStandIn.java PORT DATA_ROOT AUTH_TOKEN HTTPS(true|false)
 * Each call it gets is printed on one line.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServiceStandIn {
    /** Workflows and application type of each version the service knows. */
    private static final Map<String, String> WORKFLOWS = new TreeMap<>(Map.of(
            "2.0", "{\"applicationType\":\"fragment\",\"workflows\":[\"fragment.mapping\"]}",
            "2.5", "{\"applicationType\":\"resequencing\",\"workflows\":[\"resequencing.small\",\"resequencing.targeted\"]}"));
    private static final String ATTRIBUTES = "sampleName,description,runName,chipType,barcode";
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    private final File root;
    private final String token;
    private final HttpServer server;
    /** Folder where a file of each name was last stored. */
    private final Map<String, File> lastFolder = new ConcurrentHashMap<>();
    /** Status of each background assembly or decompression. */
    private final Map<String, String> jobs = new ConcurrentHashMap<>();
    /** Status of each imported sample. */
    private final Map<String, String> samples = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        ServiceStandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]), args[2], Boolean.parseBoolean(args[3]));
        System.out.println("stand-in serving " + standIn.root.getAbsolutePath() + " on port " + standIn.port());
    }

    /** Starts serving on localhost; port 0 takes a free one. */
    public static ServiceStandIn start(int port, File root, String token, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        HttpServer server;
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        return new ServiceStandIn(server, root, token);
    }

    private ServiceStandIn(HttpServer server, File root, String token) {
        this.server = server;
        this.root = root;
        this.token = token;
        root.mkdirs();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A TLS context with a key pair and self-signed certificate that keytool makes now. */
    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        String password = new String(STORE_PASSWORD);
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", password, "-keypass", password).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool could not make a certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+", "").split("/+");
            String call = path.length > 1 ? path[0] + "/" + path[1] : path[0];
            if (!call.equals("test/logme") && !token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                answer = "the token is not valid";
            } else {
                answer = answer(call, path, query(exchange.getRequestURI().getRawQuery()), exchange);
            }
        } catch (NoSuchElementException e) {
            code = 404;
            answer = e.getMessage();
        } catch (Exception e) {
            code = 500;
            answer = e.toString();
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code + " " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        boolean json = answer.startsWith("[") || answer.startsWith("{");
        exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String call, String[] path, Map<String, String> q, HttpExchange exchange) throws Exception {
        String name = path[path.length - 1];
        switch (call) {
            case "test/logme":
                return "Hello from the analysis web service stand-in";
            case "usr/authcheck":
                return "the token is valid";
            case "data/uploadpath":
                return root.getAbsolutePath();
            case "data/versionList":
                return "[\"" + String.join("\",\"", WORKFLOWS.keySet()) + "\"]";
            case "data/workflowList": {
                String version = exchange.getRequestHeaders().getFirst("Version");
                if (!WORKFLOWS.containsKey(version)) {
                    throw new NoSuchElementException("unknown version " + version);
                }
                return WORKFLOWS.get(version);
            }
            case "data/attribs":
                return ATTRIBUTES;
            case "data/uploadSegment": {
                File file = new File(folder(path, q), name);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), multipartBody(exchange));
                lastFolder.put(name, file.getParentFile());
                return file.getAbsolutePath();
            }
            case "data/assembleSegments":
                return assemble(folder(path, q), name, q.get("newFileName"), Integer.parseInt(q.get("segmentsCount")));
            case "data/assembleSegmentsBg": {
                File folder = folder(path, q);
                inBackground("assemble " + new File(folder, name), () ->
                        assemble(folder, name, q.get("newFileName"), Integer.parseInt(q.get("segmentsCount"))));
                return "assembling " + q.get("newFileName");
            }
            case "data/assembleSegmentsBgStatus":
                return jobs.getOrDefault("assemble " + new File(folder(path, q), name), "ERROR");
            case "data/decompressFileBg": {
                File archive = new File(folder(path, q), name);
                String unpacked = name.replaceAll("\\.tar\\.gz$", "");
                boolean targz = "TARGZ".equals(q.get("method"));
                inBackground("decompress " + unpacked, () ->
                        targz ? unpack(archive, new File(archive.getParentFile(), unpacked)) : "ERROR");
                return "decompressing " + name;
            }
            case "data/decompressFileBgStatus":
                return jobs.getOrDefault("decompress " + name, "ERROR");
            case "data/bam2sffBg":
                return "bam2sff " + q.get("bamFile") + " to " + q.get("sffFile") + " accepted";
            case "data/bam2sffBgStatus":
                return new File(new File(root, q.get("subDir")), q.get("bamFile")).isFile() ? "COMPLETE" : "ERROR";
            case "data/import": {
                File csv = new File(root, q.get("fileName"));
                if (!csv.isFile()) {
                    throw new NoSuchElementException("no file " + q.get("fileName"));
                }
                long rows = Files.readAllLines(csv.toPath()).stream().skip(1).filter(l -> !l.trim().isEmpty()).count();
                return rows + " rows imported from " + q.get("fileName");
            }
            case "data/importSample":
                samples.put(q.get("sampleName"), "IMPORTED");
                return "sample " + q.get("sampleName") + " imported";
            case "data/updateSampleStatus":
                knownSample(q.get("sampleName"));
                samples.put(q.get("sampleName"), q.get("status"));
                return "sample " + q.get("sampleName") + " is " + q.get("status");
            case "data/canStartAnalysis":
                return String.valueOf(samples.containsKey(q.get("setId")));
            case "data/startAnalysis":
                knownSample(q.get("setId"));
                return append("analyses.txt", "analysis " + q.get("containerName") + " started for " + q.get("setId"));
            case "analysis/start":
                knownSample(q.get("specimenName"));
                return append("analyses.txt", "workflow " + q.get("workflowName") + " started for " + q.get("specimenName"));
            case "email/send":
                append("outbox.txt", "to=" + q.get("to") + " cc=" + q.get("cc") + " subject=" + q.get("subject") + " body=" + q.get("body"));
                return "message to " + q.get("to") + " queued";
            case "data/getCreditBalanceWithAuth":
                return "0";
            default:
                throw new NoSuchElementException("no call " + call);
        }
    }

    /**
     * The folder a call works in: data root / path between call and name / furtherDir; without a
     * furtherDir, the folder where a file of that name (or its first segment) was last stored.
     */
    private File folder(String[] path, Map<String, String> q) {
        String name = path[path.length - 1];
        if (q.containsKey("furtherDir")) {
            String sub = String.join(File.separator, Arrays.copyOfRange(path, 2, path.length - 1));
            return new File(new File(root, sub), q.get("furtherDir"));
        }
        File folder = lastFolder.getOrDefault(name, lastFolder.get(name + ".1"));
        if (folder == null) {
            throw new NoSuchElementException("no file " + name + " stored");
        }
        return folder;
    }

    private void knownSample(String sampleName) {
        if (!samples.containsKey(sampleName)) {
            throw new NoSuchElementException("unknown sample " + sampleName);
        }
    }

    private String append(String fileName, String line) throws IOException {
        Files.write(new File(root, fileName).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return line;
    }

    private void inBackground(String job, Supplier<String> work) {
        jobs.put(job, "RUNNING");
        new Thread(() -> jobs.put(job, work.get())).start();
    }

    /** Joins name.1 ... name.count into newFileName; ERROR when a segment is missing. */
    private String assemble(File folder, String name, String newFileName, int count) {
        for (int i = 1; i <= count; i++) {
            if (!new File(folder, name + "." + i).isFile()) {
                return "ERROR";
            }
        }
        File assembled = new File(folder, newFileName);
        try (OutputStream out = new FileOutputStream(assembled)) {
            for (int i = 1; i <= count; i++) {
                Files.copy(new File(folder, name + "." + i).toPath(), out);
            }
        } catch (IOException e) {
            return "ERROR";
        }
        lastFolder.put(newFileName, folder);
        return "COMPLETE";
    }

    /** Writes the first regular file of a tar.gz archive to target. */
    private String unpack(File archive, File target) {
        try (InputStream in = new java.util.zip.GZIPInputStream(new FileInputStream(archive))) {
            byte[] header = new byte[512];
            while (in.readNBytes(header, 0, 512) == 512 && header[0] != 0) {
                long size = Long.parseLong(new String(header, 124, 12, StandardCharsets.US_ASCII).replace('\0', ' ').trim(), 8);
                long padding = (512 - size % 512) % 512;
                if (header[156] == '0' || header[156] == 0) {
                    try (OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[65536];
                        for (long left = size; left > 0; ) {
                            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                            if (n < 0) {
                                return "ERROR";
                            }
                            out.write(buffer, 0, n);
                            left -= n;
                        }
                    }
                    lastFolder.put(target.getName(), target.getParentFile());
                    return "COMPLETE";
                }
                in.skipNBytes(size + padding);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("cannot unpack " + archive + ": " + e);
        }
        return "ERROR";
    }

    /** The bytes of the one part of a multipart body. */
    private static byte[] multipartBody(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")).getBytes(StandardCharsets.US_ASCII);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0) + 4;
        return Arrays.copyOfRange(body, start, indexOf(body, boundary, start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) throws IOException {
        search:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue search;
                }
            }
            return i;
        }
        throw new IOException("malformed multipart body");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                q.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }
}
