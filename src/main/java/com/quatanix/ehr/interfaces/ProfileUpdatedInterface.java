/*
 * A single no-argument callback, onUpdated, passing no data.
 */
package com.quatanix.ehr.interfaces;

public interface ProfileUpdatedInterface {
    void onUpdated();
}
