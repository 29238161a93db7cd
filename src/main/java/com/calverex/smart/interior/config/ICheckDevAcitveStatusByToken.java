/*
 * Searcher controlled by startSearch and stopSearch. onDestroy ends it. activeMatterDev switches
 * on the search for Matter devices.
 */
package com.calverex.smart.interior.config;

/** Searches the cloud for the devices that came online with a pairing token. */
public interface ICheckDevAcitveStatusByToken {
    void activeMatterDev(boolean matter);

    void startSearch();

    void stopSearch();

    void onDestroy();
}
