/*
 * Static helpers for the plugin. progressReport writes progress, status and description entries
 * into the map shared with Launcher and rewrites the progress JSON. compress runs tar as an
 * external process and turns the outcome into a numeric code. The plugin directory and compression
 * timeout are kept here as static settings.
 */
package com.pelrotra.torrent.plugin.lifescope;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ClientUtils {
    private static Logger logger = Logger.getLogger(ClientUtils.class);

    private static String pluginDir = "";
    private static int compressionTimeOut = 10;
    
    /**
     * Refers to the same map object that Launcher.progressHash pointed to when this class was
     * initialized.
     */
    private static HashMap<String, Object> progressHash = Launcher.progressHash;
    /**
     * Channel 0 writes the unsuffixed keys; for example, ch = 2 writes "progress2", "status2" and
     * "description2". Each call rewrites the JSON.
     */
    public static void progressReport(int ch, int per, String status, String desc){
        if (ch != 0 ) {
            progressHash.put("progress"+ch, per);
            progressHash.put("status"+ch, status);
            progressHash.put("description"+ch, desc);
        } else {
            progressHash.put("progress", per);
            progressHash.put("status", status);
            progressHash.put("description", desc);
        }
        Launcher.writeProgressJson();
    }
    private static Logger launch_logger = Logger.getLogger(Launcher.class);
    
    public static int compress(String srcFullPath, String destFullPath, String method)throws Exception{
        String cmd="";
        // Only "TARGZ" builds a command; any other method leaves cmd empty.
        if (method.equals("TARGZ")){
            cmd = "tar -czf "+destFullPath+" "+srcFullPath+"\n";
        }
        logger.info("executing "+cmd);
        try {
            // exec(String) splits the command on whitespace, so a path containing spaces becomes
            // several arguments, and the trailing newline is dropped.
            Process process = Runtime.getRuntime().exec(cmd);
            try {
                // waitFor blocks with no time limit until tar exits; a nonzero exit status returns
                // 3.
                if (process.waitFor() != 0) {
                    logger.info("ERROR compressing file \""+cmd+"\" : tar exit value "+process.exitValue());
                    return 3;
                }
            } catch (InterruptedException ex) {
                logger.info("TIMEOUT compressing file \""+cmd+"\"");
                logger.info(ex.getMessage());
                return 1;
            }
        } catch (IOException e){
            logger.info("ERROR compressing file \""+cmd+"\"");
            logger.info(e.getMessage());
            return 2;
        }
        // 0 means tar ran to the end and succeeded; 1 means interrupted while waiting, 2 means the
        // process could not start, 3 means tar failed.
        return 0;
    }

  public static void setPluginDir(String dir){
      pluginDir = dir;
  }
  public static String getPluginDir(){
      return pluginDir;
  }

  public static void setCompressionTimeOut(int timeOut){
      compressionTimeOut = timeOut;
  }
  public static int getCompressionTimeOut(){
      return compressionTimeOut;
  }
}
