// Stand-in for the MSA SDK's IdSupplier: the device's advertising ids.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();

    void shutDown();
}
