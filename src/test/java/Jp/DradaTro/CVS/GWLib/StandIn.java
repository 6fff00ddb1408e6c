package Jp.DradaTro.CVS.GWLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Runs the stand-in gateway of stubs/gateway with the README's command, on a free port. */
class StandIn {
    final Process process;
    final BufferedReader out;
    final String url;

    StandIn(boolean https) throws IOException {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("stubs/gateway/Gateway.java");
        command.add("0");
        command.add("4a656665");
        if (https) {
            command.add("src/test/resources/gateway.p12");
            command.add("gateway");
        }
        // Error output is merged, so a startup failure would be read in place of the listening
        // line.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine(); // listening on PORT
        url = (https ? "https" : "http") + "://localhost:" + line.substring(line.lastIndexOf(' ') + 1) + "/";
    }

    /** A port of this machine where nothing listens. */
    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    void stop() {
        process.destroy();
    }
}
