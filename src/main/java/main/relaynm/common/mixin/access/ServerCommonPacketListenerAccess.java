package main.relaynm.common.mixin.access;

/**
 * Implemented on the server's common packet listener by ServerCommonPacketListenerImplMixin.
 */
public interface ServerCommonPacketListenerAccess {
    boolean relaynm$getKeepAlivePending();

    long relaynm$getKeepAliveTime();

    void relaynm$setKeepAlivePending(boolean value);

    void relaynm$setKeepAliveTime(long value);
}
