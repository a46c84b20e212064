package com.pelrotra.torrent.plugin.lifescope;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 *
 * ChannelManager is controlling the load; putData() and putDataFromFile() return 1 (buffer full) when
 * $numberOfParallelStreams (default 5) + 2 or more items are pending or being uploaded.
 *
 * It launches upload processes and manages uploads in parallel (if number of file streams > 1).
 *
 * When an upload process finishes (successfully or not), it notifies ChannelManager by calling
 * notifyEndOfRun and the manager performs post-processing: on success the item is closed, on error
 * the item is resubmitted while retries remain (decrementing the retries counter) or set to closed
 * status once no retries are left.
 *
 * "activeData" maps a key (furtherDir + separator + file name) to the data to be transmitted.
 * Uses "status" HashMap to handle internal status messages (note : two separate hashmaps)
 *
 * When an upload thread notifies manager of an error status, then manager attempts upload 3 more times,
 * tracked in "retries".
 *
 * It also relies on a "workers" HashMap for managing the ChannelWorker threads that actually upload the data.
 *
 *
 */
public class ChannelManager implements Runnable, IChannelManagerNotify{
    /**
     * Data waiting for or under upload, keyed by furtherDir + separator + file name. Its size is
     * the buffer usage checked against numberOfParallelStreams + 2.
     */
    private HashMap<String,Object> activeData = new HashMap<String,Object>();
    /**
     * Per key, a small map whose "statusCode" entry holds a statusCodes value. Entries are never
     * removed, so a key stays visible as CLOSED after its data is dropped.
     */
    private HashMap<String,Object> status = new HashMap<String,Object>();
    private HashMap<String,Object> workers = new HashMap<String,Object>();
    /**
     * Remaining retries per key. A key gets an entry only after its first ERROR, and loses it
     * when it is closed.
     */
    private HashMap<String,Integer> retries = new HashMap<String,Integer>();
    private int numberOfParallelStreams = 5;
    /**
     * 256 MiB (256 * 1024 * 1024). Each putDataFromFile call allocates a buffer of this size.
     */
    private int fileSegmentSize = 268435456;
    
    private static ChannelManager cm = null;
    private static Thread cmThread = null;

    private volatile boolean mainStop = false;
    private volatile boolean noMoreWork = false;
    private Object activeDataLock = new Object();
    private Object statusLock = new Object();
    private Object workersLock = new Object();
    
    public static enum statusCodes { READY, INPROGRESS, COMPLETE, ERROR, CLOSED };
    private int numOfRetries= 3;
    private static Logger logger = Logger.getLogger(ChannelManager.class); 

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static ChannelManager getInstance() {
        if (cm == null){
            cm = new ChannelManager();
        }
        return cm;
    }
    /**
     * Each call starts a new loop thread. mainStop is cleared first so an earlier stop() does not
     * end the new loop at once.
     */
    public void start() {
        cmThread = new Thread(this, "ChannelManager");
        mainStop = false;
        cmThread.start();
        logger.info("ChannelManager : started");
    }
    
    
    /**
     * The loop reads this flag once per pass, so it exits only after the current pass and its 2 s
     * sleep.
     */
    public void stop() {
        mainStop = true;
    }

