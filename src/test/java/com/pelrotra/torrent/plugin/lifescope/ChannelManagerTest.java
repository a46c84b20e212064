package com.pelrotra.torrent.plugin.lifescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ServiceStandIn;

public class ChannelManagerTest {
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();
    private static final StringWriter log = new StringWriter();
    private static ServiceStandIn service;

    @BeforeClass
    public static void startTheService() throws Exception {
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        service = ServiceStandIn.start(0, temp.newFolder("service"), "token", false);
        WSStubConnectionsTest.connect(WSStubConnections.getInstance(), service, "http");
    }

    @AfterClass
    public static void stopTheService() {
        service.stop();
    }

    private static ChannelManager.statusCodes status(ChannelManager cm, String key) {
        return (ChannelManager.statusCodes) cm.getStatus(key).get("statusCode");
    }

    @Test
    public void putAnswersStoredFullDuplicateOrNothingLeft() throws Exception {
        File data = temp.newFile();
        Files.write(data.toPath(), "data".getBytes());
        ChannelManager cm = new ChannelManager();
        cm.setNumberOfParallelStreams(1); // room for 1 + 2 items
        assertEquals(0, cm.putData("d/a", new byte[1]));
        assertEquals(2, cm.putData("d/a", new byte[1], true));
        assertEquals(0, cm.putData("d/b", new byte[1]));
        assertEquals(0, cm.putDataFromFile("d", "c", new FileInputStream(data), true));
        assertEquals(1, cm.putData("d/e", new byte[1]));
        assertEquals(1, cm.putDataFromFile("d", "f", new FileInputStream(data), false));
        assertEquals(3, cm.getChannelUsage());
        assertEquals(ChannelManager.statusCodes.READY, status(cm, "d/c"));
        assertNull(cm.getStatus("d/e"));
        assertEquals(3, new ChannelManager().putDataFromFile("d", "g", new FileInputStream(temp.newFile()), false));
    }

    @Test(timeout = 30000)
    public void runsAtMostNumberOfParallelStreamsUploadsAndEndsOnceDrained() throws Exception {
        String[] names = {"p1", "p2", "p3", "p4"};
        ChannelManager cm = new ChannelManager();
        cm.setNumberOfParallelStreams(2);
        for (String name : names) {
            cm.putData("par/" + name, name.getBytes());
        }
        cm.start();
        Thread.sleep(1000); // within the first pass's 2 s sleep
        int started = 0;
        for (String name : names) {
            started += status(cm, "par/" + name) == ChannelManager.statusCodes.READY ? 0 : 1;
        }
        assertEquals(2, started);
        cm.setNoMoreWork(true);
        cm.waitForThisToDie();
        for (String name : names) {
            assertEquals(ChannelManager.statusCodes.CLOSED, status(cm, "par/" + name));
            assertEquals(name, new String(Files.readAllBytes(new File(temp.getRoot(), "service/runs/1/par/" + name).toPath())));
        }
        assertFalse(log.toString().contains("discovered error for par/"));
    }

    @Test(timeout = 10000)
    public void stopEndsTheLoopBeforeNoMoreWork() {
        ChannelManager cm = new ChannelManager();
        cm.start();
        cm.stop();
        cm.waitForThisToDie();
    }

    @Test(timeout = 60000)
    public void failedUploadIsRetriedThenClosedWithAnError() {
        ChannelManager cm = new ChannelManager();
        WSStubConnections.getInstance().setAuthToken("wrong");
        try {
            cm.putData("err/x", new byte[1]);
            cm.start();
            cm.setNoMoreWork(true);
            cm.waitForThisToDie();
        } finally {
            WSStubConnections.getInstance().setAuthToken("token");
        }
        assertEquals(ChannelManager.statusCodes.CLOSED, status(cm, "err/x"));
        assertTrue(log.toString().contains("ChannelManager discovered error for err/x"));
        int attempts = 0;
        for (Matcher m = Pattern.compile("uploading x$", Pattern.MULTILINE).matcher(log.toString()); m.find(); ) {
            attempts++;
        }
        assertEquals(4, attempts); // the first and 3 more
    }
}
