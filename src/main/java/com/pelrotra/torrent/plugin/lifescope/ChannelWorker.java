/*
 * Uploads one byte array on its own thread through WSStubConnections.uploadAFileSegment, then
 * reports COMPLETE or ERROR to the notify target under the key furtherDir + separator +
 * dstFileName. The setters must be called before start(), since run() reads the fields on the new
 * thread. waitForThisToDie() blocks the caller until that thread has ended.
 */
package com.pelrotra.torrent.plugin.lifescope;

import java.io.File;

import org.apache.log4j.Logger;

public class ChannelWorker implements Runnable {
    private byte[] data = null;
    private Thread thread = null;
    private String dstFileName = "";
    private IChannelManagerNotify myManager = null;
    private String furtherDir;
    private Logger logger = Logger.getLogger(ChannelWorker.class);
    
    public void run(){
        logger.info("uploading "+dstFileName);
        WSStubConnections wsconn = WSStubConnections.getInstance();
        try {
            // The returned name is only logged; the key sent back is rebuilt from furtherDir and
            // dstFileName, so the manager can match it to its own entry.
            String actualDestinationFileName = wsconn.uploadAFileSegment(furtherDir,dstFileName,data);
                
            // call back with success message, actual filename
            logger.info("uploaded to "+actualDestinationFileName);
            // With no manager set, the outcome is only logged.
            if (myManager != null) {
                myManager.notifyEndOfRun(furtherDir+File.separator+dstFileName,ChannelManager.statusCodes.COMPLETE);
            }
            
        } catch (Exception e){
            // Any exception from the upload is turned into an ERROR report, and the manager
            // decides whether to retry.
            logger.info(e);
            
            // callback with error
            if (myManager != null) {
                myManager.notifyEndOfRun(furtherDir+File.separator+dstFileName,ChannelManager.statusCodes.ERROR);
            }
        }
    }
    
    public void start() {
        thread = new Thread(this,"Channel Worker - Uploader");
        thread.start();
    }
    
    /**
     * thread is null until start() runs, so start() must come first. A terminating Thread calls
     * notifyAll on itself, which wakes this wait; checking isAlive under the same monitor keeps
     * the wait from starting after that notify. If interrupted, it returns while the thread may
     * still be alive.
     */
    public void waitForThisToDie(){
        synchronized(thread){
            if (thread.isAlive()){
                try {
                    thread.wait();
                } catch (InterruptedException e) {
                    logger.info("ChannelWorker.waitForThisToDie() interrupted", e);
                }
            }
        }
    }
    
    
    public void setFurtherDir(String furtherDir){
        this.furtherDir = furtherDir;
    }
    public void setData(byte[] data){
        this.data = data;
    }
    
    public void setManager(IChannelManagerNotify manager){
        this.myManager = manager;
    }
    public void setDstFileName(String dstFileName){
        this.dstFileName = dstFileName;
    }
}
