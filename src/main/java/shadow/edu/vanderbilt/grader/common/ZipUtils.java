package shadow.edu.vanderbilt.grader.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.google.common.base.Preconditions;

/**
 * Helpers for zipping a directory tree into an archive and unzipping archives, optionally
 * unpacking zip files found inside them.
 */
public class ZipUtils {
    /**
     * Used both as the read chunk size and as the output buffer size when extracting.
     */
    static final int BUFFER = 2048;

    static final File tempDir = new File("__zip work dir__");

    /**
     * Zips an entire directory and all of it sub-directories speficied by `srcDir` into a zip file `zipFilePath`.
     * This method uses try-with-resources clauses to ensure that streams are closed eventually.
     *
     * @param srcDir       the path of the directory to zip (will reculsively zip sub-directories)
     * @param zipFilePath  the path of the zip file that will be created
     */
    public static void zip(File srcDir, String zipFilePath) throws IOException {
        Preconditions.checkArgument(srcDir.exists(), "zip source directory does not exit.");
        Preconditions.checkArgument(srcDir.isDirectory(), "zip source file is no a directory.");
        // File.list() returns null when the path is not a directory or cannot be read.
        Preconditions.checkArgument(srcDir.list() != null, "zip source file is no a directory.");

        File zipFile = new File(zipFilePath).getAbsoluteFile();
        if (!zipFile.getParentFile().exists() && !zipFile.getParentFile().mkdirs()) {
            throw new IOException("Unable to create parent directory for output zip file " + zipFile);
        }

        Path destPath = Paths.get(zipFilePath);
        // Closing the stream writes the archive's trailing directory, so the file is complete only
        // after this block exits.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(destPath))) {
            zip(srcDir, "", zipOutputStream);
        }
    }

    /**
     * Zips an entire directory and all of it sub-directories speficied by `srcDir` into the `zipOutputStream`.
     *
     * @param srcDir       the path of the directory to zip (will reculsively zip sub-directories)
     * @param zipPath      the entry path prefix under which the contents are placed in the zip
     * @param zipOutputStream the output stream which the contents will be zipped to
     */
    public static void zip(File srcDir, String zipPath, ZipOutputStream zipOutputStream) throws IOException {
        Preconditions.checkArgument(srcDir.exists(), "zip source directory does not exit.");
        Preconditions.checkArgument(srcDir.isDirectory(), "zip source file is no a directory.");

        String files[] = srcDir.list();
        // An empty directory adds nothing here, but its own "name/" entry was already written by
        // the caller, so it still appears in the archive.
        if (files == null || files.length == 0) {
            return;
        }

        for (String filePath : files) {
            File srcFile = new File(srcDir, filePath);
            // Entry names are relative: prefix "a/" plus "b.txt" gives "a/b.txt"; the top level
            // uses an empty prefix.
            String entryPath = zipPath + filePath;
            if (srcFile.isDirectory()) {
                // A trailing "/" is what marks a zip entry as a directory.
                entryPath = entryPath + "/";
                ZipEntry entry = new ZipEntry(entryPath);
                entry.setTime(srcFile.lastModified());
                zipOutputStream.putNextEntry(entry);
                zip(srcFile, entryPath, zipOutputStream);
            } else {
                ZipEntry entry = new ZipEntry(entryPath);
                entry.setTime(srcFile.lastModified());
                zipOutputStream.putNextEntry(entry);
                // The whole file is held in memory while it is written.
                zipOutputStream.write(Files.readAllBytes(Paths.get(srcFile.getAbsolutePath())));
                zipOutputStream.closeEntry();
            }
        }
    }

    /**
     * Unzips an entire zip file speficied by `file` into a target directory
     * `destDir`. This method uses try-with-resources clauses to ensure that
     * streams are closed eventually.
     *
     * @param file           name of the zip file
     * @param destDir        the directory where the zip's contents will be
     *                       extracted to
     * @param unzipAll       true if inner zip files contents should be extracted
     *                       too
     */
    public static void unzip(File file,
                             File destDir,
                             boolean unzipAll)
            throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            if (!destDir.exists() && !destDir.mkdirs()) {
                throw new IOException("Unable to create unzip destination directory " + destDir);
            }

            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
            // The trailing separator stops a sibling such as "/out2" from passing the prefix check
            // for "/out".
            String destDirPath = destDir.getCanonicalPath() + File.separator;

            // Process each entry.
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipFileEntries.nextElement();
                String currentEntry = zipEntry.getName();
                File destFile = new File(destDir, currentEntry);

                // Reject entries that would be extracted outside of the destination directory.
                if (!destFile.getCanonicalPath().startsWith(destDirPath)) {
                    throw new IOException("Zip entry is outside of the destination directory: " + currentEntry);
                }

                // Entries may arrive before their directory entry, or with none, so parents are
                // created on demand.
                if (!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs()) {
                    throw new IOException("Unable to create unzip destination directory " + destDir);
                }

                if (!zipEntry.isDirectory()) {
                    unzipEntry(zip, zipEntry, destFile);
                }

                // Recursively unzip any inner zip files.
                if (currentEntry.endsWith(".zip")) {
                    if (unzipAll) {
                        unzip(destFile,
                                destDir,
                                unzipAll);
                    } // Else ignore
                }
            }
        }
    }

    static void unzipEntry(ZipFile zipFile, ZipEntry zipEntry, File destFile) throws IOException {
        // Only file entries can be copied; directory entries are handled by the caller.
        Preconditions.checkArgument(!zipEntry.isDirectory(), "ZipEntry should not be a directory");
        try (BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(zipEntry))) {
            try (BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER)) {
                byte data[] = new byte[BUFFER];
                int currentByte;
                // read and write until last byte is encountered
                while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, currentByte);
                }
                dest.flush();
            }
        }
    }

    /**
     * Exact-name linear search; returns the first match and throws if no entry matches.
     */
    public static InputStream getZipInputStream(ZipFile zipFile, String entryName) throws IOException {
        for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
            final ZipEntry entry = entries.nextElement();
            if (entry.getName().equals(entryName)) {
                return zipFile.getInputStream(entry);
            }
        }
        throw new IOException("Unable to locate " + entryName + " APK entry.");
    }
}
