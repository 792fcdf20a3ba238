/*
 * Builds a small tree holding a nested zip, zips it, unzips it with nested zips expanded, and
 * reads one entry straight from the archive. A second test writes an entry whose name climbs out
 * of the destination and expects unzip to refuse it and write nothing outside.
 */
package shadow.edu.vanderbilt.grader.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Zips a tree, unzips it with its inner zip, reads one entry, and checks the refused cases.
 */
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void writeZip(File zip, String entryName, String content) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entryName));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipsUnzipsAllAndOpensOneEntry() throws Exception {
        File tree = tmp.newFolder("tree");
        File sub = new File(tree, "sub");
        sub.mkdir();
        Files.write(new File(tree, "a.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sub, "b.txt").toPath(), "nested".getBytes(StandardCharsets.UTF_8));
        writeZip(new File(sub, "inner.zip"), "c.txt", "inner");

        // A bare file name resolves against the working directory, not the temporary folder, so
        // the finally block deletes it by hand.
        File bareName = new File("zip-utils-test.zip");
        try {
            ZipUtils.zip(tree, bareName.getName());

            File out = new File(tmp.getRoot(), "out");
            // With the flag true, inner.zip is expected to be expanded as well.
            ZipUtils.unzip(bareName, out, true);
            assertEquals("top", read(new File(out, "a.txt")));
            assertEquals("nested", read(new File(out, "sub/b.txt")));
            // The inner entry lands at the destination root, not under sub, even though inner.zip
            // sat in sub.
            assertEquals("inner", read(new File(out, "c.txt")));

            try (ZipFile zipFile = new ZipFile(bareName);
                 InputStream in = ZipUtils.getZipInputStream(zipFile, "sub/b.txt")) {
                assertEquals("nested", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // A missing entry is expected to raise IOException rather than return null.
                assertThrows(IOException.class, () -> ZipUtils.getZipInputStream(zipFile, "missing.txt"));
            }
        } finally {
            bareName.delete();
        }
    }

    @Test
    public void unzipRefusesEntryOutsideDestination() throws Exception {
        File evil = new File(tmp.getRoot(), "evil.zip");
        // "../escape.txt" resolves to the temporary root, one level above dest.
        writeZip(evil, "../escape.txt", "escaped");
        File dest = new File(tmp.getRoot(), "dest");

        assertThrows(IOException.class, () -> ZipUtils.unzip(evil, dest, true));
        // The refusal must come before any bytes are written outside dest.
        assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
    }
}
