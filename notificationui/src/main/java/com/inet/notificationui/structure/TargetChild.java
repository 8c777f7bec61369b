package com.inet.notificationui.structure;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.List;

/**
 * Structure class to show targets nested.
 */
@JsonData
public class TargetChild // NOSONAR @JsonData class
{
  private GUID guid;

  /**
   * Defaults to group, and no constructor or setter here changes it. Every child built in code
   * therefore serializes as a group.
   */
  @SuppressWarnings("unused") //Access via JSON
  private Type entryType = Type.group;

  private String displayName;

  // Must be here to read JSON
  private TargetChild()
  {
  }

  /**
   * Create a new instance with group data.
   *
   * @param guid identifies the group
   * @param displayName name of group
   */
  public TargetChild(GUID guid, String displayName)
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

  /**
   * Stays null unless setChildren is called. TargetValue.getValue never calls it, so children
   * built there carry no nested list.
   */
  @SuppressWarnings("unused") //Access via JSON
  private List<TargetChild> children;

  public void setChildren(List<TargetChild> children)
  {
    this.children = children;
  }
}
