package com.pelrotra.torrent.plugin.lifescope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import stubs.ServiceStandIn;

/**
 * The plug-in's jobs, through one start of Launcher as the plug-in host runs it.
 */
public class PluginTest {
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();
    @ClassRule
    public static Timeout timeout = Timeout.seconds(180); // the start must end by itself
    private static final StringWriter log = new StringWriter();
    private static ServiceStandIn service;
    private static File results;
    private static byte[] small, large, bam;
    private static String progress;

    @BeforeClass
    public static void startThePluginOnFiles() throws Exception {
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        service = ServiceStandIn.start(0, temp.newFolder("service"), "token", false);
        File files = temp.newFolder("files");
        results = new File(temp.getRoot(), "results");
        small = "a small file\n".getBytes();
        large = new String(new char[11 << 20]).replace('\0', 'A').getBytes();
        bam = new byte[11 << 20];
        new Random(1).nextBytes(bam);
        Files.write(new File(files, "small.txt").toPath(), small);
        Files.write(new File(files, "large.txt").toPath(), large);
        Files.write(new File(files, "reads.bam").toPath(), bam);
        Files.write(new File(files, "empty.txt").toPath(), new byte[0]);

        Properties settings = new Properties();
        settings.setProperty("serverURL", "http://localhost:" + service.port());
        settings.setProperty("protocol", "http");
        settings.setProperty("authToken", "token");
        settings.setProperty("dataRootSubFolder", "runs");
        settings.setProperty("submissionCount", "7");
        settings.setProperty("furtherDir", "run1");
        settings.setProperty("resultsDir", results.getPath());
        File settingsFile = new File(temp.getRoot(), "settings.properties");
        try (FileOutputStream out = new FileOutputStream(settingsFile)) {
            settings.store(out, null);
        }
        Launcher.barcount = 2;
        Launcher.progressHash.clear();
        Launcher.main(new String[] {settingsFile.getPath(), files + "/small.txt", files + "/reads.bam",
                files + "/large.txt", files + "/empty.txt", files + "/missing.txt"});
        progress = new String(Files.readAllBytes(new File(results, "progress.json").toPath()));
    }

    @AfterClass
    public static void stopTheService() {
        service.stop();
    }

    private static File sent(String name) {
        return new File(temp.getRoot(), "service/runs/7/run1/" + name);
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void startSendsTheFilesAndEndsByItself() {
        assertTrue(log.toString().contains("ChannelManager : started"));
        assertTrue(log.toString().contains("ChannelManager : finished"));
        assertTrue(log.toString().contains("Launcher : finished"));
    }

    @Test
    public void smallFileIsSentAsItIs() throws Exception {
        assertArrayEquals(small, bytes(sent("small.txt")));
        assertFalse(sent("small.txt.tar.gz").exists());
    }

    @Test
    public void largeFileIsCompressedSentUnpackedAndItsLocalArchiveDeleted() throws Exception {
        assertTrue(sent("large.txt.tar.gz").length() < large.length);
        assertArrayEquals(large, bytes(sent("large.txt")));
        assertFalse(new File(results, "large.txt.tar.gz").exists());
    }

    @Test
    public void bamFileIsNeverCompressedAndIsConverted() throws Exception {
        assertArrayEquals(bam, bytes(sent("reads.bam")));
        assertFalse(sent("reads.bam.tar.gz").exists());
        assertTrue(log.toString().contains("bam file converted to sff : reads.bam"));
    }

    @Test
    public void emptyOrMissingFileIsWarnedOfAndNotSent() {
        assertTrue(log.toString().contains("source file has zero bytes : " + temp.getRoot() + "/files/empty.txt"));
        assertTrue(log.toString().contains("source file has zero bytes : " + temp.getRoot() + "/files/missing.txt"));
        assertFalse(sent("empty.txt").exists());
    }

    @Test
    public void progressShowsEachUsedSlotCompletedAndNoMoreSlotsThanBarcount() {
        for (String slot : new String[] {"1", "2"}) {
            assertTrue(progress, progress.contains("\"progress" + slot + "\":100"));
            assertTrue(progress, progress.contains("\"status" + slot + "\":\"Completed\""));
        }
        assertEquals(progress, 2, progress.split("\"progress\\d*\":", -1).length - 1); // slots 1 and 2 only
    }

    /** Sends one file by its own FileUploader, through a ChannelManager started for it. */
    private static void send(File file, int segmentSize) {
        ChannelManager cm = ChannelManager.getInstance();
        FileUploader uploader = new FileUploader();
        uploader.setSourceFile(file.getAbsolutePath());
        uploader.setDestinationFileName(file.getName());
        uploader.setFurtherDir("run1");
        uploader.setSegmentSize(segmentSize);
        int defaultSegmentSize = cm.getFileSegmentSize();
        cm.setFileSegmentSize(segmentSize);
        try {
            cm.setNoMoreWork(false);
            cm.start();
            uploader.start();
            uploader.waitForThisToDie();
            cm.setNoMoreWork(true);
            cm.waitForThisToDie();
        } finally {
            cm.setFileSegmentSize(defaultSegmentSize);
        }
    }

    @Test
    public void fileOverTheSegmentSizeIsSentInSegmentsAndAssembled() throws Exception {
        byte[] data = new byte[10000];
        new Random(2).nextBytes(data);
        File file = temp.newFile("segmented.dat");
        Files.write(file.toPath(), data);
        send(file, 4096);
        assertTrue(sent("segmented.dat.3").exists());
        assertFalse(sent("segmented.dat.4").exists());
        assertArrayEquals(data, bytes(sent("segmented.dat")));
    }

    @Test
    public void fileThatCannotBeReadOrStoredEndsWithAnErrorNotCompleted() throws Exception {
        File folder = temp.newFolder("folder");
        temp.newFile("folder/inside"); // so the folder does not have zero bytes
        send(folder, 268435456);
        assertEquals("Error", Launcher.progressHash.get("status1"));
        File unstored = temp.newFile("unstored.bam");
        Files.write(unstored.toPath(), new byte[] {1, 2, 3});
        sent("unstored.bam").mkdirs(); // the service cannot write the file where a folder stands
        send(unstored, 268435456);
        assertTrue(log.toString().contains("ERROR converting bam to sff : unstored.bam"));
        assertEquals("Error", Launcher.progressHash.get("status1"));
    }
}
