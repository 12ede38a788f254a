package com.xuhao.didi.socket.server.impl;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.core.utils.SLog;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClient;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClientIOCallback;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClientPool;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerActionListener;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): a real TCP server. listen binds the port on
 * the loopback address (this machine only) and accepts clients on its own thread; each client's
 * stream is cut into frames as the options' reader protocol says (a head, then as many body bytes
 * as it gives for that head) and every frame goes to the client's IO callbacks. send writes a
 * sendable's bytes to the client. Listeners are called from the server's threads.
 */
public class ServerManager implements IServerManager {
    private final int port;
    private final List<IServerActionListener> listeners = new CopyOnWriteArrayList<>();
    private final Pool pool = new Pool();
    private ServerSocket serverSocket;

    public ServerManager(int port) {
        this.port = port;
    }

    public ServerManager registerReceiver(IServerActionListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public void listen(OkServerOptions options) {
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            // In this stub the server binds only the loopback address, so other devices cannot
            // connect, while the library's server accepts connections on the port from any
            // interface.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            SLog.i("listen on " + port + " failed: " + e);
            for (IServerActionListener l : listeners) {
                l.onServerWillBeShutdown(port, this, pool, e);
                l.onServerAlreadyShutdown(port);
            }
            return;
        }
        serverSocket = server;
        for (IServerActionListener l : listeners) {
            l.onServerListening(port);
        }
        Thread accepting = new Thread(() -> accept(server, options), "OkSocket-server-" + port);
        accepting.setDaemon(true);
        accepting.start();
    }

    @Override
    public void shutdown() {
        ServerSocket server = serverSocket;
        if (server == null || server.isClosed()) {
            return;
        }
        for (IServerActionListener l : listeners) {
            l.onServerWillBeShutdown(port, this, pool, null);
        }
        close(server);
        // taken out of the pool first, so their readers end without reporting a disconnect
        for (String tag : pool.clients.keySet()) {
            Client client = pool.clients.remove(tag);
            if (client != null) { // null: the client left meanwhile, its reader took it out
                close(client.socket);
            }
        }
        for (IServerActionListener l : listeners) {
            l.onServerAlreadyShutdown(port);
        }
    }

    private void accept(ServerSocket server, OkServerOptions options) {
        while (!server.isClosed()) {
            Client client;
            try {
                client = new Client(server.accept());
            } catch (IOException e) {
                return;
            }
            pool.clients.put(client.getUniqueTag(), client);
            for (IServerActionListener l : listeners) {
                l.onClientConnected(client, port, pool);
            }
            Thread reading = new Thread(() -> read(client, options), "OkSocket-client-" + client.getUniqueTag());
            reading.setDaemon(true);
            reading.start();
        }
    }

    private void read(Client client, OkServerOptions options) {
        IReaderProtocol protocol = options.getReaderProtocol();
        try {
            DataInputStream in = new DataInputStream(client.socket.getInputStream());
            while (true) {
                byte[] head = new byte[protocol.getHeaderLength()];
                in.readFully(head);
                byte[] body = new byte[Math.max(0, protocol.getBodyLength(head, options.getReadByteOrder()))];
                in.readFully(body);
                OriginalData data = new OriginalData();
                data.setHeadBytes(head);
                data.setBodyBytes(body);
                for (IClientIOCallback callback : client.callbacks) {
                    callback.onClientRead(data, client, pool);
                }
            }
        } catch (IOException e) {
            SLog.i(client.getUniqueTag() + " closed: " + e);
        }
        close(client.socket);
        if (pool.clients.remove(client.getUniqueTag()) != null) {
            for (IServerActionListener l : listeners) {
                l.onClientDisconnected(client, port, pool);
            }
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static class Pool implements IClientPool<IClient, String> {
        final Map<String, Client> clients = new ConcurrentHashMap<>();
    }

    private class Client implements IClient {
        final Socket socket;
        final String tag;
        final List<IClientIOCallback> callbacks = new CopyOnWriteArrayList<>();

        Client(Socket socket) {
            this.socket = socket;
            tag = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        }

        @Override
        public String getHostIp() {
            return socket.getInetAddress().getHostAddress();
        }

        @Override
        public String getUniqueTag() {
            return tag;
        }

        /**
         * In this stub the bytes are written on the caller's thread, which blocks until they are
         * flushed, while the library queues sendables for a writer thread.
         */
        @Override
        public void send(ISendable sendable) {
            try {
                synchronized (this) {
                    OutputStream out = socket.getOutputStream();
                    out.write(sendable.parse());
                    out.flush();
                }
            } catch (IOException e) {
                SLog.i(tag + " send failed: " + e);
                close(socket);
                return;
            }
            for (IClientIOCallback callback : callbacks) {
                callback.onClientWrite(sendable, this, pool);
            }
        }

        @Override
        public void addIOCallback(IClientIOCallback callback) {
            callbacks.add(callback);
        }
    }
}
