package com.pelrotra.torrent.plugin.lifescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.jersey.api.client.UniformInterfaceException;

import stubs.ServiceStandIn;

/**
 * Each public call of the client, against the web-service stand-in.
 */
public class WSStubConnectionsTest {
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();
    private static ServiceStandIn service;
    private static File root;
    private static WSStubConnections ws;

    static WSStubConnections connect(WSStubConnections client, ServiceStandIn to, String protocol) {
        client.setServerURL(protocol + "://localhost:" + to.port());
        client.setProtocol(protocol);
        client.setAuthToken("token");
        client.setDataRootSubFolder("runs");
        client.setSubmissionCount("1");
        assertEquals(0, client.openConnection());
        return client;
    }

    @BeforeClass
    public static void startTheService() throws Exception {
        root = temp.newFolder("service");
        service = ServiceStandIn.start(0, root, "token", false);
        ws = connect(new WSStubConnections(), service, "http");
    }

    @AfterClass
    public static void stopTheService() {
        service.stop();
    }

    private static String waitFor(Supplier<String> status) throws InterruptedException {
        String answer = status.get();
        for (int i = 0; i < 50 && answer.equals("RUNNING"); i++) {
            Thread.sleep(100);
            answer = status.get();
        }
        return answer;
    }

    @Test
    public void connectsOverHttpAndHttpsAndRefusesAWrongToken() throws Exception {
        assertTrue(ws.sanityTest().startsWith("Hello"));
        assertTrue(ws.authCheck().contains("valid"));
        ServiceStandIn tls = ServiceStandIn.start(0, temp.newFolder("tls"), "token", true);
        try {
            WSStubConnections overTls = connect(new WSStubConnections(), tls, "https");
            assertTrue(overTls.sanityTest().startsWith("Hello"));
            overTls.setAuthToken("wrong");
            assertEquals(401, assertThrows(UniformInterfaceException.class, overTls::authCheck).getResponse().getStatus());
        } finally {
            tls.stop();
        }
    }

    @Test
    public void readsTheServiceSettings() {
        assertEquals(root.getAbsolutePath(), ws.getUploadPath());
        assertEquals("[\"2.0\",\"2.5\"]", ws.getVersion());
        WSStubConnections versioned = connect(new WSStubConnections(), service, "http");
        versioned.setVersionVar("2.5");
        assertTrue(versioned.getWorkflowListAndApplicationType().contains("\"applicationType\":\"resequencing\""));
        assertTrue(ws.getPublishedAttributesCSV().startsWith("sampleName,"));
    }

    @Test
    public void uploadsAssemblesUnpacksAndConverts() throws Exception {
        ws.uploadAFileSegment("seg", "joined.txt.1", "first ".getBytes());
        ws.uploadAFileSegment("seg", "joined.txt.2", "second".getBytes());
        assertEquals("COMPLETE", ws.assembleFile("joined.txt", 2));
        File folder = new File(root, "runs/1/seg");
        assertEquals("first second", new String(Files.readAllBytes(new File(folder, "joined.txt").toPath())));

        ws.uploadAFileSegment("seg", "bg.txt.1", "in the background".getBytes());
        ws.assembleFileOnBackGround("seg", "bg.txt", 1);
        assertEquals("COMPLETE", waitFor(() -> ws.assembleFileOnBackGroundStatus("seg", "bg.txt")));

        File archive = new File(temp.getRoot(), "joined.txt.tar.gz");
        ClientUtils.compress(new File(folder, "joined.txt").getPath(), archive.getPath(), "TARGZ");
        ws.uploadAFileSegment("packed", archive.getName(), Files.readAllBytes(archive.toPath()));
        ws.decompressFileOnBackGround(archive.getName(), "TARGZ");
        assertEquals("COMPLETE", waitFor(() -> ws.decompressFileOnBackGroundStatus("joined.txt")));
        assertEquals("first second", new String(Files.readAllBytes(new File(root, "runs/1/packed/joined.txt").toPath())));

        ws.uploadAFileSegment("seg", "reads.bam", new byte[] {1, 2});
        ws.bam2sffOnBackGround("seg", "reads.bam", "reads.sff");
        assertEquals("COMPLETE", ws.bam2sffOnBackGroundStatus("seg", "reads.bam", "reads.sff"));
        assertEquals("ERROR", ws.bam2sffOnBackGroundStatus("seg", "other.bam", "other.sff"));
    }

    @Test
    public void importsACsvAndSamples() throws Exception {
        Files.write(new File(root, "samples.csv").toPath(), "name,chip\ns1,318\ns2,316\n".getBytes());
        assertTrue(ws.importCSV("samples.csv").startsWith("2 rows"));
        ws.importSample("imported", "sample.csv", "readset.csv");
        assertTrue(ws.updateSampleStatus("DONE", "imported").endsWith("is DONE"));
        assertThrows(UniformInterfaceException.class, () -> ws.updateSampleStatus("DONE", "unknown"));
    }

    @Test
    public void startsAnAnalysisOfAKnownSample() {
        assertEquals("false", ws.canStartAnalysis("specimen"));
        ws.importSample("specimen", "sample.csv", "readset.csv");
        assertEquals("true", ws.canStartAnalysis("specimen"));
        assertTrue(ws.startAnalysis("specimen").matches("analysis AutoLoad_.* started for specimen"));
        assertEquals("workflow resequencing.small started for specimen", ws.launchAnalysis("resequencing.small", "specimen"));
    }

    @Test
    public void sendsAnEmail() throws Exception {
        ws.sendAnEmail("lab@localhost", "", "run done", "all files sent");
        assertTrue(new String(Files.readAllBytes(new File(root, "outbox.txt").toPath())).contains("subject=run done"));
    }

    @Test
    public void creditCheckAnswersUnpaid() {
        assertEquals("0", ws.checkAvailableCredit("318"));
    }
}
