/*
 * Realm object wrapping one int, so ints can be stored in a RealmList as Alarm's days are.
 */
package com.quatanix.ehr.database;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass
public class RealmInt extends RealmObject {

    private int value;

    public RealmInt(){
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
