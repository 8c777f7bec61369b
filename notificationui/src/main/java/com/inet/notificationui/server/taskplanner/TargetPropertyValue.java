package com.inet.notificationui.server.taskplanner;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.notificationui.structure.TargetEntry;
import com.inet.notificationui.structure.TargetValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpclass to get the value of a targets property field.
 */
@JsonData
public class TargetPropertyValue {
  /**
   * Holds the TargetValue already serialized to JSON. getValue parses it again on every call, so
   * each call returns a new object.
   */
  private String value = null;

  /**
   * Creates a new empty instance
   */
  public TargetPropertyValue() {
    // Starts with an empty target list, so value is never null after construction.
    this(new ArrayList<>());
  }

  /**
   * Creates a new instance from a list of {@link TargetEntry targetEntries}.
   * 
   * @param targetEntries The initial list of targetEntries.
   */
  public TargetPropertyValue(List<TargetEntry> targetEntries) {
    this.value = new Json().toJson(new TargetValue(targetEntries));
  }

  /**
   * @return The json string of the value.
   */
  public String toJsonString() {
    // Serializes this wrapper, so value appears as a JSON string nested inside the outer JSON.
    return new Json().toJson(this);
  }

  /**
   * @return The value as a {@link TargetValue} object.
   */
  public TargetValue getValue() {
    return new Json().fromJson(value, TargetValue.class);
  }

}
