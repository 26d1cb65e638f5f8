/*
 * Callbacks for when a distributor client is registered, updated or unregistered.
 */
package com.rentalio.proxyRouter.Distributor;

public interface ProxyDistributorListener {

    void onRegister(ProxyDistributorWorker.Client client);

    void onUpdate(ProxyDistributorWorker.Client client);

    void onUnregister(ProxyDistributorWorker.Client client);
}
