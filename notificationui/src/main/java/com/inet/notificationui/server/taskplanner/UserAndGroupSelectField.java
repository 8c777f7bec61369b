package com.inet.notificationui.server.taskplanner;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.field.Field;

/**
 * Specifies a select field in the action creation tab, which allows the user to select one or more users and/or
 * usergroups.
 */
@JsonData
public class UserAndGroupSelectField extends Field {

  /**
   * Creates a new instance
   *
   * @param key The unique key of this field.
   */
  public UserAndGroupSelectField(String key) {
    // The type string is fixed, so every instance has type USERANDGROUPSELECT; the third argument
    // is always null.
    super("USERANDGROUPSELECT", key, null);
  }
}
