package com.jalrelin.voip;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Helpers shared by the tests: Swing lookups, waiting, loopback peers. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the call on the event dispatch thread and returns its result. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "Timed out waiting for " + what);
    }

    /** All components of the type beneath the root, in tree order. */
    public static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    public static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
        return find(root, type).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Two peers joined by a loopback connection: the one that connected and the one that accepted. */
    public static Peer[] connectedPeers() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Peer> accepted = acceptPeer(server);
            Peer connecting = new Peer(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            return new Peer[] {connecting, accepted.get(10, TimeUnit.SECONDS)};
        }
    }

    /** The peer made of the server's next connection, once its handshake is done. */
    public static CompletableFuture<Peer> acceptPeer(ServerSocket server) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new Peer(server.accept());
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /** The ALSA stand-in's only mixer. */
    public static Mixer.Info defaultMixer() {
        return AudioSystem.getMixerInfo()[0];
    }

    /** Returns once a garbage collection has cleared weakly held objects. */
    public static void forceGc() {
        WeakReference<Object> canary = new WeakReference<>(new Object());
        while (canary.get() != null) {
            System.gc();
        }
    }
}
