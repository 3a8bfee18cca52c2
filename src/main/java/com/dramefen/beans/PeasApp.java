/*
 * Makes sure a local copy of an application is current, then starts it. Settings come from
 * settings-pbs.ini on the classpath. A remote checksum list (app.name plus .ini, fetched from
 * web.src and cached as updates/checksum.ini) is compared with CRC32 values of files in the
 * install directory and in the updates staging directory. The user is asked before differing files
 * are downloaded into staging. The staged files are then moved into the install directory, and the
 * application jar is started in a separate JVM. The splash screen shows progress, and after launch
 * a background thread refreshes the cached checksum list for the next start.
 */
package com.dramefen.beans;

import mslinks.ShellLink;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

public class PeasApp {

    private final String appClass;
    private final File appJar;
    private final File appDir;
    private final File tempDir;
    /**
     * Cached copy of the remote checksum list; it sits inside tempDir, and moveFiles leaves it
     * there instead of installing it.
     */
    private final File checksumFile;
    private final URL baseUrl;
    /**
     * Probed by netIsAvailable; when web.check is absent a fixed default address is used.
     */
    private final String checkUrl;
    private final String iniFile;
    /**
     * Relative paths from the checksum list whose remote CRC matches neither the installed nor the
     * staged copy; rebuilt by updateDownloadList and consumed by allLocalFileOk.
     */
    private final ArrayList<String> downloadList;
    private boolean checkFailed; // a check failed once already, the next failure is shown

    /**
     * Fails fast when app.class, app.jar or app.dir is missing or empty, and web.src must parse as
     * a URL or the constructor throws. Both directories are relative to the working directory and
     * are created here because later steps list and write into them.
     */
    public PeasApp() throws Exception {
        Properties properties = new Properties();
        URL url = PeasApp.class.getResource("settings-pbs.ini");

        InputStream is = url.openStream();
        properties.load(is);
        is.close();

        appClass = properties.getProperty("app.class");
        String appJar = properties.getProperty("app.jar");
        String appDir = properties.getProperty("app.dir");

        // Name of the remote checksum list fetched by downloadChecksumFile, e.g. app.name=peas
        // gives peas.ini.
        iniFile = properties.getProperty("app.name") + ".ini";

        if (appClass == null || "".equals(appClass)
                || appJar == null || "".equals(appJar)
                || appDir == null || "".equals(appDir)) {
            throw new Exception("Please check settings.ini, or download again!");
        }
        downloadList = new ArrayList<>();

        tempDir = new File("updates"); // temporary directory
        this.appDir = new File(appDir); // installation directory
        this.appJar = new File(this.appDir, appJar);

        checksumFile = new File(tempDir, "checksum.ini");
        baseUrl = new URL(properties.getProperty("web.src"));
        checkUrl = properties.getProperty("web.check", "http://www.google.com");
        this.appDir.mkdirs();
        tempDir.mkdirs();
    }

    /**
     * Picks the unit prefix from the base-unit logarithm: with si, 1500 gives exp 1 and "1.50 kB";
     * without si, 2048 gives exp 1 and "2.00 KiB". Counts below one unit print as plain bytes.
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;

        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Streams the file through CRC32 in 8 KB chunks and returns lowercase hex without leading
     * zeros, so remote list values must use the same unpadded form to compare equal.
     */
    private String createCRC32(File file) throws Exception {
        Checksum checksum = new CRC32();

        try (InputStream fis = new FileInputStream(file)) {
            int n = 0;
            byte[] buffer = new byte[8192];
            while (n != -1) {
                n = fis.read(buffer);
                if (n > 0) {
                    checksum.update(buffer, 0, n);
                }
            }
        }
        return Long.toHexString(checksum.getValue());
    }

