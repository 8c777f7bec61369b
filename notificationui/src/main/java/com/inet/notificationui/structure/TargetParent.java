package com.inet.notificationui.structure;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * Structure class to show targets nested
 */
@JsonData
public class TargetParent // NOSONAR @JsonData class
{
  private GUID guid;

  /**
   * Defaults to group, and no constructor or setter here changes it. Every parent built in code
   * therefore serializes as a group.
   */
  @SuppressWarnings("unused") //Access via JSON
  private Type entryType = Type.group;

  private String displayName;

  // Must be here to read JSON
  private TargetParent()
  {
  }

  /**
   * Create a new instance with group data.
   *
   * @param guid identifies the group
   * @param displayName name of group
   */
  public TargetParent(GUID guid, String displayName)
  {
    this.guid = guid;
    this.displayName = displayName;
  }

  public GUID getGUID()
  {
    return guid;
  }

  public String getDisplayName()
  {
    return displayName;
  }
}
