/*
 * Forwards every method call made on the MSA listener proxy, with the getter it was built with, to
 * MsaImpl.handleProxyCall, so the listener's callbacks reach MsaImpl's OAID extraction.
 */
package com.tapsdk.tapad.oaid.impl;

import com.tapsdk.tapad.oaid.IGetter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class MsaInvocationHandler implements InvocationHandler {
    public final MsaImpl msaImpl;
    public final IGetter getter;

    public MsaInvocationHandler(MsaImpl msaImpl, IGetter getter) {
        this.msaImpl = msaImpl;
        this.getter = getter;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return msaImpl.handleProxyCall(getter, proxy, method, args);
    }
}
