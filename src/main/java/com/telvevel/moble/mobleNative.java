/*
 * Declares static native entry points; the network layer passes received packets to a and outgoing
 * packets to b.
 */
package com.telvevel.moble;

class mobleNative {


    static native mobleStatus a(Object network, Object device, Object packet);

    static native void b(Object network, Object packet);
    static native void c(Object proxyAddress, Object inSeqSrc);
    static native void d(Object in, Object SeqSrc);
}
