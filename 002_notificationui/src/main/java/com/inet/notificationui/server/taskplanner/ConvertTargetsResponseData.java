package com.inet.notificationui.server.taskplanner;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.TargetValue;

/**
 * Data of a convert targets response
 */
@JsonData
public class ConvertTargetsResponseData {
  private TargetValue targetValue;

  /**
   * @param targetValue The converted values
   */
  public ConvertTargetsResponseData(TargetValue targetValue) {
    this.targetValue = targetValue;
  }
}
