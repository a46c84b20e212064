package com.pelrotra.torrent.plugin.lifescope;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Uploads one file to furtherDir on the remote side. Non-bam files over 10 MB are compressed
 * first, and files larger than segmentSize are sent as numbered segments. It waits for every
 * submitted piece to report CLOSED, then asks the WS service to assemble, decompress or convert,
 * reporting progress along the way.
 */
public class FileUploader implements Runnable {
	private String furtherDir		= ""; // directory as on LifescopeDatamountPoint. lifescopeDatamountpoint/furtherDir is the destination directory 
	private String destinationFileName= ""; //filename as on TS
	private String sourceFile = ""; // full-path filename as on LifescopeDatamountPoint
	/**
	 * 256 * 1024 * 1024 bytes. Because this is an int, the value can never exceed about 2 GB.
	 */
	private int segmentSize = 268435456; // 256 MB
	private int fileCountID = 0;
	/**
	 * Read once from Launcher.barcount when the object is built. Set it before start() to change
	 * this uploader's slot range.
	 */
	private int filesOpenCountMax = Launcher.barcount;
	
	private HashMap<String,String> segmentStatus = new HashMap<String,String>();
	/**
	 * Shared by every uploader. Keys are boxed slot ids 1..filesOpenCountMax, and each value is
	 * the path holding that slot. Guard every access with fileTrackLock.
	 */
	private static HashMap<Object,String> fileTrackID = new HashMap<Object,String>();
	private static Object fileTrackLock = new Object();

	private ChannelManager cm = ChannelManager.getInstance();
	private Thread t = null;
	private static String pluginDir = "";
	/**
	 * Static, so setResultsDir on any instance changes the compression target for all uploaders.
	 */
	private static String resultsDir = "";
	private static Logger logger = Logger.getLogger(FileUploader.class);

