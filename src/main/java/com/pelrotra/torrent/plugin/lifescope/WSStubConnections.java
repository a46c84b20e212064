package com.pelrotra.torrent.plugin.lifescope;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.BodyPart;
import com.sun.jersey.multipart.MultiPart;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;

/**
 * Web Services Stub Utility Class.
 * This class encapsulates the interface to the LifeScope application for basic functionality.
 */
public class WSStubConnections {

    //General Variables
    private static Logger logger = Logger.getLogger(WSStubConnections.class);//log4j logger

    //Web Service Variables
    private static WSStubConnections WSConn = null;
    private WebResource service = null;
    private String protocol = "https";

    //Authentication and Data Root Key Variables
    private String authToken = "";
    private String serverURL = "";
    private String dataRootSubFolder = null;
    private String submissionCount = null;

    //Version Variables
    private String version = "";

    /**
     * Simple singleton method that creates a new WSStubConnections object.
     *
     * @return - WSStubConnections object
     */
    public static WSStubConnections getInstance() {
        if (WSConn == null)
            WSConn = new WSStubConnections();
        return WSConn;
    }

    /**
     * Private method that gets the SSL Hostname Verifier.
     *
     * @return - HostnameVerifier object
     */
    private static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return true;
            }
        };
    }

    /**
     * Private method that creates an SSL Connection Context with a trust manager that accepts all certificates.
     *
     * @return - SSLContext Object
     */
    private static SSLContext getSSLContext() {
        // Create a trust manager that does not validate certificate chains
        TrustManager x509 = new X509TrustManager() {

            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
            }

            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("SSL");
            ctx.init(null, new TrustManager[]{x509}, null);
        } catch (GeneralSecurityException ex) {
        }
        return ctx;
    }

    //	Web Service Base Methods for opening connections.

    /**
     * Open Web Services Connection and get base WebResource
     *
     * @return Status Code
     */
    public int openConnection() {
        ClientConfig config = new DefaultClientConfig();
        if (protocol.equals("https"))
            config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(getHostnameVerifier(), getSSLContext()));
        Client client = Client.create(config);
        service = client.resource(UriBuilder.fromUri(serverURL).build());

        if (service != null)
            return 0;
        else
            return 1;
    }

    /**
     * WebService HelloWorld Sanity Test
     */
    public String sanityTest() {
        return service.path("test").path("logme").accept(MediaType.TEXT_HTML).get(String.class).toString();
    }

    /**
     * WebService Authentication Check Services.
     */
    public String authCheck() {
        return service.path("usr").path("authcheck").header("Authorization", authToken).accept(MediaType.TEXT_HTML).get(String.class).toString();
    }

    /**
     * Gets the Upload Path from the server
     */
    public String getUploadPath() {
        return service.path("data").path("uploadpath").header("Authorization", authToken).accept(MediaType.TEXT_HTML).get(String.class).toString();
    }

    /**
     * Gets the List of Configured WorkFlows and the Application Type for the current version
     */
    public String getWorkflowListAndApplicationType() {
        return service.path("data").path("workflowList").header("Authorization", authToken).header("Version", version).accept(MediaType.APPLICATION_JSON).get(String.class);
    }

    public String getVersion() {
        return service.path("data").path("versionList").header("Authorization", authToken).accept(MediaType.APPLICATION_JSON).get(String.class);
    }

    public String getPublishedAttributesCSV() {
        return service.path("data").path("attribs").header("Authorization", authToken).accept(MediaType.APPLICATION_JSON).get(String.class);
    }

    /**
     * Method to upload the File Bytes of a packet in a file
     *
     * @param furtherDir    - Initial Upload to Remote Server
     * @param dstFileName   - File Destination
     * @param bytesToSend   - Byte Array of the File Bytes
     * @return Current Packet Upload Status - String
     */
    public String uploadAFileSegment(String furtherDir, String dstFileName, byte[] bytesToSend) {
        String returnString = "";

        byte[] sum = new byte[0];
        try {
            sum = MessageDigest.getInstance("MD5").digest(bytesToSend);
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
        }

        MultiPart multipart = new MultiPart().bodyPart(new BodyPart(bytesToSend, MediaType.APPLICATION_OCTET_STREAM_TYPE));
        MultivaluedMap<String, String> quer = new MultivaluedMapImpl();
        quer.add("furtherDir", submissionCount + File.separator + furtherDir);

        // Up to three attempts; stop at the first one that succeeds
        for (int i = 0; i < 3; i++) {
            boolean hasException = false;
            try {
                returnString = service.path("data").path("uploadSegment").path(dataRootSubFolder).path(dstFileName).queryParams(quer).type("multipart/mixed").header("Authorization", authToken).post(String.class, multipart);
            } catch (Exception e) {
                logger.error(e);
                hasException = true;
                // the last attempt's failure reaches the caller, so ChannelWorker reports ERROR
                if (i == 2)
                    throw e;
            }
            if (hasException)
                continue;
            else
                break;
        }
        return returnString;
    }

    /**
     * Method to Assemble the Sent Segments in Foreground
     *
     * @param destinationFileName - Assembled File name
     * @param segmentCount        - Number of Segments to assemble
     * @return Assembley Done Status - String
     */
    public String assembleFile(String destinationFileName, int segmentCount) {
        MultivaluedMap<String, String> quer = new MultivaluedMapImpl();
        quer.add("newFileName", destinationFileName);
        quer.add("segmentsCount", Integer.toString(segmentCount));
        return service.path("data").path("assembleSegments").path(dataRootSubFolder).path(destinationFileName).queryParams(quer).header("Authorization", authToken).accept(MediaType.TEXT_PLAIN).post(String.class).toString();
    }

    /**
     * Method to Assemble the Sent Segments in Background
     *
     * @param furtherDir          - Initial Upload to the Remote Server
     * @param destinationFileName - Assembled File name
     * @param segmentCount        - Number of Segments to assemble
     * @return Assembley Done Status - String
     */
    public String assembleFileOnBackGround(String furtherDir, String destinationFileName, int segmentCount) {
        MultivaluedMap<String, String> quer = new MultivaluedMapImpl();

        quer.add("furtherDir", submissionCount + File.separator + furtherDir);
        quer.add("newFileName", destinationFileName);
        quer.add("segmentsCount", Integer.toString(segmentCount));
        return service.path("data").path("assembleSegmentsBg").path(dataRootSubFolder).path(destinationFileName).queryParams(quer).header("Authorization", authToken).accept(MediaType.TEXT_PLAIN).post(String.class).toString();
    }

    /**
     * Query Method to get the Assembley Status from Background
     *
     * @param furtherDir          - Initial Upload to the Remote Server
     * @param destinationFileName - Assembled File name
     * @return Assembley Status - String
     */
    public String assembleFileOnBackGroundStatus(String furtherDir, String destinationFileName) {
        MultivaluedMap<String, String> quer = new MultivaluedMapImpl();

        quer.add("furtherDir", submissionCount + File.separator + furtherDir);
        return service.path("data").path("assembleSegmentsBgStatus").path(dataRootSubFolder).path(destinationFileName).queryParams(quer).header("Authorization", authToken).accept(MediaType.TEXT_PLAIN).post(String.class).toString();
    }

    /**
     * Method to Decompress the Uploaded File in Background
     *
     * @param compressedFileName - Uploaded Compressed File name
     * @param method - Decompression method
     * @return Decompress Done Status - String
     */
    public String decompressFileOnBackGround(String compressedFileName, String method) {
        MultivaluedMap<String, String> quer = new MultivaluedMapImpl();
        quer.add("method", method);
        return service.path("data").path("decompressFileBg").path(dataRootSubFolder).path(compressedFileName).queryParams(quer).header("Authorization", authToken).accept(MediaType.TEXT_PLAIN).post(String.class).toString();
    }

    /**
     * Query Method to get the Decompress Status from Background
     *
     * @param destinationFileName - Decompressed File name
     * @return Decompress Status - String
     */
    public String decompressFileOnBackGroundStatus(String destinationFileName) {
        return service.path("data").path("decompressFileBgStatus").path(dataRootSubFolder).path(destinationFileName).header("Authorization", authToken).accept(MediaType.TEXT_PLAIN).post(String.class).toString();
    }

    /**
     * To spawn off bam2sff in the background.
     *
     * @param furtherDir     - Initial Upload to Remote Server
     * @param bamFileName    - BAM File Name
     * @param sffFileName    - Output File Name
     * @return Status of the Process - String
     */
    public String bam2sffOnBackGround(String furtherDir, String bamFileName, String sffFileName) {
        MultivaluedMap<String, String> quer = new MultivaluedMapImpl();
        quer.add("bamFile", bamFileName);
        quer.add("sffFile", sffFileName);
        quer.add("subDir", dataRootSubFolder + File.separator + submissionCount + File.separator + furtherDir);
        return service.path("data").path("bam2sffBg").queryParams(quer).header("Authorization", authToken).accept(MediaType.TEXT_PLAIN).post(String.class).toString();
    }

    /**
     * Querying the conversion Status of bam2sff in the background
     *
     * @param furtherDir    - Initial Upload to Remote Server
     * @param bamFileName   - BAM File Name
     * @param sffFileName   - Output File Name
     * @return Status of the Process - String
     */
    public String bam2sffOnBackGroundStatus(String furtherDir, String bamFileName, String sffFileName) {
        MultivaluedMap<String, String> quer = new MultivaluedMapImpl();
        quer.add("bamFile", bamFileName);
        quer.add("sffFile", sffFileName);
        quer.add("subDir", dataRootSubFolder + File.separator + submissionCount + File.separator + furtherDir);
        return service.path("data").path("bam2sffBgStatus").queryParams(quer).header("Authorization", authToken).accept(MediaType.TEXT_PLAIN).post(String.class).toString();
    }

    public String importCSV(String csvFileName) {
        MultivaluedMap<String, String> q = new MultivaluedMapImpl();
        q.add("fileName", csvFileName);
        return service.path("data").path("import").queryParams(q).header("Authorization", authToken).accept(MediaType.TEXT_HTML).post(String.class).toString();
    }

    public String launchAnalysis(String workflowName, String sampleName) {
        MultivaluedMap<String, String> q2 = new MultivaluedMapImpl();
        q2.add("workflowName", workflowName);
        q2.add("specimenName", sampleName);
        return service.path("analysis").path("start").queryParams(q2).header("Authorization", authToken).accept(MediaType.TEXT_HTML).post(String.class).toString();
    }

    public String sendAnEmail(String to, String cc, String subject, String body) {
        MultivaluedMap<String, String> qmail = new MultivaluedMapImpl();
        qmail.add("to", to);
        qmail.add("cc", cc);
        qmail.add("subject", subject);
        qmail.add("body", body);
        return service.path("email").path("send").queryParams(qmail).header("Authorization", authToken).accept(MediaType.TEXT_HTML).post(String.class).toString();
    }

    public String startAnalysis(String setId) {
        MultivaluedMap<String, String> q = new MultivaluedMapImpl();
        q.add("setId", setId);
        // need to generate a unique container name
        q.add("containerName", "AutoLoad_" + UUID.randomUUID().toString());
        return service.path("data").path("startAnalysis").queryParams(q).header("Authorization", authToken).header("Version", version).accept(MediaType.TEXT_HTML).post(String.class).toString();
    }

    public String canStartAnalysis(String setId) {
        MultivaluedMap<String, String> q = new MultivaluedMapImpl();
        q.add("setId", setId);
        return service.path("data").path("canStartAnalysis").queryParams(q).header("Authorization", authToken).accept(MediaType.TEXT_HTML).post(String.class).toString();
    }

    public String importSample(String sampleName, String sampleMetaDataFilePaths, String readSetMetaDataFilePaths) {
        MultivaluedMap<String, String> q = new MultivaluedMapImpl();
        q.add("sampleName", sampleName);
        q.add("sampleMetaDataFilePaths", sampleMetaDataFilePaths);
        q.add("readSetMetaDataFilePaths", readSetMetaDataFilePaths);
        return service.path("data").path("importSample").queryParams(q).header("Authorization", authToken).accept(MediaType.TEXT_HTML).post(String.class).toString();
    }

    public String updateSampleStatus(String status, String sampleName) {
        MultivaluedMap<String, String> q = new MultivaluedMapImpl();
        q.add("status", status);
        q.add("sampleName", sampleName);
        return service.path("data").path("updateSampleStatus").queryParams(q).header("Authorization", authToken).accept(MediaType.TEXT_HTML).post(String.class).toString();
    }

    public String checkAvailableCredit(String chipType) {
        MultivaluedMap<String, String> q = new MultivaluedMapImpl();
        q.add("name", chipType);
        return service.path("data").path("getCreditBalanceWithAuth").queryParams(q).header("Authorization", authToken).accept(MediaType.TEXT_HTML).post(String.class).toString();
    }

    //	Getters and Setters

    public void setProtocol(String p) {
        protocol = p;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setServerURL(String s) {
        serverURL = s;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setAuthToken(String s) {
        authToken = s;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setDataRootSubFolder(String s) {
        dataRootSubFolder = s;
    }

    public String getDataRootSubFolder() {
        return dataRootSubFolder;
    }

    public void setVersionVar(String s) {
        version = s;
    }

    public String getVersionVar() {
        return version;
    }

    public void setSubmissionCount(String s) {
        submissionCount = s;
    }

    public String getSubmissionCount() {
        return submissionCount;
    }

}
