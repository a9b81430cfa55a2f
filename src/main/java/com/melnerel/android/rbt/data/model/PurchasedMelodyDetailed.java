/*
 * A purchased melody with its assigned contacts and groups, both lists starting empty.
 */
package com.melnerel.android.rbt.data.model;

import java.util.ArrayList;
import java.util.List;

public class PurchasedMelodyDetailed extends PurchasedMelody {
    public List<Contact> contacts = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();
}
