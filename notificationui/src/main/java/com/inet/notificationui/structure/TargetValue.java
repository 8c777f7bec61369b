/*
 * Converts between a recipient map of user and group GUIDs and a JSON-ready list of target
 * entries, in both directions. getValue resolves each GUID through the user and group managers
 * into a TargetEntry, gives each group its descendant groups as children and its ancestor chain as
 * parents, and wraps the list with the names of all registered group types. getReceivers reverses
 * this: it reads a TargetValue from JSON or takes one directly, and sorts the GUIDs of its
 * non-dummy entries into user and group sets.
 */
package com.inet.notificationui.structure;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structure class to show targets nested.
 */
@JsonData
public class TargetValue // NOSONAR @JsonData class
{
  private List<TargetEntry> targets;

  @SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection"})
  private List<String> groupTypeKeys;

  // Must be here to read JSON
  private TargetValue()
  {
  }

  public TargetValue(List<TargetEntry> targets)
  {
    this.targets = targets;
    // The group type keys are looked up from the plugin manager each time this constructor runs.
    groupTypeKeys = getAllGroupTypeKeys();
  }

  /**
   * Collects the group type name of every GroupTypeDef the server plugin manager returns, in the
   * order it returns them.
   */
  private static List<String> getAllGroupTypeKeys()
  {
    List<String> groupTypes = new ArrayList<>();
    ServerPluginManager manager = ServerPluginManager.getInstance();
    for (GroupTypeDef groupTypeDef : new ArrayList<>(manager.get(GroupTypeDef.class)))
    {
      groupTypes.add(groupTypeDef.getGroupType().getName());
    }
    return groupTypes;
  }

  public List<TargetEntry> getTargets()
  {
    return targets;
  }

  /**
   * Create a new instance with group data for each of the receivers.
   *
   * @param recipients a map with GUIDs represented by users and groups
   * @return a new TargetValue containing the Users and Groups specified by the input map
   */
  public static TargetValue getValue(Map<Type, Set<GUID>> recipients)
  {
    // User entries are added first, followed by group entries.
    List<TargetEntry> targets = new ArrayList<>();

    // A missing key leaves that kind of recipient out, so an empty map yields a value with no
    // targets.
    Set<GUID> userCollection = recipients.get(Type.user);
    Set<GUID> groupCollection = recipients.get(Type.group);

    if (userCollection != null)
    {
      UserManager userManager = UserManager.getInstance();

      for (GUID userGuid : userCollection)
      {
        UserAccount userAccount = userManager.getUserAccount(userGuid);

        // Users whose account can't be found are dropped without notice.
        if (userAccount == null)
        {
          continue;
        }

        TargetEntry target = new TargetEntry(userGuid, Type.user, userAccount.getAccountType().name(), userAccount.getDisplayName());
        targets.add(target);
      }
    }

    if (groupCollection != null)
    {
      UserGroupManager userGroupManager = UserGroupManager.getInstance();
      Set<UserGroupInfo> allGroups = userGroupManager.getAllGroups();

      for (GUID groupGuid : groupCollection)
      {
        final UserGroupInfo group = userGroupManager.getGroup(groupGuid);

        // Unknown or inactive groups are left out, along with their children and parents.
        if (group == null || !group.isActive())
        {
          continue;
        }

        TargetEntry target = new TargetEntry(groupGuid, Type.group, group.getType().getName(), group.getDisplayName());

        UserGroupTreeUtils.DescendantGroups descendants = UserGroupTreeUtils.findDescendantGroups(group, allGroups);

        ArrayList<TargetChild> children = new ArrayList<>();

        for (UserGroupInfo child : descendants.getDescendantGroups())
        {
          children.add(new TargetChild(child.getID(), child.getDisplayName()));
        }

        target.setChildren(children);

        // Walks up the ancestor chain with the nearest parent first. For group C under B under A,
        // the list is [B, A], so setParents gives level 2 and sort path B/A/C. A top-level group
        // gets an empty list, which setParents stores as null.
        UserGroupInfo current = group;

        ArrayList<TargetParent> parents = new ArrayList<>();
        while (current.hasParent())
        {
          current = userGroupManager.getGroup(current.getParentID());
          TargetParent parent = new TargetParent(current.getID(), current.getDisplayName());
          parents.add(parent);
        }

        target.setParents(parents);
        targets.add(target);
      }
    }

    return new TargetValue(targets);
  }

  /**
   * @param arg a JSON String
   * @return a recipient map as produced by TargetValue::getReceivers
   */
  public static Map<Type, Set<GUID>> getReceivers(String arg)
  {
    Json json = new Json();
    // JSON parsing goes through the private no-argument constructor, so groupTypeKeys come from
    // the JSON rather than from the plugin manager.
    TargetValue param = json.fromJson(arg, TargetValue.class);
    return getReceivers(param);
  }

  /**
   * @param arg the target value
   * @return a recipient map with the GUIDs of the non-dummy users and groups
   */
  public static Map<Type, Set<GUID>> getReceivers(TargetValue arg)
  {
    Map<Type, Set<GUID>> recipients = new HashMap<>();

    Set<GUID> groups = new HashSet<>();
    Set<GUID> users = new HashSet<>();

    List<TargetEntry> targets = arg.getTargets();

    for (TargetEntry target : targets)
    {
      // Dummy entries add no recipient. Duplicate GUIDs collapse into one set member.
      if (target.isDummy())
      {
        continue;
      }

      if (Type.user == target.getEntryType())
      {
        users.add(target.getGuid());
      }
      if (Type.group == target.getEntryType())
      {
        groups.add(target.getGuid());
      }
    }

    // Both keys are always present, even when a set is empty.
    recipients.put(Type.group, groups);
    recipients.put(Type.user, users);

    return recipients;
  }
}
