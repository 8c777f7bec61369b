package com.inet.notificationui.server.taskplanner;

import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.notificationui.structure.TargetValue;
import com.inet.usersandgroups.api.ui.Type;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * Service to convert targets into a displayable format.
 */
public class ConvertTargetsMethod extends ServiceMethod<ConvertTargetsRequestData, ConvertTargetsResponseData> {

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName() {
    // Name the client uses to call this service; it must match the client side.
    return "notification_converttargets";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Converts the given targets into a {@link TargetValue}.
   *
   * @param request  the backend request
   * @param response the servlet response object
   * @param data     {@link ConvertTargetsRequestData} with the targets to convert
   * @return {@link ConvertTargetsResponseData}
   * @throws IOException on I/O errors
   */
  public ConvertTargetsResponseData convertTargets( HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    ConvertTargetsRequestData data ) throws IOException {
    // A request without targets is converted as an empty map, so TargetValue.getValue never
    // receives null here.
    HashMap<Type, Set<GUID>> targets = data.getTargets();
    if (targets == null) {
      targets = new HashMap<Type, Set<GUID>>();
    }
    TargetValue targetValue = TargetValue.getValue(targets);
    return new ConvertTargetsResponseData(targetValue);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConvertTargetsResponseData invoke( HttpServletRequest request,
                                            HttpServletResponse response,
                                            ConvertTargetsRequestData data ) throws IOException {
    // The servlet objects are passed through unused; the result depends only on the request data.
    return convertTargets( request, response, data );
  }
}
