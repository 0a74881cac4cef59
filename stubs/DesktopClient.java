/*
 * Stand-in for the desktop program that syncs music to the app over wifi. It speaks the app's
 * sync protocol (see WirelessSyncServer) and runs by itself:
 *   java stubs/DesktopClient.java HOST PORT COMMAND...
 * It prints the server's hello line, then runs the commands one after the other on one
 * connection, printing each answer:
 *   push LOCALFILE PATH   sends the file to PATH under the sync folder
 *   has LOCALFILE PATH    asks whether PATH holds a file of that size
 *   del PATH              deletes PATH
 * With the single command "listen" it prints one announcement received on UDP port 4446 instead.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DesktopClient {
    public static void main(String[] args) throws Exception {
        if (args.length > 2 && args[2].equals("listen")) {
            try (DatagramSocket udp = new DatagramSocket(4446)) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                udp.receive(packet);
                System.out.println(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
            return;
        }
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            System.out.println(in.readLine());
            for (int i = 2; i < args.length; ) {
                String command = args[i];
                if (command.equals("del")) {
                    send(out, "DEL " + args[i + 1]);
                    i += 2;
                } else if (command.equals("push") || command.equals("has")) {
                    Path local = Path.of(args[i + 1]);
                    send(out, (command.equals("push") ? "PUT " : "HAS ") + Files.size(local) + " " + args[i + 2]);
                    if (command.equals("push")) {
                        out.write(Files.readAllBytes(local));
                        out.flush();
                    }
                    i += 3;
                } else {
                    throw new IllegalArgumentException("Unknown command " + command);
                }
                System.out.println(command + ": " + in.readLine());
            }
            send(out, "BYE");
        }
    }

    private static void send(OutputStream out, String line) throws Exception {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
