/*
 * Holds the target map of a convert targets request; it has no setter and a private constructor,
 * so the field is filled reflectively, e.g. from JSON.
 */
package com.inet.notificationui.server.taskplanner;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.HashMap;
import java.util.Set;

/**
 * Data of a convert targets request
 */
@JsonData
public class ConvertTargetsRequestData {

  private HashMap<Type, Set<GUID>> targets;

  private ConvertTargetsRequestData() {
  }

  /**
   * @return targets
   */
  public HashMap<Type, Set<GUID>> getTargets() {
    // May be null; ConvertTargetsMethod replaces null with an empty map.
    return targets;
  }
}
