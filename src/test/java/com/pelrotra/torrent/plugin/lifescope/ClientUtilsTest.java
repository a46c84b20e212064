package com.pelrotra.torrent.plugin.lifescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void compressMakesATarGzAndFailsWhenTarFailsOrForAnotherMethod() throws Exception {
        File src = temp.newFile("src.txt");
        Files.write(src.toPath(), "content to compress".getBytes());
        File dest = new File(temp.getRoot(), "src.txt.tar.gz");
        assertEquals(0, ClientUtils.compress(src.getAbsolutePath(), dest.getAbsolutePath(), "TARGZ"));
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(dest))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("content to compress"));
        }
        assertEquals(3, ClientUtils.compress(src.getAbsolutePath() + ".missing", dest.getAbsolutePath(), "TARGZ"));
        assertThrows(Exception.class, () -> ClientUtils.compress(src.getAbsolutePath(), dest.getAbsolutePath(), "ZIP"));
    }
}
