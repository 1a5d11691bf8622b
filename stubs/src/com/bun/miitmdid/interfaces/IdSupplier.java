package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA SDK's id supplier (stubs/): the device's OAID. */
public interface IdSupplier {
    String getOAID();
}
