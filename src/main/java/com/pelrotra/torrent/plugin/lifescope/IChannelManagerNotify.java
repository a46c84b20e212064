package com.pelrotra.torrent.plugin.lifescope;

/**
 * Callback for when a run ends, carrying its final status code.
 */
public interface IChannelManagerNotify {
    public void notifyEndOfRun(String runId, ChannelManager.statusCodes status);
}
