package com.inet.notificationui.structure;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents one row in the notification target chooser.
 */
@JsonData
public class TargetEntry {

    private GUID guid;

    private String membershipType = "";

    private String membershipGroupKey;

    private Type entryType;

    private String entryTypeKey;

    private String displayName;

    private ArrayList<TargetParent> parents = null;

    private ArrayList<TargetChild> children = null;

    private boolean dummy = false;

    private boolean preventEditing = false;

    private int level = 0;

    private String sortPath;

    @SuppressWarnings("unused")
    private TargetEntry() { // used by JSON
    }

    /**
     * Create new {@link TargetEntry}.
     *
     */
    public TargetEntry(GUID guid, Type entryType, String entryTypeKey, String displayName) {
        this.guid = guid;
        this.entryType = entryType;
        this.entryTypeKey = entryTypeKey;
        this.displayName = displayName;
        // Until parents are set, the entry sorts by its own name at level 0.
        this.sortPath = displayName;
    }

    /**
     * Marks this entry as a placeholder.
     */
    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    /**
     * Checks if the current {@link TargetEntry} represents an "dummy" {@link TargetEntry}.
     *
     * @return true if the current {@link TargetEntry} is a "dummy"
     * @see #setDummy(boolean)
     */
    public boolean isDummy() {
        return dummy;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }


    /**
     * @return the entryTypeKey
     */
    public String getEntryTypeKey() {
        return entryTypeKey;
    }


    /**
     * Sets whether the TargetEntry can not be edited.
     */
    public void setPreventEditing(boolean preventEditing) {
        this.preventEditing = preventEditing;
    }


    /**
     * Determines if the TargetEntry can be edited.
     * @see #setPreventEditing(boolean)
     */
    public boolean isPreventEditing() {
        return preventEditing;
    }

    /**
     * @return the membershipType
     */
    public String getMembershipType() {
        return membershipType;
    }

    /**
     * @return the membershipGroupKey
     */
    public String getMembershipGroupKey() {
        return membershipGroupKey;
    }

    /**
     * @return the guid
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return the entryType
     */
    public Type getEntryType() {
        return entryType;
    }

    /**
     * @param parents the parents to set
     */
    public void setParents(ArrayList<TargetParent> parents) {
        // An empty list is stored as null, so getParents returns either null or a non-empty list.
        if (parents != null && parents.isEmpty()) {
            parents = null;
        }
        this.parents = parents;
        // Level is the number of parents, and sortPath joins the parent names and this name with
        // "/". For example, parents "A" and "B" with name "C" give level 2 and "A/B/C". With null,
        // both keep their current values.
        if (parents != null) {
            level = parents.size();
            String parentPath = parents.stream().map(TargetParent::getDisplayName).collect(Collectors.joining("/"));
            sortPath = parentPath + "/" + displayName;
        }
    }

    /**
     * @return the parents
     */
    public List<TargetParent> getParents() {
        if (parents == null) {
            return null;
        }
        // Returns a copy, so changing the result does not change the stored parents.
        return new ArrayList<>(parents);
    }


    /**
     * @param children the children to set
     */
    public void setChildren(ArrayList<TargetChild> children) {
        // The list is kept as given; unlike parents, an empty list stays empty rather than
        // becoming null.
        this.children = children;
    }

    /**
     * @return the children
     */
    public List<TargetChild> getChildren() {
        if (children == null) {
            return null;
        }
        // Returns a copy, as getParents does.
        return new ArrayList<>(children);
    }

}
