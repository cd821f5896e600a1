// Los stand-ins de red de stubs/ (Gmail, el acceso de Microsoft y OneDrive) en un servidor HTTPS de este
// equipo, 127.0.0.1:443, con el certificado que hace el build. -Djdk.net.hosts.file apunta allí los
// nombres que usa la app, así que sus URL https quedan como están.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one loopback HTTPS server on port 443, using the PKCS12 keystore the build leaves in
 * target, and routes the Gmail and Microsoft paths to their handlers on a cached thread pool. A
 * second start call does nothing, and parar stops the server at once so it can start again. The
 * static helpers let those handlers read form pairs and a Bearer token and write replies.
 */
public final class Servidor {
    private static HttpsServer servidor;

    private Servidor() {}

    public static synchronized void arrancar() throws Exception {
        if (servidor != null) return;
        char[] clave = "stubs123".toCharArray();
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs.p12")) {
            llaves.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext(Gmail.BASE, Gmail::atender);
        servidor.createContext(Microsoft.ACCESO, Microsoft::acceso);
        servidor.createContext(Microsoft.DRIVE, Microsoft::drive);
        servidor.createContext(Microsoft.DESCARGAS, Microsoft::descargar);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
    }

    public static synchronized void parar() {
        if (servidor != null) servidor.stop(0);
        servidor = null;
    }

    static Map<String, String> parametros(String crudos) {
        Map<String, String> salida = new HashMap<>();
        if (crudos == null) return salida;
        for (String par : crudos.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) salida.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return salida;
    }

    static String portador(HttpExchange x) {
        String valor = x.getRequestHeaders().getFirst("Authorization");
        return valor != null && valor.startsWith("Bearer ") ? valor.substring(7) : null;
    }

    static void responder(HttpExchange x, int codigo, String tipo, byte[] cuerpo) throws java.io.IOException {
        if (tipo != null) x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    static void json(HttpExchange x, int codigo, Object cuerpo) throws java.io.IOException {
        responder(x, codigo, "application/json", cuerpo.toString().getBytes(StandardCharsets.UTF_8));
    }
}
