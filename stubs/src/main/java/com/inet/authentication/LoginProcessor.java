// Stand-in for the host program (i-net server API): the way a user logged in.
package com.inet.authentication;

public interface LoginProcessor
{
}
