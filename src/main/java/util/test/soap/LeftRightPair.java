/*
 * Gives the two halves of a string SymmetricPair the names left and right, which return obj1 and
 * obj2.
 */
package util.test.soap;

import util.collections.SymmetricPair;

public class LeftRightPair extends SymmetricPair<String> {

  public LeftRightPair(String left, String right) {
    super(left, right);
  }

  public String getLeft() {
    return getObj1();
  }
  
  public String getRight() {
    return getObj2();
  }
}
