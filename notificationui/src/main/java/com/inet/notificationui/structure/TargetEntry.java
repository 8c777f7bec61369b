package com.inet.notificationui.structure;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Structure class to show targets nested.
 */
@JsonData
public class TargetEntry // NOSONAR @JsonData class
{
  private GUID guid;

  /**
   * Only JSON reading can change this field. Entries built by the constructor keep the empty
   * string.
   */
  @SuppressWarnings("unused") //Access via JSON
  private String membershipType = "";

  @SuppressWarnings("unused") //Access via JSON
  private String membershipGroupKey;

  private Type entryType;

  private String entryTypeKey;

  private String displayName;

  @SuppressWarnings("unused") //Access via JSON
  private ArrayList<TargetParent> parents = null;

  @SuppressWarnings("unused") //Access via JSON
  private ArrayList<TargetChild> children = null;

  @SuppressWarnings("unused") //Access via JSON
  private boolean dummy = false;

  @SuppressWarnings("unused") //Access via JSON
  private boolean preventEditing = false;

  /**
   * Number of parents. It stays 0 when no non-empty parent list has been set.
   */
  private int level = 0;

  /**
   * Starts as the display name. It becomes the parent path once parents are set.
   */
  @SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection"}) //For sorting in the front end
  private String sortPath;

  // Must be here to read JSON
  private TargetEntry()
  {
  }

  /**
   * Create a new instance with group data.
   * 
   * @param guid identifies the group
   * @param entryType type of group (group or user)
   * @param entryTypeKey a string describing the entry type key
   * @param displayName name of group
   */
  public TargetEntry(GUID guid, Type entryType, String entryTypeKey, String displayName)
  {
    this.guid = guid;
    this.entryType = entryType;
    this.entryTypeKey = entryTypeKey;
    this.displayName = displayName;
    this.sortPath = displayName;
  }

  /**
   * This setter will only be used, if a dummy target shall be shown in design stage.
   * @param dummy for real targets, it is false
   */
  public void setDummy(boolean dummy)
  {
    this.dummy = dummy;
  }

  /**
   * @return true, if this is a dummy entry, false if this is a real target
   */
  public boolean isDummy()
  {
    return this.dummy;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getEntryTypeKey()
  {
    return entryTypeKey;
  }

  public void setPreventEditing(boolean preventEditing)
  {
    this.preventEditing = preventEditing;
  }

  public boolean isPreventEditing()
  {
    return this.preventEditing;
  }

  public String getMembershipType()
  {
    return this.membershipType;
  }

  public String getMembershipGroupKey()
  {
    return this.membershipGroupKey;
  }

  public GUID getGuid()
  {
    return guid;
  }

  public Type getEntryType()
  {
    return entryType;
  }

  public void setParents(ArrayList<TargetParent> parents)
  {
    // An empty list is stored as null, so "no parents" looks the same as never set. Level and
    // sortPath then keep their previous values.
    if (parents != null && parents.isEmpty())
    {
      parents = null;
    }

    this.parents = parents;
    if (parents != null)
    {
      this.level = parents.size();
      // Parents are joined in list order, with the entry's name appended. For example, parents "A"
      // and "B" with name "C" give "A/B/C" and level 2.
      this.sortPath = parents.stream().map(TargetParent::getDisplayName).collect(Collectors.joining("/")) + '/' + this.displayName;
    }
  }

  /**
   * Returns a copy, so changes by the caller do not reach the stored list. Returns null when no
   * parents are set.
   */
  public List<TargetParent> getParents()
  {
    if (parents == null)
    {
      return null;
    }
    return new ArrayList<>(parents);
  }

  public void setChildren(ArrayList<TargetChild> children)
  {
    this.children = children;
  }

  /**
   * Returns a copy, or null when no children are set.
   */
  public List<TargetChild> getChildren()
  {
    if (children == null)
    {
      return null;
    }
    return new ArrayList<>(children);
  }
}
