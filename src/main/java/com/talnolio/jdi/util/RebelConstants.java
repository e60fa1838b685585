/*
 * Constant names and markers for the reload naming scheme; RebelConventions implements this
 * interface to test names against them.
 */
package com.talnolio.jdi.util;

public interface RebelConstants {
  String CONSTRUCTOR_NAME = "<init>";
  String STATIC_INITIALIZER_NAME = "<clinit>";
  String VERSIONED_NAME_INSERT = "$$M$";
  String RETRANSFORM_MARKER_NAME_PREFIX = "$$RE$";
  String GRIFFIN_FIELD_INIT_NAME = "_jr$$iniF";
  String GRIFFIN_MEMBER_PREFIX = "_jr$";

  int LINE_STEP_INTO = 0xfffb;
  int LINE_STEP_OVER = 0xfffc;
  int LINE_STEP_OUT = 0xfffd;
  int LINE_STEP_INTO_SAME_TYPE = 0xfffe;
  int LINE_STEP_OUT2 = 0xffff;

  /**
   * The bounds equal the first and last step values, so the five step constants fill the range
   * from MIN to MAX.
   */
  int LINE_STEP_MIN = 0xfffb;
  int LINE_STEP_MAX = 0xffff;
}