    public void run() {
       
        while (!mainStop) {
            try {
                // Locks nest here as activeData, then status, then workers. The key set is walked
                // under activeDataLock so putData cannot change it during iteration.
                synchronized(activeDataLock) {
                    if (activeData.size() > 0 ) {
                        Set data = activeData.keySet();
                        Iterator itr = data.iterator();
                        String key = "";

                        while( itr.hasNext()) {
                            key = (String)itr.next();
                            synchronized (statusLock){
                                // putData adds the status entry after releasing activeDataLock, so
                                // a key can appear here before its status does. It is then skipped
                                // until a later pass.
                                if (status.containsKey(key)){
                                    HashMap<String,Object> entry = (HashMap<String,Object>)status.get(key);
                                    statusCodes code = (statusCodes)entry.get("statusCode");
                                    if (code == statusCodes.READY) {
                                        synchronized (workersLock) {
                                            // At most numberOfParallelStreams uploads run at once.
                                            // Other READY keys wait for a later pass.
                                            if (workers.size() < getNumberOfParallelStreams()) {
                                                // key is furtherDir + separator + destination file name
                                                String[] keys = key.split(Pattern.quote(File.separator));
                                                // The key must contain exactly one separator:
                                                // "run1/seg_0" gives furtherDir "run1" and file name
                                                // "seg_0". With no separator, keys[1] throws
                                                // ArrayIndexOutOfBoundsException.
                                                String furtherDir = keys[0];
                                                String dstFileName = keys[1];

                                                // Marked INPROGRESS before the worker starts, so
                                                // later passes do not launch a second worker for the
                                                // same key.
                                                entry.put("statusCode", statusCodes.INPROGRESS);
                                                ChannelWorker worker = new ChannelWorker();
                                                // The worker receives the array stored in activeData
                                                // itself. That array must not change while the
                                                // upload runs.
                                                worker.setData((byte[])activeData.get(key));
                                                worker.setFurtherDir(furtherDir);
                                                worker.setDstFileName(dstFileName);
                                                worker.setManager(this);
                                                worker.start();
                                                workers.put(key, worker);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Set to true to log memory figures and the contents of all three maps on every
                // pass.
                boolean debugMaps =false;
                if (debugMaps){
                    logger.info("==========================================");
                    logger.info("ChannelManager : total memory : "+java.lang.Runtime.getRuntime().totalMemory());
                    logger.info("ChannelManager : max memory : "+java.lang.Runtime.getRuntime().maxMemory());
                    logger.info("ChannelManager : free memory : "+java.lang.Runtime.getRuntime().freeMemory());
                    
                    synchronized(activeDataLock) {
                        Set data = activeData.keySet();
                        Iterator itr = data.iterator();
                        String key = "";
                        while( itr.hasNext()){
                            key = (String)itr.next();
                            logger.info("active data : "+key);
                        }
                    }
                    synchronized(statusLock){
                        Set data = status.keySet();
                        Iterator itr = data.iterator();
                        String key = "";
                        while( itr.hasNext()){
                            key = (String)itr.next();
                            HashMap entry = (HashMap) status.get(key);
                            statusCodes code = (statusCodes)entry.get("statusCode");
                            logger.info("status "+key+" "+code);
                        }

                    }
                    synchronized(workersLock){
                        Set data = workers.keySet();
                        Iterator itr = data.iterator();
                        String key = "";
                        while(itr.hasNext()){
                            key = (String)itr.next();
                            logger.info("workers : " +key);
                
                        }
                    }
                    logger.info("==========================================");
                }
                
                // post-process finished uploads: close completed ones, requeue or close failed ones
                synchronized(statusLock) {
                    Set data = status.keySet();
                    Iterator itr = data.iterator();
                    String key = "";
                    while( itr.hasNext()){
                        key = (String)itr.next();
                        if (status.containsKey(key)) {
                            HashMap<String, Object> entry = (HashMap<String, Object>)status.get(key);
                      
                            statusCodes code = (statusCodes)entry.get("statusCode");
                            if (code == statusCodes.COMPLETE) {
                                synchronized(workersLock) {
                                    ChannelWorker worker = (ChannelWorker) workers.get(key);
                                    // A status is COMPLETE only after the worker's notifyEndOfRun
                                    // has returned. The thread is therefore finishing and does not
                                    // need statusLock, so this wait cannot stall on it.
                                    worker.waitForThisToDie();
                                    worker = null;
                                    workers.put(key, null);
                                    workers.remove(key);
                                    entry.put("statusCode", statusCodes.CLOSED);
                                    status.put(key, entry);
                                    retries.remove(key);
                                }
                                synchronized(activeDataLock) {
                                    activeData.put (key, null);
                                    activeData.remove(key);
                                }
                            } else {
                                if (code == statusCodes.ERROR) {

                                    // see if we need to requeue
                                    if (!retries.containsKey(key)) {
                                        synchronized(workersLock) {
                                            ChannelWorker worker = (ChannelWorker) workers.get(key);
                                            worker.waitForThisToDie();
                                            worker = null;
                                            workers.put(key, null);
                                            workers.remove(key);
                                            // Requeued with the data still in activeData, so the
                                            // next pass starts a new worker for it.
                                            entry.put ("statusCode", statusCodes.READY);
                                            status.put(key, entry);
                                            retries.put(key, numOfRetries - 1);
                                        }
                                    } else {
                                        if (retries.get(key) > 0) {
                                            synchronized(workersLock) {
                                                ChannelWorker worker = (ChannelWorker) workers.get(key);
                                                worker.waitForThisToDie();
                                                workers.put(key, null);
                                                workers.remove(key);
                                                worker = null;
                                                entry.put ("statusCode", statusCodes.READY);
                                                status.put(key, entry);
                                                retries.put(key, retries.get(key) - 1);
                                            }
                                        } else {
                                            synchronized(workersLock) {
                                                ChannelWorker worker = (ChannelWorker) workers.get(key);
                                                worker.waitForThisToDie();
                                                workers.put(key, null);
                                                workers.remove(key);
                                                worker = null;
                                                // CLOSED is the final state both for success and for
                                                // exhausted retries. Only the log line below tells
                                                // them apart.
                                                entry.put ("statusCode", statusCodes.CLOSED);
                                                status.put(key, entry);
                                                retries.remove(key);
                                            }
                                            synchronized(activeDataLock) {
                                                activeData.put (key, null);
                                                activeData.remove(key);
                                                // Asks for a collection so the released segment
                                                // buffer, up to fileSegmentSize bytes, can be
                                                // reclaimed.
                                                System.gc();
                                                System.runFinalization();
                                                System.gc();
                                            }
                                            logger.info("ChannelManager discovered error for "+key);
                                        }
                                    } 
                                } else {
                                    if (code == statusCodes.CLOSED) {
                                    }
                                }
                            }
                        }
                    }
                
                }
                // After the producer has called setNoMoreWork(true), the loop ends once nothing is
                // queued or uploading.
                if (noMoreWork ){
                    synchronized(activeDataLock){
                        synchronized(workersLock){
                            if (activeData.size() == 0 && workers.size() == 0){
                                mainStop = true;
                            }
                        }
                    }
                }
                // Polling period. New uploads start, and finished ones are post-processed, at most
                // once per 2 s.
                Thread.sleep(2000);
            } catch (InterruptedException ex){
                logger.info("Channel Manager Interrupted : Not processing any more uploads");
            }
        }
        logger.info("ChannelManager : finished");
            
    }
    /**
     * Called from worker threads. It only records the code; the run loop does the cleanup,
     * requeueing and closing on its next pass.
     */
    public void notifyEndOfRun(String key, statusCodes statusCode) {
        // just record the reported status
        synchronized(statusLock){
            if (status.containsKey(key)) {
                HashMap entry = (HashMap)status.get(key);
                entry.put("statusCode", statusCode);
                status.put(key, entry);
            } else {
                logger.info("ERROR : Notification received from an unknown file upload thread : \""+key+"\", code = "+statusCode+" Ignored ...");
            }
        }
    }
    
    /**
     * 
     * @param key : will attempt to put to both activeData and status.
     * @param data : data to be uploaded
     * @return 0 if stored, 1 if the buffer is full, 2 if the key is already present
     */
    public int putData(String key, byte[] data){
        // put will fail and return 1 if the buffer is full. Otherwise put to both upload queue and status
        // data structures, using key as the unique identifier; return 2 if the key is already queued
        // It has a buffer of numberOfParallelStreams + 2 elements maximum
        synchronized(activeDataLock){
            // Duplicates are checked against activeData only. A key whose upload has already
            // closed can be queued again, and its status entry is replaced with a new READY one.
            if (activeData.containsKey(key)){
                return 2;
            }
            // Capacity is numberOfParallelStreams + 2, so 7 items with the default of 5.
            if (activeData.size() >= (getNumberOfParallelStreams()+2)) {
                return 1;
            }
           activeData.put(key,data);
        }
        synchronized(statusLock){
            HashMap<String,Object> entry = new HashMap<String,Object>();
            entry.put("statusCode", statusCodes.READY);
            status.put (key, entry);
        }
        return 0;
    }
    /**
     * 
     * @param key
     * @param data
     * @param wait : whether to block and try again (true) or return immediately (false)
     * @return 
     */
    public int putData(String key, byte[] data, boolean wait){
        int returnValue = 0;
        if (wait){
            // With wait set this never returns 1. It retries every 2 s, ignores interrupts, and
            // returns only 0 or 2.
            while (true){
                // at this point we should wait until either we stored the data ( 0 ) or have problems with same key (2)
                // block on buffer overflow and wait till we can store items
                returnValue = putData (key, data);
                if (returnValue != 1 ){
                    return returnValue;
                }
                // pause for 2000 msecs if buffer overflow
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // ignored, retry
                }
            }
        } else {
            return putData(key, data);
        }
    }
    
    /**
     * Reads at most one segment per call, so callers pass a new key for each segment. Returns 3
     * when the stream yields no bytes at end of stream; a read failure is thrown.
     */
    public int putDataFromFile(String furtherDir, String key, FileInputStream fis, boolean wait){
        key = furtherDir+File.separator+key;
        boolean tryAgain = false;
        while (true) {
            if (tryAgain) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    logger.info("ChannelManager::putDataFromFile() interrupted   key="+furtherDir+File.separator+key);
                }
                tryAgain =false;
            }
            synchronized(activeDataLock){
                if (activeData.containsKey(key)){
                    return 2;
                }
                if (activeData.size() >= (getNumberOfParallelStreams()+2)) {
                    if (wait) {
                        // The sleep at the top of the loop runs after this block is left, so
                        // activeDataLock is not held while waiting and the run loop can drain the
                        // buffer.
                        tryAgain = true;
                        continue;
                    } else {
                        return 1;
                    }
                }
                
                    byte[] buffer = new byte[fileSegmentSize];
                    int length = 0;
                    try {
                        // A read may return fewer bytes than asked even before end of stream. The
                        // segment is then shorter, and the next call continues from that point.
                        length = fis.read(buffer,0,fileSegmentSize);
                    } catch (Exception ex) {
                        logger.info("ChannelManager::putDataFromFile() found 0 bytes while reading segment "+furtherDir+File.separator+key);
                        throw new IllegalStateException(ex);
                    }
                    if  (length <= 0 ){
                        return 3;
                    } 
                    // The worker uploads the whole array, so a short read is trimmed. For example,
                    // a read of 100 bytes into a 256 MiB buffer stores a 100-byte copy.
                    if (length< fileSegmentSize){
                        byte[] bytesToSend = Arrays.copyOf(buffer,length);
                        activeData.put (key, bytesToSend);
                    } else {
                        activeData.put (key, buffer);
                    }
                    
                
            }
            synchronized(statusLock){
                HashMap<String,Object> entry = new HashMap<String,Object>();
                entry.put("statusCode", statusCodes.READY);
                status.put (key, entry);
            }
            return 0;
        }
    }

    private int removeData(String key){
        synchronized(activeDataLock){
            if (!activeData.containsKey(key)){
                return 1;
            }
            activeData.put (key, null);
            activeData.remove(key);
            return 0;
        }
    }
    /**
     *  used for blocking behaviour, when other thread(s) should wait for this one to finish
     */
    public void waitForThisToDie(){
        // Precondition: start() has run, otherwise cmThread is null. A terminating Thread calls
        // notifyAll on itself, which releases this wait.
        synchronized(cmThread){
            if (cmThread.isAlive()){
                try {
                    cmThread.wait();
                } catch (InterruptedException e) {
                    logger.info("ChannelManager.waitForThisToDie() interrupted"+e.getMessage());
                }
            }
        }
    }
    
    /**
     * Returns the live entry map, not a copy. Its statusCode changes as the upload moves through
     * its states.
     */
    public HashMap<String, Object> getStatus(String key){
        synchronized (statusLock){
            if (status.containsKey(key)){
                return (HashMap<String, Object>)status.get(key);
            } else {
                return null;
            }
        }
    }
    /**
     * Count of items queued or uploading, to compare with the numberOfParallelStreams + 2
     * capacity.
     */
    public int getChannelUsage(){
        synchronized(activeDataLock){
            return activeData.size();
        }
    }
    
    public void setNoMoreWork(boolean noMoreWork){
        this.noMoreWork = noMoreWork;
    }
    
    /**
     * Sets both the number of concurrent uploads and the buffer capacity (value + 2).
     */
    public void setNumberOfParallelStreams(int numberOfParallelStreams){
        this.numberOfParallelStreams = numberOfParallelStreams;
    }
    public int getNumberOfParallelStreams(){
        return this.numberOfParallelStreams;
    }
    
    public void setFileSegmentSize(int fileSegmentSize){
        this.fileSegmentSize = fileSegmentSize;
    }
    public int getFileSegmentSize(){
        return fileSegmentSize;
    }
}