    /**
     * Starts the installed jar with the java (javaw on Windows) of the running JVM; the child is
     * not waited for.
     */
    private void launchApp() throws Exception {
        String cmd = System.getProperty("java.home") + File.separator + "bin" + File.separator + (OSValidator.isWindows() ? "javaw" : "java");
        ProcessBuilder process = new ProcessBuilder(cmd, "-jar", appJar.getAbsolutePath());
        process.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD); // nothing reads its output
        process.start();
    }

    /**
     * Recursively maps each regular file under dir to its CRC32, keyed by its path with
     * backslashes turned to slashes and the first occurrence of the root prefix removed, e.g. root
     * updates and file updates\lib\a.jar give lib/a.jar, matching the relative names in the remote
     * list on any OS.
     */
    private void listCheckSum(Properties properties, File dir, String appDir) throws Exception {
        File[] subFiles = dir.listFiles();
        for (File file : subFiles) {
            if (file.isFile()) {
                String key = file.getPath();
                key = key.replace("\\", "/");
                key = key.replaceFirst(Pattern.quote(appDir + "/"), "");
                properties.put(key, createCRC32(file));
            } else if (file.isDirectory()) {
                listCheckSum(properties, file, appDir);
            }
        }
    }

    public Properties listDownloaded(File appDir) throws Exception {
        Properties properties = new Properties();
        // The root is normalized the same way as each file path so the prefix strip in
        // listCheckSum also works with Windows separators.
        String path = appDir.getPath().replace("\\", "/");
        listCheckSum(properties, appDir, path);
        return properties;
    }

    /**
     * Recursively moves staged files into the install tree, recreating subdirectories; emptied
     * staging folders stay behind. ATOMIC_MOVE throws if the move cannot be done atomically, and
     * whether an existing target is replaced depends on the platform.
     */
    private void moveFiles(File fromDir, File toDir) throws Exception {
        toDir.mkdirs();
        File[] subFiles = fromDir.listFiles();

        for (File fromFile : subFiles) {
            File toFile = new File(toDir, fromFile.getName());
            if (fromFile.isFile() && !fromFile.equals(checksumFile)) {
                Files.move(fromFile.toPath(), toFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
                SplashScreen.SetStatus("Installing : " + toFile.getName());
            } else if (fromFile.isDirectory()) {
                moveFiles(fromFile, toFile);
            }
        }
    }

    /**
     * Canonicalizes both paths and rejects a name that resolves to the base itself or outside it,
     * e.g. ../x, so an entry from the checksum list can only write below baseDir.
     */
    private File resolveInside(File baseDir, String name) throws IOException {
        File base = baseDir.getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * The target file is truncated before the connection opens. A failure part-way leaves a
     * partial file whose CRC will not match, so the next comparison lists it again. Each 4 KB
     * block refreshes the splash status with the running SI size.
     */
    private void downloadFile(URL baseUrl, File toDir, String fileName) throws Exception {
        URL url = new URL(baseUrl, fileName);
        File file = resolveInside(toDir, fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            URLConnection con = url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            try (InputStream in = con.getInputStream()) {
                try (BufferedInputStream bis = new BufferedInputStream(in)) {
                    byte[] buffer = new byte[4096];
                    int count = 0;
                    long done = 0L;
                    while ((count = bis.read(buffer, 0, 4096)) != -1) {
                        fos.write(buffer, 0, count);
                        done += count;
                        SplashScreen.SetStatus("Downloading : " + fileName + " " + humanReadableByteCount(done, true));
                    }
                }
            }
        }
    }

    /**
     * Any I/O failure while opening checkUrl counts as offline, while a malformed web.check value
     * is rethrown unchecked.
     */
    private boolean netIsAvailable() {
        try {
            final URL url = new URL(checkUrl);
            final URLConnection conn = url.openConnection();
            conn.connect();
            conn.getInputStream().close();
            return true;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An entry is skipped when either the installed or the staged copy has the same CRC, and
     * queued otherwise; installed files absent from the list are ignored. Requires checksumFile to
     * exist, and its absence throws, which allLocalFileOk treats as a failed check.
     */
    private void updateDownloadList() throws Exception {
        Properties checkSumProperties = new Properties();
        try (FileInputStream fis = new FileInputStream(checksumFile)) {
            checkSumProperties.load(fis);
        }

        Properties localFiles = listDownloaded(appDir);
        Properties tempFiles = listDownloaded(tempDir);

        Enumeration<Object> keys = checkSumProperties.keys();

        downloadList.clear();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String remoteValue = checkSumProperties.getProperty(key);
            String localValue = localFiles.getProperty(key);

            if (localValue != null && remoteValue.equals(localValue)) {
                continue;
            }
            localValue = tempFiles.getProperty(key);

            if (localValue != null && remoteValue.equals(localValue)) {
                continue;
            }

            downloadList.add(key);
        }
    }

    /**
     * Every fourth item starts a new line and the others are comma-separated, e.g. a..e gives
     * "\na,b,c,d\ne".
     */
    private String arrayList2String(ArrayList list, String lineBreak) {
        StringBuilder buf = new StringBuilder();
        int count = 0;
        for (Object obj : list) {
            if (count % 4 == 0) {
                buf.append(lineBreak);
            } else {
                buf.append(",");
            }
            buf.append(obj.toString());
            count++;
        }
        return buf.toString();
    }

    /**
     * Returns true when nothing is outdated, or when the user picks No, which skips both download
     * and install. Yes downloads into staging and compares again until the list is empty, then
     * installs. Cancel exits the JVM. An exception is swallowed the first time and yields false so
     * main can refresh the list and retry; later it is rethrown only while the network probe
     * succeeds.
     */
    private boolean allLocalFileOk() throws Exception {
        boolean ret = true;
        try {
            updateDownloadList();
            while (!downloadList.isEmpty()) {
                SplashScreen.Show();
                SplashScreen.SetStatus("Downloading in progress");
                int opt = JOptionPane.showConfirmDialog(null,
                        arrayList2String(downloadList, "\n") + "\n" + downloadList.size()
                        + " file(s) are old or not found, do you update?",
                        "Download", JOptionPane.YES_NO_CANCEL_OPTION);

                if (opt == JOptionPane.YES_OPTION) {
                    for (String fileName : downloadList) {
                        downloadFile(baseUrl, tempDir, fileName);
                    }
                    // Re-fetching before comparing means the loop ends only when copies match the
                    // current remote list.
                    downloadChecksumFile();
                    updateDownloadList();
                } else if (opt == JOptionPane.NO_OPTION) {
                    return true;
                } else {
                    ret = false;
                    System.exit(0);
                    break;
                }
            }
            // Also installs files staged by an earlier run that ended before this step.
            moveFiles(tempDir, appDir);
        } catch (Exception ex) {
            if (checkFailed && netIsAvailable()) {
                throw ex;
            }
            ex.printStackTrace();
            checkFailed = true;
            ret = false;
        }
        return ret;
    }

    /**
     * The remote list is read completely before checksumFile is opened, so a network failure
     * leaves the previous cache intact; it is stored back through Properties rather than copied
     * byte for byte.
     */
    private void downloadChecksumFile() throws Exception {
        URL updateUrl = new URL(baseUrl, iniFile);

        Properties remoteFiles = new Properties();
        try (InputStream is = updateUrl.openStream()) {
            remoteFiles.load(is);
        }

        try (FileOutputStream fos = new FileOutputStream(checksumFile)) {
            remoteFiles.store(fos, "");
        }
    }

    /**
     * Copies in 1 KB blocks until end of stream; neither stream is closed here.
     */
    private void copyStream(InputStream is, OutputStream os) throws Exception {
        byte[] buffer = new byte[1024];
        int count = 0;
        while ((count = is.read(buffer, 0, 1024)) != -1) {
            os.write(buffer, 0, count);
        }
    }

    /**
     * Writes the bundled icon to icon.ico in the working directory, overwriting any earlier copy,
     * so the shortcut can reference a real file.
     */
    private File extractIcon() throws Exception {
        URL url = SplashScreen.class.getResource("/resources/icon.ico");

        File iconFile = new File("icon.ico");

        try (FileOutputStream fos = new FileOutputStream(iconFile)) {
            try (InputStream is = url.openStream()) {
                copyStream(is, fos);
            }
        }
        return iconFile;
    }

    /**
     * Runs only when no shortcut file exists yet: a .lnk through mslinks on Windows, a .desktop
     * entry on Unix-like systems, nothing elsewhere. Both start this launcher jar, so every start
     * passes through the update check.
     */
    private void createShortcut() throws Exception {

        File home = FileSystemView.getFileSystemView().getHomeDirectory();
        File shortcutFile = new File(home, OSValidator.isWindows() ? "Billing Software.lnk" : "BillingSoft.desktop");

        if (!shortcutFile.exists()) {

            // The launcher jar's folder becomes the shortcut's working directory, which matters
            // because the install and updates directories are relative paths.
            File jarPath = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            String workingDir = jarPath.getParentFile().getPath();

            File icon = extractIcon();

            if (OSValidator.isWindows()) {
                String cmd = System.getProperty("java.home") + "\\bin\\javaw.exe";
                ShellLink shellLink = ShellLink.createLink(cmd);
                shellLink.setCMDArgs("-jar \"" + jarPath.getName() + "\"");
                shellLink.setWorkingDir(workingDir);
                shellLink.setIconLocation(icon.getAbsolutePath());
                shellLink.saveTo(shortcutFile.getPath());
            } else if (OSValidator.isUnix()) {

                StringBuilder buffer = new StringBuilder();
                buffer.append("[Desktop Entry]").append(System.lineSeparator());
                buffer.append("Version=1.0").append(System.lineSeparator());
                buffer.append("Type=Application").append(System.lineSeparator());
                buffer.append("Name=BillingSofteare").append(System.lineSeparator());
                buffer.append("Comment=PEAS Billing Software").append(System.lineSeparator());
                // The jar is named without a path and found through the Path entry below.
                buffer.append("Exec=/usr/bin/java -jar \"").append(jarPath.getName()).append("\"").append(System.lineSeparator());
                buffer.append("Icon=").append(icon.getAbsolutePath()).append(System.lineSeparator());
                buffer.append("Path=").append(workingDir).append(System.lineSeparator());
                buffer.append("Terminal=false").append(System.lineSeparator());
                buffer.append("StartupNotify=false ").append(System.lineSeparator());

                OutputStream out = Files.newOutputStream(shortcutFile.toPath().normalize());
                out.write(buffer.toString().getBytes());
                out.close();
            }
        }
    }

    /**
     * Loops until a check succeeds. After each failed check the connection is probed, and when
     * online the checksum list is refreshed before retrying, which also covers the first run when
     * no cached list exists. Offline, the user is told and the app is not started.
     */
    public static void main(String[] args) {
        try {

            PeasApp app = new PeasApp();

            app.createShortcut();

            while (true) {
                if (app.allLocalFileOk()) {
                    break;
                }
                if (!app.netIsAvailable()) {
                    JOptionPane.showMessageDialog(null,
                            "Please check internet connection! Strongly recomented to update!\nRestart application again to update.",
                            "Internet Connection", JOptionPane.ERROR_MESSAGE);

                    SplashScreen.Close();
                    return;
                }

                app.downloadChecksumFile();
            }
            SplashScreen.Close();

            app.launchApp();

            // Polls every two minutes until online, then refreshes the cached list once for the
            // next start; the thread is not a daemon, so the JVM stays alive until that succeeds.
            new Thread(() -> {
                while (true) {
                    if (app.netIsAvailable()) {
                        try {
                            app.downloadChecksumFile();
                            return; // work done exit from thread
                        } catch (Exception e) {

                        }
                    }
                    try {
                        Thread.sleep(1000 * 60 * 2);
                    } catch (InterruptedException e) {
                    }

                }
            }).start();

        } catch (Exception ex) {
            // Reached for the constructor's settings error or a failure rethrown by
            // allLocalFileOk; the app is not launched.
            JOptionPane.showMessageDialog(null, ex.getMessage());
            SplashScreen.Close();
            ex.printStackTrace();
        }
    }
}
