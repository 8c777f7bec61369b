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

@JsonData
public class TargetValue {

  private List<TargetEntry> targets;

  /**
   * Only the public constructor fills this; a value read from JSON keeps the stored keys.
   */
  private List<String> groupTypeKeys;

  /**
   * For json serialization
   */
  private TargetValue() {

  }

  /**
   * Creates a target value and collects the keys of all known group types
   * 
   * @param targets the targets to initialize with
   */
  public TargetValue(List<TargetEntry> targets) {
    this.targets = targets;
    // The group type keys are taken at construction time and stored with the value, so the JSON
    // holds the types known when it was built.
    groupTypeKeys = getAllGroupTypeKeys();
  }

  private static List<String> getAllGroupTypeKeys() {
    List<String> result = new ArrayList<>();
    ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
    List<GroupTypeDef> groupTypeDefs = new ArrayList<>(serverPluginManager.get(GroupTypeDef.class));
    for (GroupTypeDef groupTypeDef : groupTypeDefs) {
      result.add(groupTypeDef.getGroupType().getName());
    }
    return result;
  }

  public List<TargetEntry> getTargets() {
    return targets;
  }

  /**
   * Returns the TargetValue for the given users and groups. Unknown users and groups are skipped.
   * 
   * @param target the receivers by type
   * @return the target value
   */
  public static TargetValue getValue(Map<Type, Set<GUID>> target) {
    List<TargetEntry> targets = new ArrayList<>();
    // Either key may be missing from the map; a missing type simply adds no entries.
    Set<GUID> users = target.get(Type.user);
    Set<GUID> groups = target.get(Type.group);
    if (users != null) {
      UserManager userManager = UserManager.getInstance();
      for (GUID guid : users) {
        UserAccount userAccount = userManager.getUserAccount(guid);
        // Unknown users are skipped, so the result can hold fewer entries than the input.
        if (userAccount == null) {
          continue;
        }
        targets.add(
            new TargetEntry(guid, Type.user, userAccount.getAccountType().name(), userAccount.getDisplayName()));
      }
    }
    if (groups != null) {
      UserGroupManager userGroupManager = UserGroupManager.getInstance();
      // All groups are loaded once, before the loop, and reused for every group's descendant
      // lookup.
      Set<UserGroupInfo> allGroups = userGroupManager.getAllGroups();
      for (GUID guid : groups) {
        UserGroupInfo userGroup = userGroupManager.getGroup(guid);
        if (userGroup == null) {
          continue;
        }
        TargetEntry targetEntry =
            new TargetEntry(guid, Type.group, userGroup.getType().getName(), userGroup.getDisplayName());
        //add childs
        UserGroupTreeUtils.DescendantGroups descendantGroups = UserGroupTreeUtils.findDescendantGroups(userGroup, allGroups);
        List<TargetChild> children = new ArrayList<>();
        for (UserGroupInfo child : descendantGroups.getDescendantGroups()) {
          children.add(new TargetChild(child.getID(), child.getDisplayName()));
        }
        targetEntry.setChildren(children);
        //add parents
        List<TargetParent> parents = new ArrayList<>();
        UserGroupInfo group = userGroup;
        // Walks up the parent chain one level at a time, so the list runs from the direct parent
        // up to the root group.
        while (group.hasParent()) {
          group = userGroupManager.getGroup(group.getParentID());
          parents.add(new TargetParent(group.getID(), group.getDisplayName()));
        }
        targetEntry.setParents(parents);
        targets.add(targetEntry);
      }
    }
    return new TargetValue(targets);
  }

  /**
   * Return the target from stored as json
   * 
   * @param value the json of a TargetValue object
   * @return the receivers of the serialized TargetValue
   */
  public static Map<Type, Set<GUID>> getReceivers(String value) {
    TargetValue targetValue = new Json().fromJson(value, TargetValue.class);
    return getReceivers(targetValue);
  }

  /**
   * Returns the receivers of the given TargetValue, skipping dummy entries
   * 
   * @param targetValue the TargetValue object
   * @return the receivers of the TargetValue
   */
  public static Map<Type, Set<GUID>> getReceivers(TargetValue targetValue) {
    Map<Type, Set<GUID>> receivers = new HashMap<>();
    Set<GUID> groups = new HashSet<>();
    // Sets collapse duplicate GUIDs into one receiver.
    Set<GUID> users = new HashSet<>();
    List<TargetEntry> targets = targetValue.getTargets();
    for (TargetEntry targetEntry : targets) {
      // Dummy entries are never returned as receivers.
      if(targetEntry.isDummy()){
        continue;
      }
      // Entries whose type is neither user nor group are dropped.
      if (Type.user == targetEntry.getEntryType()) {
        users.add(targetEntry.getGuid());
      }
      if (Type.group == targetEntry.getEntryType()) {
        groups.add(targetEntry.getGuid());
      }
    }
    // Both keys are always present, holding an empty set when no entry of that type remains, so
    // callers need no null check.
    receivers.put(Type.group, groups);
    receivers.put(Type.user, users);
    return receivers;
  }
}
