/*
 * Stand-in for the runtime's com.ibm.misc.HexDumpEncoder: hands on to the
 * JDK's sun.security.util.HexDumpEncoder, whose encodeBuffer(byte[],
 * OutputStream) and encodeBuffer(ByteBuffer, OutputStream) it inherits.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
