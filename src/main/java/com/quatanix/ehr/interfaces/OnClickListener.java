package com.quatanix.ehr.interfaces;

/**
 * Receives an id and whether it should become the default.
 */
public interface OnClickListener {
    void onClick(int id, boolean isSetDefault);
}