	public void start(){
		t  = new Thread(this,"FileUploader - " + destinationFileName); //TS
		t.start();
	}
	public void run() {

		WSStubConnections wsconn = WSStubConnections.getInstance();
		int fileSizeThresholdToEnableCompression = 10485760; // 10 MB
		File srcFile = new File(sourceFile);
		boolean compressed = false;
		String compressionMethod = "TARGZ"; // set to NONE for bam files
		String compressedDestinationName = "";
		String compressedLocalFileFullPath = resultsDir + File.separator + destinationFileName; // as on TS
		String intermediateDestinationNameToSend = ""; // Segments (if any) for the intermediateDestinationNameToSend will need to be created. The final destinationFileName (either decompressed back or bam2sff-ed will assemble these and create its own segments.

		if(sourceFile.endsWith(".bam")) { // do not compress bam files
			compressionMethod = "NONE";
		}else{ // compress the file
			compressionMethod = "TARGZ";
			compressedLocalFileFullPath = compressedLocalFileFullPath + ".tar.gz";
			compressedDestinationName = destinationFileName + ".tar.gz";
		}


		// Checked before compressing, so an empty file is never compressed or uploaded.
		if(srcFile.length() == 0){
			logger.info("WARNING   unable to upload file as source file has zero bytes : " + srcFile.getAbsolutePath());
			return;
		}
		
		File srcFileToSend ;
		// A non-bam file of 10 MB or less is sent uncompressed under its own name.
		if(srcFile.length() > fileSizeThresholdToEnableCompression && ( ! compressionMethod.equals("NONE"))) {
			logger.info("compressing " + srcFile.getName() + " to " + compressedLocalFileFullPath);
			try{
				if(ClientUtils.compress(sourceFile,compressedLocalFileFullPath,compressionMethod) != 0){
					logger.info("ERROR in compressing file " + sourceFile);
					return;
				}
			}catch(Exception e) {
				logger.info("ERROR in compressing file " + sourceFile + e.getMessage());
				return;
			}
			try {
				Thread.sleep(1000); //ms
			}catch(InterruptedException ie) {
				logger.info("FileUploader interrupted after compression of " + sourceFile + ie.getMessage());
			}
			logger.info("compressed " + srcFile.getName());
			
			srcFileToSend = new File(compressedLocalFileFullPath);
			intermediateDestinationNameToSend = compressedDestinationName;
			
			compressed = true;
		}else{
			srcFileToSend = new File(sourceFile);
			intermediateDestinationNameToSend = destinationFileName;
		}
		
		int seg = 1; // segment count starts from 1
		try{
			if(!srcFileToSend.exists()){	
				logger.info("WARNING   unable to upload file as source file does not exist : " + srcFileToSend.getAbsolutePath());
				return;
			}
			if(srcFileToSend.length() == 0){
				logger.info("WARNING   unable to upload file as source file has zero bytes : " + srcFileToSend.getAbsolutePath());
				return;
			}
			// Polls every 2 s until fewer than filesOpenCountMax slots are taken, then claims the
			// lowest free id. Keys are boxed from int here and in removeFileID, so they match.
			while(true){
				synchronized(fileTrackLock){
					if(fileTrackID.size() >= filesOpenCountMax){
						;// all slots taken, wait below
					}else{
						// set the ID
						for(int i=1;i<=filesOpenCountMax;i++){
							if( ! fileTrackID.containsKey(i)){
								fileTrackID.put(i, srcFileToSend.getAbsolutePath());
								fileCountID = i;
								break;
							}
						}
						break;
					}
				}
				try {
					Thread.sleep(2000); //ms
				}catch(InterruptedException ie) {
					logger.info("FileUploader interrupted while waiting for free file open slot "+ srcFileToSend.getAbsolutePath());
				}
			}
			ClientUtils.progressReport(fileCountID, 0, "In Progress", srcFileToSend.getAbsolutePath()); 

			FileInputStream fis = new FileInputStream(srcFileToSend );
			
			// Segments are named name.1, name.2 and so on. Status code 3 means no data was left,
			// and seg is decremented to the count actually sent. For example, a 600 MB file with
			// 256 MB segments sends .1, .2 and .3, the fourth call returns 3, and seg ends at 3.
			if(srcFileToSend.length() > segmentSize){
				while(true){
					String dstFileSegmentName = intermediateDestinationNameToSend + "." + Integer.toString(seg);
					int putResult = cm.putDataFromFile(furtherDir, dstFileSegmentName, fis, true); // as on LS server
					if(putResult == 3 )
						{seg--; break;} // no further segment submitted
					segmentStatus.put( furtherDir + File.separator + dstFileSegmentName,"SUBMITTED");
					// The long cast keeps the product from overflowing, since 9 * 268435456
					// already exceeds Integer.MAX_VALUE. For example, seg 3 of a 600 MB file gives
					// 2*256*90/600 = 76.
					int prog = (int) ((seg-1) * (long) segmentSize * 90 / srcFileToSend.length()); //from 0 to 90% // percentage progress of uploading data to the channel
					ClientUtils.progressReport(fileCountID, prog, "In Progress", srcFileToSend.getAbsolutePath());
					seg++;
				}
			}else{
				// do not break the file into segments
				cm.putDataFromFile(furtherDir, intermediateDestinationNameToSend, fis, true); // as on LS server
				segmentStatus.put(furtherDir  + File.separator + intermediateDestinationNameToSend,"SUBMITTED");
				ClientUtils.progressReport(fileCountID, 50, "In Progress", srcFileToSend.getAbsolutePath());
			}
			fis.close();
		}catch(Exception ex){
			logger.info("ERROR reading : " + srcFileToSend.getAbsolutePath());
			endWithError(srcFileToSend, compressed);
			logger.info(ex.getMessage());
			return;
		}
		ClientUtils.progressReport(fileCountID, 92, "In Progress", srcFileToSend.getAbsolutePath());
		// wait for dataLink messages for all segs to be closed
		while(segmentStatus.size() > 0 ){
			ArrayList<String> finishedSegments = new ArrayList<String>();
			for(String k: segmentStatus.keySet()){
				ChannelManager.statusCodes c = (ChannelManager.statusCodes) cm.getStatus(k).get("statusCode") ;
				if(c == ChannelManager.statusCodes.CLOSED )
					{finishedSegments.add(k);}
			}
			for(String k: finishedSegments){
				segmentStatus.remove(k);
			}
			try {
				Thread.sleep(1000); //ms
			}catch(InterruptedException ie) {
				logger.info("FileUploader interrupted while waiting for all segments to be transferred "+ srcFileToSend.getAbsolutePath());
			}
		}

		ClientUtils.progressReport(fileCountID, 92, "In Progress", srcFileToSend.getAbsolutePath());

		//then tell WS server service to assemble the file
		if(seg > 1) { // file has been segmented
			String assembledDstFileName = wsconn.assembleFileOnBackGround(furtherDir, intermediateDestinationNameToSend,seg);
			while(true) {
				try {
					Thread.sleep(2000); //ms
				}catch(InterruptedException ie) {
					logger.info("FileUploader interrupted while waiting for destination file to be assembled "+ assembledDstFileName);
				}
				String status =  wsconn.assembleFileOnBackGroundStatus(furtherDir, intermediateDestinationNameToSend);
				// COMPLETE ends polling and ERROR ends the upload. Any other status keeps polling every 2 s.
				if(status.equals("COMPLETE")){
					break; // file assembly complete
				}else if(status.equals("ERROR")){
					//assembly has failed
					logger.info("   ERROR assembling : " + assembledDstFileName);
					endWithError(srcFileToSend, compressed);
					return;
				}else{
					continue;
				}
			}
			logger.info("   assembled : " + assembledDstFileName);
		}
		ClientUtils.progressReport(fileCountID, 95, "In Progress", srcFileToSend.getAbsolutePath());
		if(compressed){
			// now tell WS to decompress this file
			ClientUtils.progressReport(fileCountID, 97, "In Progress", srcFileToSend.getAbsolutePath());
			// Passed the local compressed file's name, which matches the name it was sent under.
			wsconn.decompressFileOnBackGround(srcFileToSend.getName(),compressionMethod);
			while(true) {
			try {
				Thread.sleep(2000); //ms
			}catch(InterruptedException ie) {
				logger.info("FileUploader interrupted while waiting for destination file to be decompressed "+ destinationFileName);
			}			
				String status =  wsconn.decompressFileOnBackGroundStatus(destinationFileName);
				if(status.equals("COMPLETE")){
					break; // file decompression complete
				}else if(status.equals("ERROR")){
					//decompression has failed
					logger.info("   ERROR decompressing : " + destinationFileName );
					endWithError(srcFileToSend, compressed);
					return;
				}else{
					continue;
				}			
			}
			logger.info("   decompressed : " + destinationFileName );
			
			// delete the local compressed file
			srcFileToSend.delete();
		}
		// check if file extension is BAM
		if(destinationFileName.endsWith(".bam")){
			// convert bam2sff on the WS
			logger.info("FileUploader : converting bamtosff : started");
			ClientUtils.progressReport(fileCountID, 98, "In Progress", srcFileToSend.getAbsolutePath());
			// Replaces every ".bam" in the name, not only the extension.
			String sffFileName = destinationFileName.replace(".bam", ".sff");
			wsconn.bam2sffOnBackGround(furtherDir, destinationFileName, sffFileName   );
			while(true) {
				try {
					Thread.sleep(2000); //ms
				}catch(InterruptedException ie) {
					logger.info("FileUploader interrupted while waiting converting bam to sff "+ destinationFileName);
				}
				String status =  wsconn.bam2sffOnBackGroundStatus(furtherDir, destinationFileName, sffFileName);
				if(status.equals("COMPLETE")){
					logger.info("   bam file converted to sff : " + destinationFileName );
					break; // conversion complete
				}else if(status.equals("ERROR")){
					//conversion has failed
					logger.info("   ERROR converting bam to sff : " + destinationFileName );
					endWithError(srcFileToSend, compressed);
					return;
				}else{
					continue;
				}			
			}
			
			ClientUtils.progressReport(fileCountID, 100, "Completed", srcFileToSend.getAbsolutePath());
			//update status for transfer completed
			removeFileID(fileCountID);
			
			return;
			
		}
		ClientUtils.progressReport(fileCountID, 100, "Completed", srcFileToSend.getAbsolutePath());
		//update status for transfer completed
		removeFileID(fileCountID);
		
		return;
	}	
	

