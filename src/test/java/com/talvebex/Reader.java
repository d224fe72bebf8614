package com.talvebex;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.pda.serialport.Tools;

/**
 * The reader module behind serial port N, played on a local TCP socket for the SerialPort stand-in.
 * It answers each command (upper-case hex) with the reply set for it, and can send frames itself.
 */
public class Reader implements Closeable {

    public final Map<String, String> replies = new ConcurrentHashMap<>();
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final BlockingQueue<Socket> connections = new LinkedBlockingQueue<>();
    private final BlockingQueue<Socket> closed = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private volatile Socket current;

    public Reader(int serialPort) throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        System.setProperty("serialport.baseport", String.valueOf(server.getLocalPort() - serialPort));
        new Thread(this::accept).start();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                current = socket;
                connections.add(socket);
                new Thread(() -> answer(socket)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void answer(Socket socket) {
        byte[] buffer = new byte[128];
        try {
            int size;
            while ((size = socket.getInputStream().read(buffer)) > 0) {
                String command = Tools.Bytes2HexString(buffer, size);
                commands.add(command);
                String reply = replies.get(command);
                if (reply != null) {
                    socket.getOutputStream().write(Tools.HexString2Bytes(reply));
                }
            }
        } catch (IOException e) {
            // closed
        }
        closed.add(socket);
    }

    /** The next command the app sent, or null after 5 s. */
    public String command() throws InterruptedException {
        return commands.poll(5, TimeUnit.SECONDS);
    }

    public void clearCommands() {
        commands.clear();
    }

    /** The next connection the app opened, or null after 5 s. */
    public Socket connection() throws InterruptedException {
        return connections.poll(5, TimeUnit.SECONDS);
    }

    /** The next connection the app closed, or null after 5 s. */
    public Socket closed() throws InterruptedException {
        return closed.poll(5, TimeUnit.SECONDS);
    }

    public void send(byte[] frame) throws IOException {
        current.getOutputStream().write(frame);
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (current != null) {
            current.close();
        }
    }
}
