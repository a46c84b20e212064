package com.pelrotra.torrent.plugin.lifescope;

/**
 * Callback for when an upload of the data under key ends, carrying its final status code.
 */
public interface IChannelManagerNotify {
    public void notifyEndOfRun(String key, ChannelManager.statusCodes status);
}
