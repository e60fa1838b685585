// Stand-in for JDeveloper's API (oracle.javatools.ui.balloon.BalloonConstraint): where a balloon's part goes.
package oracle.javatools.ui.balloon;

public enum BalloonConstraint {
  HEADER, TEXT
}
