// Stand-in for the game's server, which can't be had: a plain HTTP server that speaks the
// game's SWK packets. resolve2 answers its own address; updateswk keeps an uploaded user
// record under a new numeric code; downswk gives the record kept under a code back; downlvl
// serves the stage packages in a folder (<n>.swk). Records live only as long as the process.
// Start: java -cp target/classes server.GameServer [port] [stage folder]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GameServer
{
    private final Map<String, byte[]> records = new HashMap<String, byte[]>();
    private final Random random = new Random();
    private final Path stages;
    private final HttpServer http;

    public GameServer(int port, Path stages) throws Exception
    {
        this.stages = stages;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public void stop()
    {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        new GameServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/stages"));
        System.out.println("game server stand-in on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException
    {
        String path = exchange.getRequestURI().getPath();
        String service = path.substring(path.lastIndexOf('/') + 1);
        if (service.equals("resolve2")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().add("wansaddr", "http://" + host + path.substring(0, path.lastIndexOf('/') + 1));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        byte[] request = readAll(exchange.getRequestBody());
        byte[] answer;
        if (!isValidPacket(request)) {
            answer = message("\u6570\u636e\u9519\u8bef");
        } else if (service.equals("updateswk")) {
            answer = message("\u4e0a\u4f20\u6210\u529f,\u5bc6\u7801:" + store(copyData(request)));
        } else if (service.equals("downswk")) {
            byte[] record = records.get(new String(copyData(request), "UTF-8"));
            answer = record != null ? packet(0, record) : message("\u5bc6\u7801\u9519\u8bef");
        } else if (service.equals("downlvl")) {
            int stage = (request[9] & 0xFF) * 256 + (request[10] & 0xFF);
            Path file = stages.resolve(stage + ".swk");
            answer = Files.exists(file) ? Files.readAllBytes(file) : message("\u6ca1\u6709\u7b2c" + stage + "\u5173");
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private synchronized String store(byte[] record)
    {
        String code;
        do {
            code = String.valueOf(random.nextInt(1000000));
        } while (records.containsKey(code));
        records.put(code, record);
        return code;
    }

    private static byte[] copyData(byte[] packet)
    {
        byte[] data = new byte[packet.length - 9];
        System.arraycopy(packet, 9, data, 0, data.length);
        return data;
    }

    private static byte[] message(String text) throws java.io.IOException
    {
        return packet(1, text.getBytes("UTF-8"));
    }

    /** "SWK", a status byte (0 = data follows), the total length, and a byte that makes the sum 0. */
    private static byte[] packet(int status, byte[] data)
    {
        byte[] packet = new byte[9 + data.length];
        packet[0] = 'S';
        packet[1] = 'W';
        packet[2] = 'K';
        packet[3] = (byte) status;
        packet[4] = (byte) (packet.length >> 8);
        packet[5] = (byte) packet.length;
        System.arraycopy(data, 0, packet, 9, data.length);
        packet[8] = (byte) -sum(packet);
        return packet;
    }

    private static boolean isValidPacket(byte[] packet)
    {
        return packet.length >= 9 && packet[0] == 'S' && packet[1] == 'W' && packet[2] == 'K'
                && ((packet[4] & 0xFF) << 8 | packet[5] & 0xFF) == packet.length && sum(packet) == 0;
    }

    private static byte sum(byte[] bytes)
    {
        byte sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        return sum;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