	/**
	 * Ends a failed upload: deletes the local archive if one was made, reports Error and frees the slot.
	 */
	private void endWithError(File srcFileToSend, boolean compressed){
		if(compressed) srcFileToSend.delete();
		ClientUtils.progressReport(fileCountID, 100, "Error", srcFileToSend.getAbsolutePath());
		removeFileID(fileCountID);
	}

	private static void removeFileID(int fileCountID){
		synchronized(fileTrackLock){
			fileTrackID.remove(fileCountID);
		}
	}

	/**
	 * Relies on the JVM notifying the Thread's monitor when it ends. isAlive is checked under that
	 * monitor, so the notify cannot be missed. start() must have been called first, or t is null.
	 */
	public void waitForThisToDie(){
		synchronized(t){
			if(t.isAlive()){
				try {
					t.wait();
				}catch(InterruptedException ie) {
					logger.info("FileUploader.waitForThisToDie() interrupted" + ie.getMessage());
				}
			}
		}
	}
	
	public void setSourceFile(String s){
		sourceFile = s;
	}
	public String getSourceFile(){
		return sourceFile;
	}
	
	/**
	 * Only decides whether the file is split and how progress is computed. putDataFromFile is not
	 * given this value.
	 */
	public void setSegmentSize(int n){
		segmentSize = n;
	}
	public int getSegmentSize(){
		return segmentSize;
	}

	public String getFurtherDir() {
		return furtherDir;
	}

	public void setFurtherDir(String furtherDir) {
		this.furtherDir = furtherDir;
	}
	
	public void setDestinationFileName(String destinationFileName) {
		this.destinationFileName = destinationFileName;
	}

	public String getDestinationFileName() {
		return destinationFileName;
	}
	public void setChannelManager(ChannelManager cm) {
		this.cm = cm;
	}
	
	public ChannelManager getChannelManager() {
		return cm;
	}

	public void setResultsDir(String dir) {
		resultsDir = dir;
	}

	public String getResultsDir() {
		return resultsDir;
	}

	public void setFilesOpenCountMax(int filesOpenCountMax) {
		this.filesOpenCountMax = filesOpenCountMax;
	}

	public int getFilesOpenCountMax() {
		return filesOpenCountMax;
	}
}
