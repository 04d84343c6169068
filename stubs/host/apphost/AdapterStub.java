/*
 * Stand-in for an air conditioner's network adapter on the home network, which can't be had here.
 * It listens on a loopback address and port, answers each datagram with its 10-character serial,
 * and can send that serial to the app's port as a discovery reply.
 */
package apphost;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdapterStub implements Closeable {
    private final byte[] serial;
    private final DatagramSocket socket;

    public AdapterStub(String serial, String address, int port) throws IOException {
        this.serial = serial.substring(0, 10).getBytes(StandardCharsets.US_ASCII);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread thread = new Thread(this::answer, "adapter-" + serial);
        thread.setDaemon(true);
        thread.start();
    }

    private void answer() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                socket.send(new DatagramPacket(serial, serial.length, query.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Sends the serial to the app's port, as the adapter's answer to a discovery broadcast. */
    public void announce(String appAddress, int appPort) throws IOException {
        socket.send(new DatagramPacket(serial, serial.length, InetAddress.getByName(appAddress), appPort));
    }

    @Override
    public void close() {
        socket.close();
    }
}
