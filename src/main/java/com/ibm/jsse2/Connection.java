package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A connection to a peer: holds the writer that queues outbound data.
 */
final class Connection {

    final Writer writer = new Writer();

    /**
     * Queues the data to be sent to the peer.
     */
    static final class Writer {

        final Queue<ByteBuffer> outboundData = new ArrayDeque<ByteBuffer>();

        void putOutboundData(ByteBuffer bytes) {
            outboundData.add(bytes);
        }
    }
}
