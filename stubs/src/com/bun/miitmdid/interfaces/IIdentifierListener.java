package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA SDK's listener (stubs/): it gets the id supplier. */
public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
