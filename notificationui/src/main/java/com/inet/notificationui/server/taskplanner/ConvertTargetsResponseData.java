package com.inet.notificationui.server.taskplanner;

import com.inet.annotations.JsonData;
import com.inet.notificationui.structure.TargetValue;

/**
 * Data of a convert targets response
 */
@JsonData
public class ConvertTargetsResponseData {
  /**
   * The converted targets; the only field of the JSON response.
   */
  private TargetValue targetValue;

  /**
   * @param targetValue The converted values
   */
  public ConvertTargetsResponseData(TargetValue targetValue) {
    this.targetValue = targetValue;
  }
}
