/*
 * Drives PeasApp.main end to end against files placed in a site folder. Each test calls serve for
 * every file, which also builds the peas.ini checksum list, and only then startServer, which
 * publishes both over HTTP on a fixed loopback port. Dialogs that main shows are answered by a
 * background thread started by answer before main runs, and their messages are kept for the
 * assertions. After each test, stopServer waits for child processes and refresh threads before
 * stopping the server, and emptyFolders clears the folders before the next test. Because the port
 * and folders are shared, the tests rely on running one at a time.
 */
package com.dramefen.beans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Runs PeasApp.main in target/work, with user.home in target/home, against a loopback update server. */
@Timeout(value = 15, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PeasAppTest {

    /**
     * Absolute current directory; the assertions look under it for the app, updates and launched
     * entries that main leaves.
     */
    private static final Path WORK = Path.of("").toAbsolutePath();
    private static final Path HOME = Path.of(System.getProperty("user.home"));
    /**
     * A sibling of the work folder, so served files never show up in what files() lists.
     */
    private static final Path SITE = WORK.resolveSibling("site-test");

    /**
     * Holds one "name=hex" line per served file; startServer writes it out once, so a file served
     * later is missing from peas.ini.
     */
    private final StringBuilder checksumList = new StringBuilder();
    /**
     * Written by the answer thread while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> dialogs = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Main of the application jar that the tests serve: leaves a mark in the working folder. */
    public static class Mark {

        public static void main(String[] args) throws IOException {
            // If the stdout pipe is never read, this write can block, and the mark below never
            // appears, so launched() reports false.
            System.out.write(new byte[100_000]); // more than a pipe holds
            // createFile throws if the mark already exists, which emptyFolders prevents by
            // deleting it before each test.
            Files.createFile(Path.of("launched"));
        }
    }

    @BeforeEach
    void emptyFolders() throws IOException {
        for (Path dir : new Path[] {WORK, HOME, SITE}) {
            Files.createDirectories(dir);
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse order deletes children before their parents, so each directory is empty
                // when its turn comes; the root itself is kept, and failed deletes are ignored.
                walk.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
            }
        }
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        // Children are awaited first so that none writes into the folders after the next test
        // empties them, and the refresh thread must finish while the server still answers, which
        // is why the server is stopped last.
        launched();
        awaitRefresh();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Returns the data so that a test can compare installed bytes; Long.toHexString gives lower
     * case without leading zeros, so CRC32 of "pod" is written as the seven digits 30a636b.
     */
    private byte[] serve(String name, byte[] data) throws IOException {
        Path file = SITE.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        CRC32 crc = new CRC32();
        crc.update(data);
        checksumList.append(name).append('=').append(Long.toHexString(crc.getValue())).append('\n');
        return data;
    }

    private void startServer() throws IOException {
        Files.writeString(SITE.resolve("peas.ini"), checksumList);
        // The port is fixed, so a second server started before stop(0) would fail to bind; backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped, so /lib/extra.txt maps to SITE/lib/extra.txt; a
            // missing file gets 404 with -1, meaning no body.
            Path file = SITE.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    private static byte[] markJar() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Mark.class.getName());
        // The class file is copied from the test classpath under its binary name, so the jar holds
        // only Mark, which needs nothing beyond the JDK.
        String entry = Mark.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, manifest);
                InputStream in = PeasAppTest.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        return jar.toByteArray();
    }

    /** Answers the next dialogs in turn through their JOptionPane and keeps their messages. */
    private void answer(int... options) {
        // The caller is captured so the helper can tell from its stack when main has entered the
        // modal loop.
        Thread caller = Thread.currentThread();
        Thread thread = new Thread(() -> {
            for (int option : options) {
                JDialog dialog = null;
                while (dialog == null) {
                    LockSupport.parkNanos(50_000_000L);
                    for (Window window : Window.getWindows()) {
                        // once the caller is in the modal loop, the dialog's shown event, which resets its value, is queued
                        if (window instanceof JDialog && window.isShowing() && Arrays.stream(caller.getStackTrace())
                                .anyMatch(frame -> frame.getClassName().equals("java.awt.WaitDispatchSupport"))) {
                            dialog = (JDialog) window;
                        }
                    }
                }
                // Relies on the option pane being the first component of the dialog's content
                // pane.
                JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
                dialogs.add(String.valueOf(pane.getMessage()));
                // setValue runs on the event thread; it closes the dialog and makes the showing
                // call return this option.
                SwingUtilities.invokeLater(() -> pane.setValue(option));
                // Waits for the dialog to close so that the same dialog is not answered twice when
                // several options are given.
                while (dialog.isShowing()) {
                    LockSupport.parkNanos(50_000_000L);
                }
            }
        });
        // A daemon thread that is still waiting for a dialog that never comes does not keep the
        // JVM alive, and awaitRefresh skips it.
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits for the list refresh that main starts after the launch, while the server still runs. */
    private static void awaitRefresh() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only non-daemon threads with default names are joined; the join has no limit of its
            // own, so the class timeout bounds it.
            if (!thread.isDaemon() && thread.getName().startsWith("Thread-")) {
                thread.join();
            }
        }
    }

    /** Waits for the started processes to end, then tells whether the application jar left its mark. */
    private static boolean launched() {
        // Each child gets up to 10 seconds; past that, orTimeout makes join throw, which fails the
        // test.
        ProcessHandle.current().children().forEach(p -> p.onExit().orTimeout(10, TimeUnit.SECONDS).join());
        return Files.exists(WORK.resolve("launched"));
    }

    private static List<String> files(String dir) throws IOException {
        try (Stream<Path> walk = Files.walk(WORK.resolve(dir))) {
            // Returns bare file names without folders, and Files.walk throws if the folder does
            // not exist.
            return walk.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).collect(Collectors.toList());
        }
    }

    @Test
    void updateInstallsOldOrMissingFilesThenStartsTheJar() throws Exception {
        byte[] jar = serve("app.jar", markJar());
        byte[] extra = serve("lib/extra.txt", "extra".getBytes());
        startServer();
        answer(JOptionPane.YES_OPTION);

        PeasApp.main(new String[0]);

        assertTrue(dialogs.get(0).contains("app.jar") && dialogs.get(0).contains("lib/extra.txt"), dialogs.get(0));
        assertArrayEquals(jar, Files.readAllBytes(WORK.resolve("app/app.jar")));
        assertArrayEquals(extra, Files.readAllBytes(WORK.resolve("app/lib/extra.txt")));
        assertEquals(List.of("checksum.ini"), files("updates"));
        assertTrue(launched());
    }

    @Test
    void declineDownloadsNothingAndStartsTheInstalledJar() throws Exception {
        Files.createDirectories(WORK.resolve("app"));
        Files.write(WORK.resolve("app/app.jar"), markJar());
        serve("app.jar", "newer".getBytes());
        startServer();
        answer(JOptionPane.NO_OPTION);

        PeasApp.main(new String[0]);

        assertTrue(dialogs.get(0).contains("app.jar"), dialogs.toString());
        assertEquals(List.of("checksum.ini"), files("updates"));
        assertTrue(launched());
    }

    @Test
    void upToDateStartAsksNothingAndRefreshesTheListAfterTheLaunch() throws Exception {
        byte[] jar = serve("app.jar", markJar());
        Files.createDirectories(WORK.resolve("updates"));
        Files.writeString(WORK.resolve("updates/checksum.ini"), checksumList);
        Files.createDirectories(WORK.resolve("app"));
        Files.write(WORK.resolve("app/app.jar"), jar);
        serve("lib/new.txt", "new".getBytes());
        startServer();

        PeasApp.main(new String[0]);

        assertTrue(launched());
        assertEquals(List.of(), dialogs);
        awaitRefresh();
        assertTrue(Files.readString(WORK.resolve("updates/checksum.ini")).contains("lib/new.txt="));
    }

    @Test
    void shortcutRunsTheLauncherWithItsIcon() throws Exception {
        startServer();

        PeasApp.main(new String[0]);

        String name = new File(PeasApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
        List<String> lines = Files.readAllLines(HOME.resolve("BillingSoft.desktop"));
        assertTrue(lines.contains("Type=Application"), lines.toString());
        assertTrue(lines.contains("Exec=/usr/bin/java -jar \"" + name + "\""), lines.toString());
        String icon = lines.stream().filter(l -> l.startsWith("Icon=")).findFirst().orElseThrow().substring(5);
        assertTrue(new File(icon).isFile(), icon);
    }

    @Test
    void noConnectionSaysSoAndStartsNothing() throws Exception {
        answer(JOptionPane.OK_OPTION);

        PeasApp.main(new String[0]);

        assertTrue(dialogs.get(0).startsWith("Please check internet connection!"), dialogs.get(0));
        assertEquals(0, ProcessHandle.current().children().count());
    }

    @Test
    void listDownloadedKeysRelativePathsWithCrc32Hex() throws Exception {
        Files.createDirectories(WORK.resolve("listed/sub"));
        Files.writeString(WORK.resolve("listed/a.txt"), "hello");
        Files.writeString(WORK.resolve("listed/sub/b.txt"), "pod");

        // Keys are paths relative to the given folder with forward slashes, e.g. sub/b.txt; values
        // are unpadded CRC32 hex, such as 3610a686 for "hello".
        assertEquals(Map.of("a.txt", "3610a686", "sub/b.txt", "30a636b"), new PeasApp().listDownloaded(new File("listed")));
    }

    @Test
    void listEntryOutsideUpdatesIsRefusedAndShownAfterOneRetry() throws Exception {
        // Appended directly, so this line is served but never written to the site folder.
        checksumList.append("../outside.txt=1\n");
        startServer();
        answer(JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);

        PeasApp.main(new String[0]);

        // The first message is the update question answered with YES; the later ones must be
        // exactly one refusal, answered with OK.
        assertEquals(List.of("Invalid file name: ../outside.txt"), dialogs.subList(1, dialogs.size()));
        assertFalse(Files.exists(WORK.resolve("outside.txt")));
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing));
    }
}
