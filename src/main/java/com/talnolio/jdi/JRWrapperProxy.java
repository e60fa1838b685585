/*
 * Thin layer over ProxyFactory that builds, strips and detects proxies pairing a JR wrapper with
 * its raw JDI object.
 */
package com.talnolio.jdi;

import com.sun.jdi.VirtualMachineManager;
import com.talnolio.jdi.proxy.ProxyFactory;

public class JRWrapperProxy {

    public static <T> T p(T v) {
        // Only JRMirror values are proxied; anything else, null included, returns as is.
        if (v instanceof JRMirror) {
            T underlying = (T) ((JRMirror) v).underlying();
            return ProxyFactory.wrap(v, underlying);
        } else {
            return v;
        }
    }

    static VirtualMachineManager p(JRVirtualMachineManager wrapper, VirtualMachineManager underlyingVmm) {
        return ProxyFactory.wrap(wrapper, underlyingVmm);
    }

    public static <T> T up(T v) {
        return ProxyFactory.unwrap(v);
    }

    public static boolean isWrappedProxy(Object v) {
        return ProxyFactory.isWrapped(v);
    }

}
