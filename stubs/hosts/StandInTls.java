// Host side, for the stand-in servers of this package (the sign-in service and the VaultApi server): stands in
// for the public certificate those services would hold. Makes one self-signed certificate for localhost and
// backend.example with the JDK's keytool, serves it from the servers, and makes this JVM's TLS clients trust it:
// the default SSLContext and HttpsURLConnection's default socket factory (AppAuth's DefaultConnectionBuilder),
// and the javax.net.ssl.trustStore properties that the platform trust manager reads (OkHttp in VaultApi, also
// under Robolectric's Conscrypt provider).
package hosts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class StandInTls {

    static final String HOSTS = "dns:localhost,dns:backend.example,ip:127.0.0.1";
    private static final String ALIAS = "caldaza-standin";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** The servers' TLS context (the key and its certificate). */
    final SSLContext serverContext;
    private StandInTls(SSLContext serverContext) {
        this.serverContext = serverContext;
    }

    /** Makes the certificate and sets this JVM's TLS clients to trust it. */
    static StandInTls prepare() throws IOException, GeneralSecurityException {
        File dir = Files.createTempDirectory("caldaza-standin-tls").toFile();
        File keyStoreFile = new File(dir, "server.p12");
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=localhost", "-ext", "SAN=" + HOSTS, "-ext", "EKU=serverAuth",
                "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD));

        KeyStore keyStore = load(keyStoreFile, PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASSWORD);
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (cacerts.isFile()) {
            KeyStore ca = load(cacerts, PASSWORD);
            for (String alias : Collections.list(ca.aliases())) {
                Certificate c = ca.getCertificate(alias);
                if (c != null) trusted.setCertificateEntry(alias, c);
            }
        }
        trusted.setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS));
        File trustStoreFile = new File(dir, "truststore.p12");
        OutputStream out = new FileOutputStream(trustStoreFile);
        try {
            trusted.store(out, PASSWORD);
        } finally {
            out.close();
        }
        keyStoreFile.deleteOnExit();
        trustStoreFile.deleteOnExit();
        dir.deleteOnExit();

        // Read by every TrustManagerFactory.init((KeyStore) null): OkHttp's platform trust manager, Conscrypt's.
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Used by HttpsURLConnection (AppAuth) and by SSLContext.getDefault(), whatever provider comes first.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return new StandInTls(server);
    }

    /**
     * Makes one request to the given URL of a stand-in server with only the JDK's own security providers in
     * place. The JDK's TLS sets up its tables once, at its first handshake, from the first provider of each
     * algorithm, and Conscrypt (which Robolectric puts first) cannot describe every curve those tables list;
     * after this handshake the JDK's TLS works with Conscrypt in first place.
     */
    static void firstHandshake(String url) throws IOException {
        Provider[] providers = Security.getProviders();
        int conscryptAt = 0;
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) conscryptAt = i + 1;
        }
        if (conscryptAt > 0) Security.removeProvider("Conscrypt");
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.getResponseCode();
            conn.disconnect();
        } finally {
            if (conscryptAt > 0) Security.insertProviderAt(providers[conscryptAt - 1], conscryptAt);
        }
    }

    private static KeyStore load(File file, char[] password) throws IOException, GeneralSecurityException {
        // The JDK's default store type reads both of its formats (PKCS12 and JKS, as cacerts may be).
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(file);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        return ks;
    }

    private static void keytool(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) output.write(buffer, 0, n);
        try {
            if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while keytool ran", e);
        }
    }
}
